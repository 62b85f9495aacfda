/*
 * Holds the string names (attribute, variable and dimension names such as units, axis or
 * long_name) as public static fields. Some fields come from the parameterNames resource bundle
 * through getString when the class is first initialised, and the rest are literals in the source.
 * Initialisation runs in declaration order: the bundle loads first, then each getString field is
 * resolved. A key missing from the bundle gives the key wrapped in exclamation marks instead of an
 * exception. Only the bundle-backed fields can be changed by editing the properties file, and only
 * for a fresh class load.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class to access parameter names configured in the file
 * parameterNames.properties
 * 
 */
public class ParameterNames {
    /**
     * ResourceBundle.getBundle resolves this base name on the class path, for example as
     * fr/lorlerex/seadatanet/cfpoint/util/parameterNames.properties or a locale variant for the
     * default locale.
     */
    private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.cfpoint.util.parameterNames";

    /**
     * This field must stay declared above every field that calls getString. Static fields
     * initialise in textual order, so an earlier getString call would find this field still null
     * and throw a NullPointerException, which getString does not catch. If the bundle cannot be
     * found, getBundle throws MissingResourceException here and the class fails to initialise, so
     * every later use of ParameterNames fails as well.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
        BUNDLE_NAME
    );

    /**
     * These values are looked up once, at class initialisation. If the key instance is missing,
     * INSTANCE holds the literal text "!instance!".
     */
    public static String INSTANCE = getString("instance");
    public static String MAXZ = getString("maxZ");
    public static String MAXT= getString("maxT");
    public static String STRING_METADATA = getString("string_metadata");
    public static String STRING_DATA = getString("string_data");
    public static String STRING_SDNREF = getString("string_sdnref");
    public static String REFMAX = getString("refMax");
    /**
     * From here to STRINGUTC the values are literals, not bundle lookups, so the properties file
     * cannot override them. STRINGUTC holds STRING15, which does not repeat its field name.
     */
    public static String BEAR = "BEAR";
    public static String RNGE = "RNGE";
    public static String MAXSITE = "MAXSITE";
    public static String MAXINST= "MAXINST";
    public static String STRINGUTC = "STRING15";

    public static String ADCP_N_DATE_TIME = "N_DATE_TIME";
    public static String ADCP_N_LEVEL = "N_LEVEL";
    public static String ADCP_DATE_TIME = "DATE_TIME";
    public static String ADCP_CAS_DATE_FLAG = "CAS_DATE_FLAG";

    /**
     * CODAS_N_DATE_TIME has the same value "time" as CODAS_TIME further down, so a name comparison
     * cannot tell these two constants apart.
     */
    public static String CODAS_N_DATE_TIME = "time";
    public static String CODAS_N_LEVEL = "depth_cell";
    
