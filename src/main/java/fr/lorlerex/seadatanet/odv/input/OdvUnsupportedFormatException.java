package fr.lorlerex.seadatanet.odv.input;

/**
 * Exception raised when the format of input file is not supported
 */
public class OdvUnsupportedFormatException extends Exception {

	/**
	 * OdvReader's constructor rethrows this exception as an OdvException.
	 */
	public OdvUnsupportedFormatException(String message) {
		super(message);
	}

	public OdvUnsupportedFormatException(Throwable cause) {
		super(cause);
	}

	public OdvUnsupportedFormatException(String message, Throwable cause) {
		super(message, cause);
	}

}
