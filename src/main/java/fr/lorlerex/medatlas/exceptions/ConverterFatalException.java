/*
 * Checked exception with the same four constructors as ConverterException but not a subclass of
 * it, so catching one never catches the other.
 */
package fr.lorlerex.medatlas.exceptions;

public class ConverterFatalException extends Exception {
	private static final long serialVersionUID = 6614585454871924407L;
    public ConverterFatalException() {}
    public ConverterFatalException(String message) {
        super(message);
    }
    public ConverterFatalException(Throwable cause) {
        super(cause);
    }
    public ConverterFatalException(String message, Throwable cause) {
        super(message, cause);
    }

}
