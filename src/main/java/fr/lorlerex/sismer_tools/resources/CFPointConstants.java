/*
 * Holds string constants for CFPoint output: date patterns in SimpleDateFormat syntax, the .nc
 * file extension, cruise attribute names and a comment separator. They are compile-time constants,
 * so classes that use them inline the values, and a change here only reaches those classes when
 * they are recompiled.
 */
package fr.lorlerex.sismer_tools.resources;

/**
 * Define all constants used in converters to CFPoint datasets
 * 
 */
public interface CFPointConstants {

	/**
	 * XXX renders the zone offset with a colon, such as +01:00, or as Z for UTC, right after the
	 * seconds.
	 */
	public static final String DATE_UPDATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	public static final String CFPOINT_EXTENSION = ".nc";
	
	public static final String CRUISE_START_DATE = "start_date";
	public static final String CRUISE_END_DATE = "end_date";
	public static final String CRUISE_SHIP_CODE = "shipcode";
	public static final String CRUISE_SHIP_NAME = "shipname";
	public static final String CRUISE_REGION = "region";
	public static final String CRUISE_COUNTRY = "country";
	public static final String CRUISE_LABORATORIES = "laboratories";
	public static final String CRUISE_CHIEFSCIENTIST = "chiefscientist";
	public static final String CRUISE_PROJECT = "project";
	public static final String CRUISE_DATACENTER = "datacenter";
	public static final String CRUISE_AVAILABILITY = "availability";
	public static final String CRUISE_COMMENT = "comment";
	public static final String CRUISE_LONG_NAME = "long_name";
	public static final String SDN_CRUISE_LONGNAME_SUFFIX = "grouping label";
	public static final String CRUISE_START_END_DATE_FORMAT = "yyyy-MM-dd";

	public static final String LOCALCDIID_ROLE_ID_SUFFIX = "_id";
	
	/**
	 * Date and time go in two fields; these two patterns have the same text as the Medatlas
	 * STATION_DATA_DATE and STATION_DATA_TIME values.
	 */
	public static final String STATION_DATA_DATE = "yyyyMMdd";
	public static final String STATION_DATA_TIME = "HHmmss";

	public static final String COMMENT_SEPARATOR = ";";

}
