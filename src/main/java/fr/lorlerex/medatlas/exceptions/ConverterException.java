/*
 * Checked exception for converter errors, with constructors for each combination of message and
 * cause; ConverterFatalException does not extend it.
 */
package fr.lorlerex.medatlas.exceptions;

public class ConverterException extends Exception {
	private static final long serialVersionUID = 6614585454871924407L;
    public ConverterException() {}
    public ConverterException(String message) {
        super(message);
    }
    public ConverterException(Throwable cause) {
        super(cause);
    }
    public ConverterException(String message, Throwable cause) {
        super(message, cause);
    }

}