    /**
     * These are bundle-resolved. LONG_NAME and SDN_LONG_NAME both read the key longName, so they
     * always hold the same string.
     */
    public static String FEATURE_TYPE = getString("featureType");
    public static String TITLE = getString("title");
    public static String DATE_UPDATE = getString("dateUpdate");
    public static String LONG_NAME = getString("longName");
    public static String STANDARD_NAME = getString("standardName");
    /**
     * UNIT reads the key units, while CODAS_TIME_REF_ATTRIBUTE is the literal "units". The two
     * agree only if the bundle maps units to that same text.
     */
    public static String UNIT = getString("units");
    public static String ANCILLARY_VARIABLE = getString("ancillaryVariables");
    public static String AXIS = getString("axis");
    public static String CALENDAR = getString("calendar");
    public static String COORDINATES = getString("coordinates");
    /**
     * From here to SENSOR the names are literals, and the bundle is not consulted for them.
     */
    public static String DATA_TYPE = "data_type";
    public static String FORMAT_VERSION = "format_version";
    public static String SITE_CODE = "site_code";
    public static String PLATFORM_CODE = "platform_code";
    public static String DATA_MODE = "data_mode";
    public static String DOA_ESTIMATION_METHOD = "DoA_estimation_method";
    public static String CALIBRATION_TYPE = "calibration_type";
    public static String LAST_CALIBRATION_DATE = "last_calibration_date";
    public static String CALIBRATION_LINK = "calibration_link";
    public static String SUMMARY = "summary";
    public static String SOURCE = "source";
    public static String SOURCE_PLATFORM_CATEGORY_CODE = "source_platform_category_code";
    public static String INSTITUTION = "institution";
    public static String INSTITUTION_EDMO_CODE = "institution_edmo_code";
    public static String DATA_ASSEMBLY_CENTER = "data_assembly_center";
    public static String ID = "id";
    public static String HFRADAR_FEATURE_TYPE = "feature_type";
    public static String GEOSPATIAL_LAT_MIN = "geospatial_lat_min";
    public static String GEOSPATIAL_LAT_MAX = "geospatial_lat_max";
    public static String GEOSPATIAL_LON_MIN = "geospatial_lon_min";
    public static String GEOSPATIAL_LON_MAX = "geospatial_lon_max";
    public static String GEOSPATIAL_VERTICAL_MIN = "geospatial_vertical_min";
    public static String GEOSPATIAL_VERTICAL_MAX = "geospatial_vertical_max";
    public static String TIME_COVERAGE_START = "time_coverage_start";
    public static String TIME_COVERAGE_END = "time_coverage_end";
    public static String UPDATE_INTERVAL = "update_interval";
    public static String CITATION = "citation";
    public static String DISTRIBUTION_STATEMENT = "distribution_statement";
    public static String PUBLISHER_NAME = "publisher_name";
    public static String PUBLISHER_EMAIL = "publisher_email";
    public static String PUBLISHER_URL = "publisher_url";
    public static String LICENSE = "license";
    public static String ACKNOWLEDGMENT = "acknowledgment";
    public static String DATE_CREATED = "date_created";
    public static String HISTORY = "history";
    public static String DATE_MODIFIED = "date_modified";
    public static String PROCESSING_LEVEL = "processing_level";
    public static String CONTRIBUTOR_NAME = "contributor_name";
    public static String CONTRIBUTOR_ROLE = "contributor_role";
    public static String CONTRIBUTOR_EMAIL = "contributor_email";
    public static String SENSOR = "sensor";

    /**
     * Several EGO names repeat earlier literals: EGO_SOURCE equals SOURCE and EGO_CITATION equals
     * CITATION, so either constant gives the same attribute name.
     */
    public static String EGO_WMO_PLATFORM_CODE = "wmo_platform_code";
    public static String EGO_SOURCE = "source";
    public static String EGO_PRINCIPAL_INVESTIGATOR_EMAIL = "principal_investigator_email";
    public static String EGO_PROJECT_NAME = "project_name";
    public static String EGO_DEPLOYMENT_CODE = "deployment_code";
    public static String EGO_DEPLOYMENT_LABEL = "deployment_label";
    public static String EGO_CITATION = "citation";
    public static String EGO_PRES = "PRES";
    public static String EGO_GLIDER_SERIAL_NO = "GLIDER_SERIAL_NO";
    public static String EGO_PLATFORM_TYPE = "PLATFORM_TYPE";
    public static String EGO_PLATFORM_MAKER = "PLATFORM_MAKER";
    public static String EGO_POSITION_QC = "POSITION_QC";
    public static String EGO_CONVENTIONS = "conventions";

    /**
     * ADCP_SOFTWARE is "SOFTWARE" while CODAS_SOFTWARE is "software". String.equals is
     * case-sensitive, so the two do not match each other.
     */
    public static String ADCP_SOFTWARE = "SOFTWARE";
    public static String ADCP_CONVENTIONS = "CONVENTIONS";
    
    /**
     * Each SeaDataNet vocabulary name uses its own bundle key. A missing key gives a value such as
     * "!sdnUomUrn!", which callers receive as an ordinary string.
     */
    public static String SDN_PARAMETER_URN = getString("sdnParameterUrn");
    public static String SDN_PARAMETER_NAME = getString("sdnParameterName");
    public static String SDN_UOM_URN = getString("sdnUomUrn");
    public static String SDN_UOM_NAME = getString("sdnUomName");
    public static String SDN_INSTRUMENT_URN = getString("sdnInstrumentUrn");
    public static String SDN_INSTRUMENT_NAME = getString("sdnInstrumentName");
    public static String SDN_FALLRATE_URN = getString("sdnFallrateUrn");
    public static String SDN_FALLRATE_NAME = getString("sdnFallrateName");

