package fr.lorlerex.sismer_tools.csr;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Extends Default handler for SAX parsing
 *
 */
public class CSRListHandlerVersionNumber extends CSRListHandler {
	private static Logger logger = LogManager.getLogger(CSRListHandlerVersionNumber.class);
	// signal to SAX parsing that parsing has finished
	public static String END_PARSING = "END_PARSING";

	/**
	 * Reads only the version header. Once both values are set it aborts the parse with
	 * END_PARSING, which callers must treat as success.
	 */
	@Override
	public void characters(char[] data, int start, int length) throws SAXException {

		String str = new String(data, start, length);

		if (version_date_coming) {
			if (node.equals("gco:Date")) {
				logger.debug("version date " + str);
				versionDate = str;
				version_date_coming = false;
			}
		}
		if (version_number_coming) {
			if (node.equals("gco:CharacterString")) {
				logger.debug("version number " + str);
				versionNumber = str;
				version_number_coming = false;
			}
		}
		// version has been read we must stop the parsing
		if ((versionDate != null && versionNumber != null)) {
			throw new SAXException(END_PARSING);
		}

	}

}
