/*
 * Checked exception thrown by the CF point reader when file handling fails, holding a message, a
 * cause, or both.
 */
package fr.lorlerex.seadatanet.cfpoint.exceptions;

public class CFPointException extends Exception {
	private static final long serialVersionUID = 1L;

	public CFPointException(String message) {
		super(message);
	}

	/**
	 * Throwable sets the message to the cause's toString, or null when the cause is null.
	 */
	public CFPointException(Throwable cause) {
		super(cause);
	}

	public CFPointException(String message, Throwable cause) {
		super(message, cause);
	}

}