    public static String CONVENTIONS = getString("convention");
    public static String FILLVALUE = getString("fillValue");
    public static String SDN_CONVENTIONS_URN = getString("sdnConventionsUrn");
    public static String FLAG_VALUE = getString("flagValues");
    public static String FLAG_MEANINGS = getString("flagMeanings");
    
    public static String POSITIVE = getString("positive");
    public static String VALID_RANGE = "valid_range";
    public static String SDN_LONG_NAME= getString("longName");
    public static String SDN_CF_ROLE= getString("cfRole");

    /**
     * These two fields are name fragments rather than whole names, and their keys look like values
     * themselves, so the bundle entry decides the actual text. If the key _SEADATANET_QC is
     * absent, the suffix becomes "!_SEADATANET_QC!".
     */
    public static String SUFFIXE_QC = getString("_SEADATANET_QC");
    public static String LAT_LONG_PREFIXE = getString("POSITION");
    public static String TIME = getString("TIME");
    public static String LONGITUDE = getString("LONGITUDE");
    public static String LATITUDE= getString("LATITUDE");
    public static String PRESS= getString("PRESS");
    public static String DEPTH = getString("DEPTH");
    public static String HEIGHT = getString("HEIGHT");
    /**
     * PROFZ is a literal among bundle lookups, so unlike DEPTH or HEIGHT it cannot be renamed from
     * the properties file.
     */
    public static String PROFZ = "PROFZ";
    
    public static String CRS = getString("CRS");

    public static String SDN_CRUISE = getString("SDN_CRUISE");
    public static String SDN_STATION = getString("SDN_STATION");
    public static String SDN_EDMO_CODE = getString("SDN_EDMO_CODE");
    public static String SDN_LOCAL_CDI_ID = getString("SDN_LOCAL_CDI_ID");
    public static String SDN_BOT_DEPTH = getString("SDN_BOT_DEPTH");
    public static String POSITION_SEADATANET_QC = getString("POSITION_SEADATANET_QC");
    public static String SDN_REFERENCE = getString("SDN_REFERENCE");
    public static String SDN_XLINK = getString("SDN_XLINK");

    public static String CRS_GRID_MAPPING_NAME = getString("crsGridMappingName");
    public static String CRS_EPSG_CODE = getString("crsEpsgCode");
    public static String CRS_SEMI_MAJOR_AXIS = getString("crsSemiMajorAxis");
    public static String CRS_INVERSE_FLATTENING  = getString("crsInverseFlattening");
    public static String GRID_MAPPING = getString("gridMapping");

    // HFR management
    public static String HFR_EWCT = "EWCT";
    public static String HFR_NSCT = "NSCT";
    public static String HFR_EWCS = "EWCS";
    public static String HFR_NSCS = "NSCS";
    public static String HFR_GDOP = "GDOP";
    public static String HFR_RDVA = "RDVA";
    public static String HFR_DRVA = "DRVA";
    /**
     * The *_QC values and HFR_QCFLAG match the keys of the HFRadarQcLongNames maps. For example,
     * HFR_VART_QC finds "Variance Threshold Quality Flags" in either map, while HFR_OWTR_QC is
     * found only in the radial map.
     */
    public static String HFR_VART_QC = "VART_QC";
    public static String HFR_QCFLAG = "QCflag";
    public static String HFR_OWTR_QC = "OWTR_QC";
    public static String HFR_MDFL_QC = "MDFL_QC";
    public static String HFR_CSPD_QC = "CSPD_QC";
    public static String HFR_AVRB_QC = "AVRB_QC";
    public static String HFR_RDCT_QC = "RDCT_QC";
    public static String HFR_GDOP_QC = "GDOP_QC";
    public static String HFR_DDNS_QC = "DDNS_QC";
    public static String HFR_COMMENT = "Comment";
    /**
     * These are the CF packing attribute names; a stored value is unpacked as stored value ×
     * scale_factor + add_offset.
     */
    public static String HFR_ADD_OFFSET = "add_offset";
    public static String HFR_SCALE_FACTOR = "scale_factor";
    
