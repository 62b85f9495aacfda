package fr.lorlerex.seadatanet.cfpoint;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the CF point converters, read once from the bundle
 * fr/lorlerex/seadatanet/cfpoint/messages.properties. A missing key gives "!key!".
 */
public final class MessagesCFPoint {

	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.cfpoint.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/** MessageFormat: {0} the variable, {1} its sdn_uom_urn. */
	public static final String EGO_ERROR_WRONG_P06_SYNTAX = getString("EGO_ERROR_WRONG_P06_SYNTAX");
	/** MessageFormat: {0} the vocabulary, {1} the deprecated term, {2} its replacement, {3} the variable. */
	public static final String bodcReplacement = getString("bodcReplacement");

	private MessagesCFPoint() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
