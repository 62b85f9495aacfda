/*
 * Holds the fixed strings and number used when writing netCDF point files: format names,
 * convention labels, vocabulary prefixes, ADCP settings and many attribute names and values. Some
 * constants are literals in the code; the rest are read once, when the class is first loaded, from
 * the parameterValues properties bundle through getString. A key missing from the bundle does not
 * fail; the constant instead holds the key wrapped in exclamation marks, so the gap shows up in
 * the output. The constructor is private, so the class only serves as a holder of static values.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ParameterValues {
	
	/**
	 * Bundle base name, resolved on the classpath as parameterValues.properties in this package;
	 * getBundle may also pick a locale-specific variant.
	 */
	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.cfpoint.util.parameterValues"; //$NON-NLS-1$

	/**
	 * Must be declared before every field that calls getString, because static fields initialise
	 * in source order; placed below them, it would still be null and getString would throw a
	 * NullPointerException, which its catch does not handle. If no bundle is found at all,
	 * getBundle throws and the class fails to load.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/* CF version */
	public static String NETCDF_VERSION_3 = "netCDF";
	public static String NETCDF_VERSION_4 = "netCDF-4";
	
	/* Values for global attributes */
	public static String GLOBAL_ATTR_CONVENTIONS = "SeaDataNet_1.0 CF-1.6";
	/**
	 * The separate labels below can be combined with spaces; GLOBAL_ATTR_CONVENTIONS is the
	 * SeaDataNet label, a space, and the CF label.
	 */
	public static String GLOBAL_ATTR_CONVENTIONS_SDN_1_0 = "SeaDataNet_1.0";
	public static String GLOBAL_ATTR_CONVENTIONS_CF_1_6 = "CF-1.6";
	public static String GLOBAL_ATTR_CONVENTIONS_OSM_1_2 = "OceanSITES Manual 1.2";
	public static String GLOBAL_ATTR_CONVENTIONS_CIS_SRD_1_4 = "Copernicus-InSituTAC-SRD-1.4";
	public static String GLOBAL_ATTR_CONVENTIONS_CIS_PL_3_1_0 = "CopernicusInSituTAC-ParametersList-3.1.0";
	public static String GLOBAL_ATTR_CONVENTIONS_INSPIRE = "INSPIRE";

	/* Variable attribute keys and values */
	public static String ANCILLARY_FlAG_MEANINGS = getString("ancillaryFlagMeanings");
	public static String ANCILLARY_LONG_NAME = getString("ancillaryLongName");
	public static String ANCILLARY_CONVENTION = getString("ancillaryConvention");
	public static String ANCILLARY_SDN_CONVENTIONS = getString("ancillarySdnConventionsUrn");
	public static String LONGITUDE_LONG_NAME = getString("longitudeLongName");
	public static String LONGITUDE_STANDARD_NAME = getString("longitudeStandardName");
	public static String LONGITUDE_UNIT = getString("longitudeUnit");
	public static String LONGITUDE_SDN_PARAMETER_URN = getString("longitudeSdnParameterUrn");
	public static String LONGITUDE_SDN_PARAMETER_NAME = getString("longitudeSdnParameterName");
	public static String LONGITUDE_SDN_UOM_URN = getString("longitudeSdnUomUrn");
	public static String LONGITUDE_SDN_UOM_NAME = getString("longitudeSdnUomName");
	public static String LONGITUDE_AXIS = getString("longitudeAxis");
	public static String LATITUDE_LONG_NAME = getString("latitudeLongName");
	public static String LATITUDE_STANDARD_NAME = getString("latitudeStandardName");
	public static String LATITUDE_UNIT = getString("latitudeUnit");
	public static String LATITUDE_SDN_PARAMETER_URN = getString("latitudeSdnParameterUrn");
	public static String LATITUDE_SDN_PARAMETER_NAME = getString("latitudeSdnParameterName");
	public static String LATITUDE_SDN_UOM_URN = getString("latitudeSdnUomUrn");
	public static String LATITUDE_SDN_UOM_NAME = getString("latitudeSdnUomName");
	public static String LATITUDE_AXIS = getString("latitudeAxis");
	public static String TIME_LONG_NAME = getString("timeLongName");
	public static String TIME_STANDARD_NAME = getString("timeStandardName");
	public static String TIME_UNIT = getString("timeUnit");
	public static String TIME_SDN_PARAMETER_URN = getString("timeSdnParameterUrn");
	public static String TIME_SDN_PARAMETER_NAME = getString("timeSdnParameterName");
	public static String TIME_SDN_UOM_URN = getString("timeSdnUomUrn");
	public static String TIME_SDN_UOM_NAME = getString("timeSdnUomName");
	public static String TIME_CALENDAR = getString("timeCalendar");
	public static String TIME_AXIS = getString("timeAxis");
	/**
	 * The Z_ values below are read from the bundle as well, unlike the PROFZ_ values, which are
	 * fixed in the code.
	 */
	public static String Z_AXIS = getString("zAxis");
	
	public static String Z_DEPTH = getString("zDepth");
	public static String Z_DEPTH_BELOW_SEA_FLOOR = getString("zDepthBelowSeaFloor");
	/**
	 * The three PROFZ_ values are literals, so editing the bundle does not change them.
	 */
	public static String PROFZ_LONG_NAME = "Bin depth below sea surface";
	public static String PROFZ_SDN_PARAMETER_URN = "SDN:P01::DBINAA01";
	public static String PROFZ_STANDARD_NAME = "depth_below_geoid";
	
	public static String Z_PRESSURE = getString("zPressure");
	public static String Z_HEIGHT = getString("zHeight");
	public static String Z_HEIGHT_ABOVE_SEA_FLOOR = getString("zHeightAboveSeaFloor");
	
	/**
	 * Holds the bundle's values for the two directions a vertical axis can point.
	 */
	public static String Z_POSITIVE_DOWN = getString("zPositiveDown");
	public static String Z_POSITIVE_UP = getString("zPositiveUp");
	
	public static String SDN_BOT_DEPTH_UNIT = getString("sdnBotDepthUnit");
	public static String SDN_BOT_DEPTH_PARAMETER_URN = getString("sdnBotDepthParameterUrn");
	public static String SDN_BOT_DEPTH_PARAMETER_NAME = getString("sdnBotDepthParameterName");	
	public static String SDN_BOT_DEPTH_UOM_URN = getString("sdnBotDepthUomUrn");
	public static String SDN_BOT_DEPTH_UOM_NAME = getString("sdnBotDepthUomName");	
	public static String SDN_BOT_DEPTH_STANDARD_NAME = getString("sdnBotDepthStandarName");
	public static String SDN_BOT_DEPTH_LONG_NAME = getString("sdnBotDepthLongName");
	/**
	 * Parsed at class load, so the bundle entry must exist and hold a number. A missing key yields
	 * the text "!sdnBotDepthFillValue!", Float.parseFloat throws NumberFormatException, and the
	 * whole class then fails to initialise.
	 */
	public static float SDN_BOT_DEPTH_FILL_VALUE = Float.parseFloat(getString("sdnBotDepthFillValue"));
	public static String SDN_EDMO_CODE_LONG_NAME = getString("sdnEdmoCodeLongName");
	public static String SDN_LOCAL_CDI_ID = getString("sdnLocalCdiId");
	public static String SDN_REFERENCE_LONG_NAME = getString("sdnReferenceLongName");
	public static String SDN_XLINK_LONG_NAME = getString("sdnXLinkLongName");
	public static String SDN_CRUISE_LONG_NAME = getString("sdnCruiseLongName");
	public static String SDN_STATION_LONG_NAME = getString("sdnStationLongName");
	//SDN CRS
	public static String SDN_CRS_GRID_MAPPING_NAME = getString("sdnCrsGrid_mapping_name");
	public static String SDN_CRS_ESPSG_CODE = getString("sdnCrsEpsg_code");
	public static String SDN_CRS_SEMI_MAJOR_AXIS = getString("sdnCrsSemi_major_axis");
	public static String SDN_CRS_INVERSE_FLATTENING = getString("sdnCrsInverse_flattening");
	/**
	 * Like every getString value, this is the bundle text as it stands; no number is parsed from
	 * it here.
	 */
	public static String SDN_CRS_DEFAULT_VALUE = getString("sdnCrsDefaultValue");
	//GRID MAPPING
	public static String GRID_MAPPING_CRS = getString("gridMappingCrs");
	//DEFAULT FILLVALUE
	public static String DEFAULT_FILLVALUE = getString("defaultFillValue");

	//Global Attribute sdn_long_cruise_name and cruise variable name
	public static String SDN_CRUISE_LONG_NAME_CRUISE_PROFILE = getString("sdnCruiseLongNameCruiseProfile");
	/**
	 * One bundle key per feature type: profile, time series and trajectory each have their own
	 * cruise long name.
	 */
	public static String SDN_CRUISE_LONG_NAME_CRUISE_TIME_SERIES = getString("sdnCruiseLongNameCruiseTimeSeries");
	public static String SDN_CRUISE_LONG_NAME_CRUISE_TRAJECTORY = getString("sdnCruiseLongNameCruiseTrajectory");

	//Calibration
	public static String CALIBRATION_TYPE_NONE = getString("calibrationType_none");
	/**
	 * Each calibration type comes from its own bundle key, calibrationType_ followed by the type.
	 */
	public static String CALIBRATION_TYPE_IDEAL = getString("calibrationType_ideal");
	public static String CALIBRATION_TYPE_APM = getString("calibrationType_apm");
	public static String CALIBRATION_TYPE_FULL = getString("calibrationType_full");
	public static String CALIBRATION_TYPE_INTERNAL = getString("calibrationType_internal");
	public static String CALIBRATION_TYPE_PHYSICAL = getString("calibrationType_physical");
	public static String CALIBRATION_TYPE_AEA = getString("calibrationType_aea");

	/**
	 * These values come from bundle keys that start with ego_.
	 */
	public static String EGO_WMO_PLATFORM_CODE = getString("ego_wmo_platform_code");
	public static String EGO_SOURCE = getString("ego_source");
	public static String EGO_PRINCIPAL_INVESTIGATOR_EMAIL = getString("ego_principal_investigator_email");
	public static String EGO_PROJECT_NAME = getString("ego_project_name");
	public static String EGO_DEPLOYMENT_CODE = getString("ego_deployment_code");
	public static String EGO_DEPLOYMENT_LABEL = getString("ego_deployment_label");
	public static String EGO_CITATION = getString("ego_citation");
	
	/* Values of controlled vocabulary */	
	public static String SEMANTIC_HEADER_SDN_P06 = "SDN:P06::";
	/**
	 * Prefixes that are placed before a term code to form a vocabulary reference.
	 */
	public static String SEMANTIC_HEADER_SDN_P061 = "SDN:P061::";
	
	// Constants for ADCP
	public static Integer ADCP_DATETIME_LENGTH = 14;
	/**
	 * The pattern is 14 characters long, matching ADCP_DATETIME_LENGTH.
	 */
	public static String ADCP_INPUT_DATETIME_PATTERN = "YYYYMMDDhhmmss";
	/**
	 * In a Java date pattern the quoted T is a literal, so the output puts T between the date part
	 * and the time part.
	 */
	public static String ADCP_OUTPUT_DATETIME_PATTERN = "yyyyMMdd'T'HHmmss";
	/**
	 * Fixed prefix for the ADCP CDI identifier.
	 */
	public static String ADCP_CDI_PREFIX = "SADCP_";
	public static String ADCP_FREQUENCY_TEXT = getString("adcp_frequency_text");
	/**
	 * Fixed text, not read from the bundle.
	 */
	public static String ADCP_STATION_NAME = "00001";
	public static String ADCP_TRANSDUCER_DEPTH = "Transducer Depth";
	/**
	 * Ends with a space, so it only matches the words "days since" when they are followed by a
	 * space.
	 */
	public static String CODAS_TIME_REF_ATTRIBUTE_SUBSTRING = "days since ";
	public static String ADCP_SDN_DATA_TYPE = "SADCP";

	
	/**
	 * Public, so code outside this class can read other bundle keys with the same fallback.
	 */
	public static String getString(String key) {
		try {
			// Returns the bundle's text unchanged; no trimming or type conversion is done here.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Missing keys do not throw; for example, a missing timeUnit key gives "!timeUnit!".
			return '!' + key + '!';
		}
	}

	/**
	 * Private constructor
	 */
	private ParameterValues() {
		
	}

}
