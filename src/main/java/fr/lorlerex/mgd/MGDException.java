/*
 * Checked exception thrown by the MGD77 conversion code; each constructor passes its arguments
 * unchanged to the matching Exception constructor.
 */
package fr.lorlerex.mgd;

public class MGDException extends Exception {

	public MGDException() {
		super();
	}

	public MGDException(String message) {
		super(message);
	}

	public MGDException(Throwable cause) {
		super(cause);
	}

	public MGDException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With writableStackTrace false no stack trace is recorded, and with enableSuppression false
	 * any suppressed exceptions are ignored.
	 */
	public MGDException(String message, Throwable cause, boolean enableSuppression,
	                    boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
