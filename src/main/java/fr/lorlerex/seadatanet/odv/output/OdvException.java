package fr.lorlerex.seadatanet.odv.output;

/**
 * Checked exception of the SeaDataNet ODV reading, validation and writing.
 */
public class OdvException extends Exception {

	private static final long serialVersionUID = 1L;

	public OdvException(String message) {
		super(message);
	}

	public OdvException(Throwable cause) {
		super(cause);
	}

	public OdvException(String message, Throwable cause) {
		super(message, cause);
	}
}
