package fr.lorlerex.medatlas.input;

import fr.lorlerex.medatlas.parameters.MedatlasParameter;

/**
 * The optional SDN attributes of a parameter read from its SDN_parameter_mapping line.
 */
public class SdnOptions {

	/**
	 * @return the L22 instrument code, "" if none
	 */
	public String getInstrument(MedatlasParameter param) {
		return param.getInstrument_L22_code();
	}

	/**
	 * @return the L33 fall rate code, "" if none
	 */
	public String getFallRate(MedatlasParameter param) {
		return param.getFall_rate_L33_code();
	}
}
