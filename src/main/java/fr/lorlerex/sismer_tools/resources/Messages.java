/*
 * Loads the messages resource bundle once, in a static initializer, and copies each entry whose
 * key equals a public static field name into that field. getString looks up any other key on
 * demand. A field with no matching key stays null. If the bundle is missing, getBundle throws
 * inside the static initializer, and the class fails to initialize.
 */
package fr.lorlerex.sismer_tools.resources;

import java.lang.reflect.Field;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "fr.lorlerex.sismer_tools.resources.messages";

    public static String warning_bodcV1, error_BODC_term_not_found,
            error_BODC_ReplacedByTerm_not_found, error_parse_object_parameter, error_get_label_parameter,
            error_parse_unit, warningDownloadListFromWeb, warningDownloadMappingFromWeb,
            errorDownloadListFromWeb, errorDownloadMappingFromWeb,
            deprecationNotChecked_noMapping, bodcTermDeprecated, bodcReplacementInSDNReference,
            generatedBy, convertedFromXXXnetcdf, downloadBODCTry, downloadBODCSuccess, downloadBODCError, oceanSITES, codas;

    static {
        ResourceBundle rs = ResourceBundle.getBundle(BUNDLE_NAME);

        // inject bundle values into the public fields of the same name
        Field[] fields = Messages.class.getFields();
        for (Field field : fields) {
            if (rs.containsKey(field.getName())) {
                try {
                    // A null target works here because the fields are static. getObject returns
                    // Object, so a value that is not a String raises IllegalArgumentException,
                    // which is only printed.
                    field.set(null, rs.getObject(field.getName()));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private Messages() {
    }

    // accesseur
    public static String getString(String key) {
        try {
            ResourceBundle resource = ResourceBundle.getBundle(BUNDLE_NAME);
            return resource.getString(key);
        } catch (MissingResourceException e) {
            // An unknown key comes back wrapped in exclamation marks, for example !foo! for foo,
            // instead of throwing.
            return '!' + key + '!';
        }
    }

}
