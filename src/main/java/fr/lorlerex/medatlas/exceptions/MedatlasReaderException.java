/*
 * Checked exception for reading failures; with no no-argument constructor, each instance gets a
 * message, a cause or both.
 */
package fr.lorlerex.medatlas.exceptions;

public class MedatlasReaderException extends Exception {

	public MedatlasReaderException(String message) {
	    super(message);
	}
	public MedatlasReaderException(Throwable cause) {
	    super(cause);
	}
	public MedatlasReaderException(String message, Throwable cause) {
	    super(message, cause);
	}

}
