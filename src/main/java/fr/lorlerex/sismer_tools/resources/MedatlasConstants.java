/*
 * Collects the tokens of a Medatlas text format: field labels that end in '=' so a value can
 * follow directly, date and time patterns for cruise headers, station headers and data lines,
 * placeholder values for an unknown station date and time, and the unit suffixes of the
 * time-series additional-information block. Header and data dates put day and year in opposite
 * order, so parsing a value with the wrong pattern swaps them or fails.
 */
package fr.lorlerex.sismer_tools.resources;

public interface MedatlasConstants {

	public static final String SEPARATOR = " ";

	public static final String CRUISE_HEADER_START_END_DATE_FORMAT = "dd/MM/yyyy";

	/**
	 * Station headers are day-first with hours and minutes only (ddMMyyyy, HHmm), while station
	 * data lines are year-first and carry seconds (yyyyMMdd, HHmmss).
	 */
	public static final String STATION_HEADER_DATE = "ddMMyyyy";
	public static final String STATION_HEADER_TIME = "HHmm";
	public static final String STATION_DATA_DATE = "yyyyMMdd";
	public static final String STATION_DATA_TIME = "HHmmss";
	public static final String DEFAULT_FLAG = "9";

	public static final String PROJECT = "Project=";
	public static final String REGIONAL_ARCHIVING = "Regional Archiving="; 
	public static final String AVAILABILITY = "Availability="; 
	public static final String DATA_TYPE = "Data Type="; 
	/**
	 * n= and QC= are grouped under DATA_TYPE by name, and QC= is paired with the Y and N values
	 * that follow it.
	 */
	public static final String DATA_TYPE_N = "n=";
	public static final String DATA_TYPE_QC = "QC=";
	public static final String DATA_TYPE_QC_Y = "Y";
	public static final String DATA_TYPE_QC_N = "N";
	public static final String COMMENT = "COMMENT"; 
	/**
	 * The unknown markers fill the header pattern widths: 99999999 has 8 characters like ddMMyyyy,
	 * and 9999 has 4 like HHmm.
	 */
	public static final String STATION_DATE_UNKNOWN = "99999999";
	public static final String STATION_TIME_UNKNOWN = "9999";
	public static final String DATE = "DATE=";
	public static final String TIME = "TIME=";
	public static final String LAT = "LAT=";
	public static final String LON = "LON=";
	public static final String DEPTH = "DEPTH=";
	/**
	 * QC= has the same text as DATA_TYPE_QC, so a plain text search cannot tell the two labels
	 * apart.
	 */
	public static final String QC = "QC=";
	public static final String NB_PARAMETERS = "NB PARAMETERS=";
	public static final String RECORD_LINES = "RECORD LINES=";
	public static final String DEF = "def.=";
	public static final String GLOBAL_PROFILE_QUALITY_FLAG = "GLOBAL PROFILE QUALITY FLAG=";
	public static final String GLOBAL_PARAMETERS_QC_FLAGS = "GLOBAL PARAMETERS QC FLAGS=";
	public static final String DC_HISTORY = "DC HISTORY=";
	public static final String DM_HISTORY = "DM HISTORY=";
	public static final String SURFACE_SAMPLES = "SURFACE SAMPLES=";

	public static final String SDN_PARAMETER_MAPPING_KEYWORD = "SDN_parameter_mapping";
	public static final String EDMO_CODE = "EDMO_CODE=";
	public static final String LOCAL_CDI_ID = "LOCAL_CDI_ID=";
	public static final String ADDITIONAL_INFORMATION_KEYWORD = "ADDITIONAL INFORMATION";

	//time series subtype fields
	public static final String ADDITIONNAL_INFO_TITLE = "ADDITIONAL INFORMATION - TIME SERIES";
	/**
	 * Each E-prefixed label has the same text as an unprefixed label above with an E in front,
	 * such as EDATE with DATE, ELAT with LAT and EDEPTH with DEPTH.
	 */
	public static final String EDATE = "EDATE=";
	public static final String ETIME = "ETIME=";
	public static final String ELAT = "ELAT=";
	public static final String ELON = "ELON=";
	public static final String EDEPTH = "EDEPTH=";
	/**
	 * Each unit constant is a unit name in parentheses, paired with the label declared just before
	 * it.
	 */
	public static final String SENSOR_DEPTH = "SENSOR DEPTH=";
	public static final String SENSOR_DEPTH_UNIT = "(metre)";
	public static final String DISTANCE_TO_BOTTOM = "DISTANCE TO BOTTOM=";
	public static final String DISTANCE_TO_BOTTOM_UNIT = "(metre)";
	public static final String DURATION = "DURATION=";
	public static final String DURATION_UNIT = "(day)";
	public static final String SAMPLING_RATE = "SAMPLING RATE=";
	public static final String SAMPLING_RATE_UNIT = "(second)";
	public static final String MAGNETIC_DECLINATION = "MAGNETIC DECLINATION=";
	public static final String MAGNETIC_DECLINATION_UNIT = "(degree)";

}
