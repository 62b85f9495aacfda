package fr.lorlerex.seadatanet.edmo.model;

/**
 * One EDMO organisation.
 */
public class Organisation {

	private final String countryC32;

	public Organisation(String countryC32) {
		this.countryC32 = countryC32;
	}

	/**
	 * The country as a C32 code (ISO 3166 alpha-2, such as "FR"), written as the country of
	 * SDN_CRUISE.
	 */
	public String getCountryC32() {
		return countryC32;
	}
}
