/*
 * Loads one message bundle when the class is initialised and resolves every user-facing message
 * into a public constant at that moment, so later lookups are plain field reads. Java runs static
 * initialisers in textual order, so the bundle field must stay above the constants whose
 * initialisers call getString; moved below them, getString would see a null bundle and class
 * loading would fail. A key that is absent from the bundle yields a marked placeholder instead of
 * an exception, so one missing translation cannot prevent the other messages from loading.
 */
package fr.lorlerex.seadatanet.odv.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages internationalization
 *
 */
public final class MessagesODV {

	/**
	 * Base name looked up on the classpath; the locale suffix is chosen by ResourceBundle from the
	 * JVM default locale.
	 */
	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.odvsdn2cfpoint.resources.messages"; //$NON-NLS-1$

	/**
	 * Resolved once with the default locale; if no bundle matches the base name, getBundle throws
	 * MissingResourceException during class initialisation and none of the constants becomes
	 * usable.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Each value is fixed when the class loads, so changing the default locale afterwards does not
	 * change these strings. Some are used as MessageFormat patterns, for example
	 * NOT_IMPLEMENTED_FORMAT is formatted with the value type name as its argument.
	 */
	public static final String MAPPING_IS_VOCAB_V1 = getString("mapping_is_vocab_v1");
	public static final String bodcReplacement = getString("bodcReplacement");
	public static final String bodcErrorInReference = getString("bodcErrorInReference");
	public static final String ERROR_PARSE_FILE = getString("error_parse_file");
	public static final String ERROR_PARSE_SUBJECT_PARAMETER = getString("error_parse_subject_parameter");
	public static final String ERROR_PARSE_OBJECT_PARAMETER = getString("error_parse_object_parameter");
	public static final String ERROR_OBJECT_PARAMETER_NOT_FOUND = getString("error_object_parameter_not_found");
	public static final String ERROR_PARSE_UNIT_PARAMETER = getString("error_parse_unit_parameter");
	public static final String ERROR_UNIT_PARAMETER_NOT_FOUND = getString("error_unit_parameter_not_found");
	public static final String ERROR_PARSE_SEMANTIC_HEADER_START_PARAM = getString("error_parse_semantic_header_start_param");
	public static final String ERROR_PARSE_COLUMN_HEADER_ROW = getString("error_parse_column_header_row");
	public static final String ERROR_PARSE_EXPECTED_PARAMETER = getString("error_parse_expected_parameter");
	public static final String ERROR_DETECT_VERTICAL_REFERENCE = getString("error_detect_vertical_reference");
	public static final String ERROR_INPUTPATH_NOTFOUND = getString("error_inputpath_notfound");
	public static final String ERROR_INPUTPATH_NOTFILE = getString("error_inputpath_notfile");
	public static final String ERROR_INPUT_FILE = getString("error_input_file");
	public static final String ERROR_OUTPUTPATH_NOTWRITE = getString("error_outputPath_notwrite");
	public static final String ERROR_OUTPUTPATH_NOTCREATE = getString("error_outputPath_notcreate");
	public static final String ERROR_INPUT_OUTPUT_PATH_EQUAL = getString("error_input_output_path_equal");
	public static final String ERROR_OUTPUTPATH_NOTDIR = getString("error_outputPath_notdir");
	public static final String ERROR_FILE_NOTFOUND = getString("error_file_notfound");
	public static final String ERROR_FILE_CLOSE = getString("error_file_close");
	public static final String ERROR_FILE_WRITE = getString("error_file_write");
	public static final String ERROR_PARSE_SEMANTIC_HEADER = getString("error_parse_semantic_header");
	public static final String ERROR_SDN_NOT_COMPLIANT = getString("error_SDN_not_compliant");
	public static final String ERROR_NB_MAX_STATION_INVALID = getString("error_nb_max_station_invalid");
	public static final String ERROR_NB_MAX_RECORD_INVALID = getString("error_nb_max_record_invalid");
	public static final String ERROR_INPUT_TYPE_INVALID = getString("error_input_type_invalid");
	public static final String ERROR_CREATING_CFPOINT_GLOBALATTR = getString("error_creating_cfpoint_globalAttr");
	public static final String ERROR_GET_CFPOINT_DIMS = getString("error_get_cfpoint_dims");
	public static final String ERROR_VARIABLE_NAME_NOT_FOUND = getString("error_variable_name_not_found");
	public static final String ERROR_SET_VARIABLE_VALUE = getString("error_set_variable_value");
	public static final String ERROR_Z_VARIABLE_NAME_NOT_FOUND = getString("error_z_variable_name_not_found");
	public static final String ERROR_CREATING_CFPOINT_METADATA = getString("error_creating_cfpoint_metadata");
	public static final String ERROR_BAD_VALUES_NUMBER = getString("error_bad_values_number");
	public static final String ERROR_PARSING_DATA = getString("error_parsing_data");
	public static final String NOT_IMPLEMENTED_FORMAT = getString("not_implemented_format");
	public static final String ERROR_DETECT_INPUT_TYPE = getString("error_detect_input_type");
	public static final String ERROR_DETECT_INPUT_TYPE2 = getString("error_detect_input_type2");
	public static final String VOCAB_MAPPING_NOT_FOUND = getString("vocab_mapping_not_found");
	public static final String VOCAB_LOAD_ERROR = getString("vocab_load_error");
	public static final String OUTPUTPATH_CREATE = getString("outputPath_create");
	public static final String START_CONVERSION = getString("start_conversion");
	public static final String END_CONVERSION = getString("end_conversion");
	public static final String ERROR_CONVERSION = getString("error_conversion");
	public static final String ERROR_WRONG_SIZE_METADATA = getString("error_wrong_size_metadata");
	public static final String ERROR_TIMESERIES_Z_NOT_CONSTANT = getString("error_timeseries_z_not_constant");
	public static final String ERROR_END_ISO_DATE_MUST_BE_TISO = getString("error_end_iso_date_must_be_tiso");
	/**
	 * The constant name and the bundle key differ here: this field reads the key "error_no_data".
	 */
	public static final String ERROR_NO_DATA_IN_FILE = getString("error_no_data");

	/**
	 * Private so the class is used only through its static members.
	 */
	private MessagesODV() {

	}

	/**
	 * Return the translation value Form the key
	 * @param key The translation key
	 * @return <i>!key!</i> if there is no translation
	 */
	public static String getString(String key) {
		// Runs once for every constant above during static initialisation, as well as for direct
		// calls.
		try {
			// Only MissingResourceException is caught, so a null key still fails with the
			// NullPointerException that ResourceBundle.getString throws.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Char plus String concatenates as text, so a missing key such as "error_no_data"
			// returns "!error_no_data!", which makes the gap visible in the output.
			return '!' + key + '!';
		}
	}
}
