package fr.lorlerex.sismer_tools.resources;

/**
 * Define all constants used in converters to BODC datasets
 */
public interface BODCConstants {
	/**
	 * This label is used verbatim, so its case, spacing and hyphen must stay as written.
	 */
	String GLIDER_ELEMENT_GROUP_NAME = "sub-surface gliders"; 
}
