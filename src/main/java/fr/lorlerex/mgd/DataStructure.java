/*
 * Names the data-record parameters as string keys, each equal to its own field name, and holds two
 * date-time patterns. The version managers' dataDesc maps and MGD77TManager.dataDesc are keyed by
 * these strings, which is how a field's place in a record is matched to its MGD77T column.
 */
package fr.lorlerex.mgd;

public class DataStructure {
	/**
	 * DATA_RECORD_TYPE is the only key here that MGD77TManager.initDataDesc maps to no column, so
	 * it never reaches the .m77t file.
	 */
	public static String DATA_RECORD_TYPE = "DATA_RECORD_TYPE";
	public static String SURVEY_IDENTIFIER = "SURVEY_IDENTIFIER";
	public static String TIME_ZONE_CORRECTION = "TIME_ZONE_CORRECTION";
	public static String YEAR = "YEAR";
	public static String MONTH = "MONTH";
	public static String DAY = "DAY";
	public static String HOUR = "HOUR";
	public static String MINUTES = "MINUTES";
	public static String LATITUDE = "LATITUDE";
	public static String LONGITUDE = "LONGITUDE";
	public static String POSITION_TYPE_CODE = "POSITION_TYPE_CODE";
	public static String BATHYMETRY_2_WAY_TRAVELTIME = "BATHYMETRY_2_WAY_TRAVELTIME";
	public static String BATHYMETRY_CORRECTED_DEPTH = "BATHYMETRY_CORRECTED_DEPTH";
	public static String BATHYMETRIC_CORRECTION_CODE = "BATHYMETRIC_CORRECTION_CODE";
	public static String BATHYMETRIC_TYPE_CODE = "BATHYMETRIC_TYPE_CODE";
	public static String MAGNETICS_TOTAL_FIELD_1ST_SENSOR = "MAGNETICS_TOTAL_FIELD_1ST_SENSOR";
	public static String MAGNETICS_TOTAL_FIELD_2ND_SENSOR = "MAGNETICS_TOTAL_FIELD_2ND_SENSOR";
	public static String MAGNETICS_RESIDUAL_FIELD = "MAGNETICS_RESIDUAL_FIELD";
	public static String SENSOR_FOR_RESIDUAL_FIELD = "SENSOR_FOR_RESIDUAL_FIELD";
	public static String MAGNETICS_DIURNAL_CORRECTION = "MAGNETICS_DIURNAL_CORRECTION";
	public static String DEPTH_OR_ALTITUDE_OF_MAGNETICS_SENSOR = "DEPTH_OR_ALTITUDE_OF_MAGNETICS_SENSOR";
	public static String OBSERVED_GRAVITY = "OBSERVED_GRAVITY";
	public static String EOTVOS_CORRECTION = "EOTVOS_CORRECTION";
	public static String FREE_AIR_ANOMALY = "FREE_AIR_ANOMALY";
	public static String SEISMIC_LINE_NUMBER = "SEISMIC_LINE_NUMBER";
	public static String SEISMIC_SHOT_POINT_NUMBER = "SEISMIC_SHOT_POINT_NUMBER";
	public static String QUALITY_CODE_FOR_NAVIGATION = "QUALITY_CODE_FOR_NAVIGATION";

	/**
	 * The two patterns differ only in year width, yy for two digits and yyyy for four; both carry
	 * a literal T and milliseconds.
	 */
	public static String DATETIME_FORMAT_VERSION_81 = "yy-MM-dd'T'HH:mm:ss.SSS";
	public static String DATETIME_FORMAT_VERSION_98 = "yyyy-MM-dd'T'HH:mm:ss.SSS";
}