    // ADCP attribute names
    public static String ADCP_JULD = "JULD";
    public static String ADCP_REFERENCE_DATE_TIME = "REFERENCE_DATE_TIME";
    public static String ADCP_TX_FREQUENCY = "TX_FREQUENCY";
    public static String ADCP_ADCP_FREQUENCY = "ADCP_FREQUENCY";
    public static String ADCP_BEAM_ANGLE = "BEAM_ANGLE";
    public static String ADCP_ADCP_ANGLE = "ADCP_ANGLE";
    public static String ADCP_BIN_LENGTH = "BIN_LENGTH";
    public static String ADCP_MIDDLE_BIN1_DEPTH = "MIDDLE_BIN1_DEPTH";
    public static String ADCP_HEAD_MISLG = "HEAD_MISLG";
    public static String ADCP_PITCH_MISLG = "PITCH_MISLG";
    public static String ADCP_AMPLI_CORFAC = "AMPLI_CORFAC";
    public static String ADCP_XOFF = "XOFF";
    public static String ADCP_CORR_PR = "CORR_PR";
    public static String ADCP_MODE = "MODE";
    public static String ADCP_VRMS_ADCP = "VRMS_ADCP";
    public static String ADCP_FLAG3_HALF_WINDOW = "FLAG3_HALF_WINDOW";
    public static String ADCP_FLAG3_SCF_MED_DEV = "FLAG3_SCF_MED_DEV";
    public static String ADCP_FLAG5_MAX_WVEL = "FLAG5_MAX_WVEL";
    public static String ADCP_FLAG5_PGOOD_MIN = "FLAG5_PGOOD_MIN";
    public static String ADCP_FLAG4_MAX_VSHEAR = "FLAG4_MAX_VSHEAR";
    public static String ADCP_FLAG6_MAX_VVEL = "FLAG6_MAX_VVEL";
    public static String ADCP_FLAG6_MIN_CORR = "FLAG6_MIN_CORR";
    public static String ADCP_FLAG8_BOTTOM = "FLAG8_BOTTOM";
    
    // CODAS attribute names
    public static String CODAS_TIME = "time";
    public static String CODAS_TIME_REF_ATTRIBUTE = "units";
    /**
     * CODAS_TX_FREQUENCY and CODAS_SONAR both hold "sonar".
     */
    public static String CODAS_TX_FREQUENCY = "sonar";
    public static String CODAS_LONGITUDE = "lon";
    public static String CODAS_LATITUDE = "lat";

