/*
 * Checked exception that can carry a message, an underlying cause, both, or neither, by passing
 * them to Exception's matching constructor.
 */
package fr.lorlerex.sismer_tools.seadatanet;

public class SDNXLinkBODCException extends Exception {

    public SDNXLinkBODCException() {
        super();
    }

    public SDNXLinkBODCException(String message) {
        super(message);
    }

    /**
     * Exception sets the message to cause.toString() when the cause is non-null.
     */
    public SDNXLinkBODCException(Throwable cause) {
        super(cause);
    }

    public SDNXLinkBODCException(String message, Throwable cause) {
        super(message, cause);
    }
}
