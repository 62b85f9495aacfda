/*
 * Exposes internal settings as public static fields, filled from the intern resource bundle when
 * the class first loads: file paths, vocabulary list names and parsing keywords. The static block
 * reflects over the class's public fields and copies each bundle entry whose key equals a String
 * field's name. Fields with no matching key stay null. getString reads a key directly from the
 * same bundle and returns the key wrapped in exclamation marks when it is missing.
 */
package fr.lorlerex.medatlas.resources;

import java.lang.reflect.Field;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Intern {

	private static final String BUNDLE_NAME = "fr.lorlerex.medatlas.resources.intern"; //$NON-NLS-1$

	/**
	 * Declared before the static block and the shipname field, so it is already loaded when both
	 * run during class initialisation.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	static {

		// Get fields from the class Intern and set
		// them with string from the resource bundle intern.properties

		ResourceBundle rs = ResourceBundle
				.getBundle("fr.lorlerex.medatlas.resources.intern");

		@SuppressWarnings("rawtypes")
		Class clazz = Intern.class;

		// getFields returns only public fields, which covers every setting field declared here.
		Field[] fields = clazz.getFields();

		for (Field field : fields) {
			// This type check skips string_lenght_shipname, which is an Integer and is parsed
			// separately.
			if (field.getType().equals(String.class)) { // don't set other than
														// string fields
				if (rs.containsKey(field.getName())) {
					try {
						// Static fields take a null target. A value of another type would raise
						// IllegalArgumentException, which is printed and leaves the field null.
						field.set(null, rs.getObject(field.getName()));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * No instances are made; all members are static.
	 */
	private Intern() {
	}

	// ------------------------------------------------------------------
	// Individual Intern fields declaration
	// ------------------------------------------------------------------

	// Files and path
	public static String resources_path;

	/**
	 * Fields declared without an initializer keep the value set by the static block. Class
	 * initialisation runs the block and the initialisers in textual order, and a bare declaration
	 * assigns nothing.
	 */
	public static String datatype_path;

	public static String file_first_med;

	public static String file_mapping;

	public static String file_mapping_subject;

	public static String vocabLists;

	// VocabularyLists
	public static String vocabList_P01;

	public static String vocabList_P06;

	/**
	 * Fixed length of ship name for the netcdf header
	 */
	public static Integer string_lenght_shipname = Integer
			.parseInt(getString("string_lenght_shipname"));

	// NetCDF Cruise/station strings parsing elements
	public static String parseElt_cruise_ref;

	public static String parseElt_cruise_ref_centercode;

	public static String parseElt_cruise_ref_countrycode;

	public static String parseElt_cruise_ref_year;

	public static String parseElt_cruise_ref_sn;

	public static String parseElt_cruise_name;

	public static String parseElt_cruise_projet;

	public static String parseElt_cruise_archive;

	public static String parseElt_cruise_avaibility;

	public static String parseElt_cruise_shipcode;

	public static String parseElt_cruise_shipname;

	public static String parseElt_cruise_startdate;

	public static String parseElt_cruise_enddate;

	public static String parseElt_cruise_regioname;

	public static String parseElt_cruise_country;

	public static String parseElt_cruise_laboratory;

	public static String parseElt_cruise_chiefscientist;

	public static String parseElt_cruise_dataType;

	public static String parseElt_cruise_dataTypeN;

	public static String parseElt_cruise_dateTypeFlag;

	public static String parseElt_cruise_comment;

	// Added (returned) value
	public static String parseElt_cruise_commentLine;

	// NetCDF Cruise/station strings parsing elements
	public static String parseElt_station_localcdiid;

	public static String parseElt_station_reference;

	public static String parseElt_station_number;

	public static String parseElt_station_datatype;

	public static String parseElt_station_nbparameters;

	public static String parseElt_station_code;

	public static String parseElt_station_edmocode;

	public static String parseElt_station_comment;

	public static String parseElt_station_surface;

	public static String parseElt_station_latitude;

	public static String parseElt_station_longitude;

	public static String parseElt_station_depth;

	public static String parseElt_station_qc;

	public static String parseElt_station_recordslines;

	public static String parseElt_station_date;

	public static String parseElt_station_time;

	public static String parseElt_station_unit;

	public static String parseElt_station_def;

	public static String parseElt_station_full_name;

	public static String parseElt_station_edate;

	// Complicated date time declaration
	public static String parseElt_station_etime;

	// Complicated position latitude declaration
	public static String parseElt_station_elatitude;

	// Complicated position longitude declaration
	public static String parseElt_station_elongitude;

	public static String parseElt_station_edepth;

	public static String parseElt_station_additional_qc;

	public static String parseElt_station_sensordepth;

	public static String parseElt_station_sensordepth_qc;

	public static String parseElt_station_distanceToBottom;

	public static String parseElt_station_distanceToBottom_qc;

	public static String parseElt_station_duration;

	public static String parseElt_station_duration_qc;

	public static String parseElt_station_samplingRate;

	public static String parseElt_station_magneticDeclination;

	public static String parseElt_station_globalQCFlag;

	public static String parseElt_station_globalParamsQCFlag;

	public static String parseElt_station_dcHistoryKeyword;

	public static String parseElt_station_dmHistoryKeyword;

	public static String parseElt_station_dmHistoryKeyword_truncated;

	public static String parseElt_station_sdn_subject;

	public static String parseElt_station_sdn_bodcV1_object;

	public static String parseElt_station_sdn_bodcV1_units;

	public static String parseElt_station_sdn_bodcV2_object;

	public static String parseElt_station_sdn_bodcV2_units;

	// ------------------------------------------------------------------
	// Utils
	// ------------------------------------------------------------------

	public static String getString(String key) {
		try {
			// Uses the bundle loaded at class initialisation, so the lookup reflects the JVM
			// default locale at that time.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// If string_lenght_shipname is missing from the bundle, this returns
			// "!string_lenght_shipname!". Integer.parseInt then fails during class initialisation,
			// so Intern cannot be loaded.
			return '!' + key + '!';
		}
	}
}
