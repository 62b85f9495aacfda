package fr.lorlerex.seadatanet.odv.input;

import java.util.HashMap;

/**
 * This singleton is meant to store messages raised during the parsing of the input format in an intermediate object called "Model", 
 * independent from the targeted formats
 * 
 */
public class ParserWarningsHandler {

	/**
	 * Created lazily. reset() drops the instance so the next getInstance() starts with an empty
	 * warning map.
	 */
	private static ParserWarningsHandler handler;
	
	/**
	 * This enumeration is to define different types of warning (each identified by a code) that 
	 * can occur during the check of an input file
	 * 
	 *
	 */
	public enum WARNCODE {
		METADATA_DATE_FORMAT,
		DATA_DATE_FORMAT
	};
	
	private HashMap<WARNCODE, String> warnings = new HashMap<WARNCODE, String>();
	
	/**
	 * Gets the singleton
	 * 
	 * @return the parser warnings handler
	 */
	public static ParserWarningsHandler getInstance() {
		if (handler == null) {
			handler = new ParserWarningsHandler();
		}
		
		return handler;
	}
	
	private ParserWarningsHandler() {
		// nothing done here
	}
	
	/**
	 * Only the first warning per code is kept; later warnings with the same code are ignored.
	 */
	public void addWarning(WARNCODE code, String warning) {
		if (!warnings.containsKey(code)) {
			warnings.put(code, warning);
		}
	}
	
	public void reset() {
		handler = null;
	}
	
	/**
	 * Gets the warnings returned by the parser
	 * 
	 * @return the warnings
	 */
	public HashMap<WARNCODE, String> getWarnings() {
		// Returns the live map, not a copy.
		return warnings;
	}
}
