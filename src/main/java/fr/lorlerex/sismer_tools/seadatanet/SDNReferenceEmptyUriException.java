package fr.lorlerex.sismer_tools.seadatanet;

/**
 * Exception launched during parsing of SDN references.
 * One reference is empty.
 */
public class SDNReferenceEmptyUriException extends Exception {
	/**
	 * The no-argument form is the one thrown for a blank reference href, so it carries no message.
	 */
	public SDNReferenceEmptyUriException() {
		super();
	}
	
	public SDNReferenceEmptyUriException(String message) {
        super(message);
    }

    public SDNReferenceEmptyUriException(Throwable cause) {
        super(cause);
    }

    public SDNReferenceEmptyUriException(String message, Throwable cause) {
        super(message, cause);
    }
}
