package fr.lorlerex.seadatanet.odv.output;

/**
 * Checked exception for refused or failed writing of an ODV output file.
 */
public class OdvWriterException extends Exception {

	private static final long serialVersionUID = 1L;

	public OdvWriterException(String message) {
		super(message);
	}
}