    // ADCP SDN attribute names
    public static String ADCP_SDN_TX_FREQUENCY = "ADCP_frequency";
    /**
     * Each ADCP_SDN_ constant pairs by suffix with an ADCP_ constant above, but the values differ
     * in wording and case. For example, ADCP_SDN_XOFF is "ADCP_depth" while ADCP_XOFF is "XOFF".
     * The flag numbers do not carry over: the FLAG3_ values start with flag2_, and the FLAG4,
     * FLAG5, FLAG6 and FLAG8 values all start with flag4_.
     */
    public static String ADCP_SDN_BEAM_ANGLE = "ADCP_beam_angle";
    public static String ADCP_SDN_ADCP_ANGLE = "ADCP_ship_angle";
    public static String ADCP_SDN_BIN_LENGTH = "bin_length";
    public static String ADCP_SDN_MIDDLE_BIN1_DEPTH = "middle_bin1_depth";
    public static String ADCP_SDN_HEAD_MISLG = "heading_corr";
    public static String ADCP_SDN_PITCH_MISLG = "pitch_corr";
    public static String ADCP_SDN_AMPLI_CORFAC = "ampli_corr";
    public static String ADCP_SDN_XOFF = "ADCP_depth";
    public static String ADCP_SDN_CORR_PR = "pitch_roll_used";
    public static String ADCP_SDN_MODE = "acquisition_mode";
    public static String ADCP_SDN_VRMS_ADCP = "instr_error";
    public static String ADCP_SDN_FLAG3_HALF_WINDOW = "flag2_half_window";
    public static String ADCP_SDN_FLAG3_SCF_MED_DEV = "flag2_scf_med_dev";
    public static String ADCP_SDN_FLAG5_MAX_WVEL = "flag4_max_wvel";
    public static String ADCP_SDN_FLAG5_PGOOD_MIN = "flag4_pgood_min";
    public static String ADCP_SDN_FLAG4_MAX_VSHEAR = "flag4_max_vshear";
    public static String ADCP_SDN_FLAG6_MAX_VVEL = "flag4_max_vvel";
    public static String ADCP_SDN_FLAG6_MIN_CORR = "flag4_min_corr";
    public static String ADCP_SDN_FLAG8_BOTTOM = "flag4_bottom";
    public static String ADCP_LONG_NAME = "long_name";
    public static String ADCP_PROJECT = "project";

    
    // CODAS global attribute names
    public static String CODAS_CRUISE_ID = "cruise_id";
    public static String CODAS_CRUISE_SONAR_SUMMARY = "cruise_sonar_summary";
    public static String CODAS_SONAR = "sonar";
    public static String CODAS_TRAJECTORY = "trajectory";
    /**
     * Some CODAS names repeat earlier literals: CODAS_HISTORY equals HISTORY,
     * CODAS_CONTRIBUTOR_NAME equals CONTRIBUTOR_NAME and CODAS_CONTRIBUTOR_ROLE equals
     * CONTRIBUTOR_ROLE.
     */
    public static String CODAS_HISTORY = "history";
    public static String CODAS_SOFTWARE = "software";
    public static String CODAS_PLATFORM = "platform";
    public static String CODAS_CONTRIBUTOR_NAME = "contributor_name";
    public static String CODAS_CONTRIBUTOR_INSTITUTE = "contributor_institute";
    public static String CODAS_CONTRIBUTOR_ROLE = "contributor_role";
    public static String CODAS_QC_MANUAL = "QC_Manual";
    public static String CODAS_TRAJECTORY_ID = "trajectory_id";
    /**
     * From here on, the ADCP_SDN_ names have no ADCP_ counterpart. ADCP_SDN_DATA_TYPE equals
     * DATA_TYPE, and ADCP_SDN_PROJECT equals ADCP_PROJECT.
     */
    public static String ADCP_SDN_DATE_CREATION = "date_creation";
    public static String ADCP_SDN_CPU_FIRMWARE_VERSION = "CPU_firmware_version";
    public static String ADCP_SDN_CPU_FIRMWARE_REVISION = "CPU_firmware_revision";
    public static String ADCP_SDN_ADCP_FORM = "ADCP_form";
    public static String ADCP_SDN_ADCP_FACING = "ADCP_facing";
    public static String ADCP_SDN_ADCP_MANUFACTURER = "ADCP_manufacturer";
    public static String ADCP_SDN_ADCP_TYPE = "ADCP_type";
    public static String ADCP_SDN_PROCESSING_CHIEF = "processing_chief";
    public static String ADCP_SDN_DATA_TYPE = "data_type";
    public static String ADCP_SDN_NAVIGATION_REFERENCE = "navigation_reference";
    public static String ADCP_SDN_HEADING_REFERENCE = "heading_reference";
    public static String ADCP_SDN_PLATFORM_NUMBER = "platform_number";
    public static String ADCP_SDN_PRINCIPAL_INVESTIGATOR = "principal_investigator";
    public static String ADCP_SDN_PI_INSTITUT = "PI_institut";
    public static String ADCP_SDN_PI_COUNTRY = "PI_country";
    public static String ADCP_SDN_PROJECT = "project";

    
    /**
     * The constructor is private, so the class is used only through its static members.
     */
    private ParameterNames() {
        // Just to prevent instantiation of class
    }

    /**
     * Looks up key in the bundle loaded at class initialisation and does not throw for a missing
     * key. Instead it returns the key between exclamation marks, so getString("maxZ") gives
     * "!maxZ!" when the properties file lacks maxZ, and a misspelt key shows up in output rather
     * than stopping the run. A null key still throws NullPointerException from
     * ResourceBundle.getString, because only MissingResourceException is caught.
     */
    public static String getString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            // The result is a String because key is a String. If both operands of the + were
            // chars, Java would add them numerically instead.
            return '!' + key + '!';
        }
    }
}
