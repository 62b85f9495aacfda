/*
 * Supplies user-facing messages from the messages resource bundle in two ways. When the class
 * loads, public static String fields are filled once by copying each bundle entry whose key equals
 * a field name, using the JVM default locale. getString instead reads the configured locale on
 * every call and loads the matching language bundle. Its text can therefore differ from the static
 * field for the same key.
 */
package fr.lorlerex.medatlas.resources;

import fr.lorlerex.medatlas.config.Properties;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message Medatlas is used to get the message from the ressources file according to the configured language
 */

public class MessagesMedatlas {

	private static final String BUNDLE_NAME = "fr.lorlerex.medatlas.resources.messages"; //$NON-NLS-1$

	// ------------------------------------------------------------------
	// Individual Message Medatlas fields declaration
	// ------------------------------------------------------------------

	// Common
	public static String application_name;

	// Convert
	public static String convert_nbfilesOK;

	public static String convert_nbfilesError;

	public static String error_inputPath_notfound;

	public static String error_inputFile_format;

	public static String error_file_close;

	public static String error_file_write;

	public static String error_name_p11_not_found;

	public static String error_code_name_not_found;

	public static String error_file_sdn_parameter;

	public static String error_parse_param;

	public static String error_type_file;

	public static String error_edmo_code;

	public static String error_parsing_medatlas_element;

	public static String error_reading_station_reference;

	public static String error_reading_station_cdi;

	public static String error_reading_station_datatype;

	public static String error_reading_station_datatype_fileDataType;

	public static String error_reading_station_dateTime;

	public static String error_reading_station_latitude;

	public static String error_reading_station_longitude;

	public static String error_reading_station_bottomDepth;

	public static String error_reading_station_distanceToBottom;

	public static String error_reading_station_samplingRate;

	public static String error_reading_station_magneticDeclination;

	public static String error_reading_station_dateTimePositionQC;

	public static String error_reading_station_edmocode;

	public static String error_reading_station_sensorDepth;

	public static String error_reading_station_comment;

	public static String error_reading_station_parametersNumber;

	public static String error_reading_station_parameters;

	public static String error_reading_station_SDNParam;

	public static String error_SDNParam_notFoundInMedatlas;

	public static String errorInLine;

	public static String error_reading_ProfilePRES;

	public static String mandatory_params_trajectory;

	public static String mandatory_params_timeseries;

	// Netcdf

	public static String error_SDN_not_compliant;

	public static String error_writing_dateLonLat;

	public static String error_writing_parameters;

	public static String error_first_char;

	public static String error_keyword_not_found;

	public static String warning_truncate_shipname;

	public static String warning_bodcV1;

	public static String bodcReplacement;

	public static String bodcReplacementDataType;

	public static String error_netcdf_header;

	public static String error_creating_netCDF_globalAttr;

	public static String error_creating_netCDF_dim;

	static {

		// Uses the default-locale lookup, not the configured locale that getString consults.
		ResourceBundle rs = ResourceBundle.getBundle(BUNDLE_NAME);

		@SuppressWarnings("rawtypes")
		Class clazz = MessagesMedatlas.class;

		// Unlike Intern, no type filter is applied; every public field here is a String, so any
		// String bundle value can be stored.
		Field[] fields = clazz.getFields();

		for (Field field : fields) {
			// Fields with no matching key stay null.
			if (rs.containsKey(field.getName())) {
				try {
					// Failures are printed and skipped, so one bad entry does not stop the
					// remaining fields from loading.
					field.set(null, rs.getObject(field.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * No instances are made; all members are static.
	 */
	private MessagesMedatlas() {
	}

	/**
	 * Get language from properties: the French or UK locale selects the matching bundle (default bundle otherwise)
	 */
	public static String getString(String key) {
		try {
			// Read on every call, so a locale change in Properties takes effect for the next
			// message without reloading the class.
			Locale locale = Properties.getInstance().getLocale();
			StringBuffer bundleName = new StringBuffer(BUNDLE_NAME);
			// For Locale.FRANCE the name becomes messages_fr_FR, and for Locale.UK it becomes
			// messages_en_GB, because Locale.toString joins language and country with an
			// underscore. Any other locale uses the unsuffixed base name.
			if (locale == Locale.FRANCE || locale == Locale.UK) {
				bundleName.append("_");
				bundleName.append(locale.toString());
			}
			// ResourceBundle caches bundles by name and locale, so repeated calls do not reread
			// the file.
			ResourceBundle resource = ResourceBundle.getBundle(bundleName
					.toString());

			return resource.getString(key);
		} catch (MissingResourceException e) {
			// A missing key and a missing bundle both end here, giving for example "!errorInLine!"
			// instead of throwing.
			return '!' + key + '!';
		}
	}
}
