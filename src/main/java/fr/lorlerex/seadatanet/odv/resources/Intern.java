package fr.lorlerex.seadatanet.odv.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Intern {

	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.odvsdn2cfpoint.resources.intern"; //$NON-NLS-1$

	/** Bundle to manage the translations with {@link ResourceBundle#getBundle(java.lang.String)} */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	public static final String VERSION = Version.getVersion();  

	/**
	 * Each constant below calls getString, so it must stay after RESOURCE_BUNDLE. Static fields
	 * initialize in textual order, and an earlier call would find the bundle still null.
	 */
	public static final String ODV2SDNCFPOINTLIB = getString("odvSDN2CFPointLib");
	
	public static final String TIMESERIES = getString("timeseries");
	public static final String PROFILE = getString("profile");
	public static final String TRAJECTORY = getString("trajectory");
	
	// Resources location, may be overridden at runtime
	private static String resourcesPath = getString("resources_path");

	public static String getResourcesPath() {
		return resourcesPath;
	}

	/**
	 * Replaces the path for every later caller. The starting value comes from the bundle.
	 */
	public static void setResourcesPath(String resourcesPath) {
		Intern.resourcesPath = resourcesPath;
	}

	private Intern() {
	}
	
	/**
	 * Return the translation value Form the key
	 * @param key The translation key
	 * @return <i>!key!</i> if there is no translation
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
