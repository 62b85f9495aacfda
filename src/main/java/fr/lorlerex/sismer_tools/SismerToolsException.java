package fr.lorlerex.sismer_tools;

/**
 * Checked exception of the shared SeaDataNet tools (vocabularies, references, dates).
 */
public class SismerToolsException extends Exception {

	private static final long serialVersionUID = 1L;

	public SismerToolsException(String message) {
		super(message);
	}

	public SismerToolsException(String message, Throwable cause) {
		super(message, cause);
	}
}
