/*
 * Checked exception for writing failures, built from a message, a cause or both, with no
 * no-argument constructor.
 */
package fr.lorlerex.medatlas.exceptions;

public class MedatlasWriterException extends Exception {

	public MedatlasWriterException(String message) {
	    super(message);
	}
	public MedatlasWriterException(Throwable cause) {
	    super(cause);
	}
	public MedatlasWriterException(String message, Throwable cause) {
	    super(message, cause);
	}

}
