package fr.lorlerex.seadatanet.odv.resources;

/**
 * Version of the ODV library
 */
public final class Version {

	private static final String VERSION = "1.0.0";

	private Version() {
	}

	/**
	 * @return the library version string
	 */
	public static String getVersion() {
		return VERSION;
	}
}
