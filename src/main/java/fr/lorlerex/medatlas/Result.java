package fr.lorlerex.medatlas;

/**
 * Outcome of a conversion: whether any station failed to convert.
 */
public class Result {

	private boolean errorConversion = false;

	public boolean isErrorConversion() {
		return errorConversion;
	}

	public void setErrorConversion(boolean errorConversion) {
		this.errorConversion = errorConversion;
	}
}
