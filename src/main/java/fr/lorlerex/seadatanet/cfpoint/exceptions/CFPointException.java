package fr.lorlerex.seadatanet.cfpoint.exceptions;

/**
 * Checked exception that wraps the reader's I/O and range failures.
 */
public class CFPointException extends Exception {
	private static final long serialVersionUID = 1L;

	public CFPointException(String arg0) {
		super(arg0);
	}

	public CFPointException(Throwable arg0) {
		super(arg0);
	}

	public CFPointException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
