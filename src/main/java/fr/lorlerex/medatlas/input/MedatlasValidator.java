package fr.lorlerex.medatlas.input;

/**
 * Kinds of Medatlas file.
 */
public class MedatlasValidator {

	/**
	 * PROFILE: no time-series block; TIMESERIES: time-series block; TRAJECTORY: time-series block
	 * and LATX/LONX columns. toString() gives the feature type written in the outputs.
	 */
	public enum InputType {
		PROFILE, TIMESERIES, TRAJECTORY
	}

	private MedatlasValidator() {
	}
}
