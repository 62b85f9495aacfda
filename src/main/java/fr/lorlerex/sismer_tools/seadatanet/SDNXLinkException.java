package fr.lorlerex.sismer_tools.seadatanet;

/**
 * Checked exception raised when an SDN XLink reference is malformed or invalid.
 */
public class SDNXLinkException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDNXLinkException(String message) {
		super(message);
	}
}
