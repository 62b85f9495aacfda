package fr.lorlerex.medatlas.validator.metadata;

import fr.lorlerex.medatlas.config.Properties;
import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.model.ParseElement;
import fr.lorlerex.medatlas.resources.Intern;
import fr.lorlerex.sismer_tools.DateTools;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks shared by the header validators. In strict mode the first error throws; otherwise errors
 * are logged and remembered (hasError).
 */
public abstract class AbstractMetadataValidator {

	private static final Logger logger = LogManager.getLogger(AbstractMetadataValidator.class);

	protected boolean strict;

	protected Properties prop = Properties.getInstance();

	private boolean error = false;

	/**
	 * @throws MedatlasReaderException in strict mode; otherwise the error is logged and recorded
	 */
	public void manageError(String msg) throws MedatlasReaderException {
		if (strict) {
			logger.error(msg);
			throw new MedatlasReaderException(msg);
		}
		logger.error(msg);
		error = true;
	}

	/**
	 * @return true when an error was recorded in non-strict mode
	 */
	public boolean hasError() {
		return error;
	}

	public boolean startWithFirstMedElem(String line) {
		return line.startsWith(Intern.file_first_med);
	}

	/**
	 * @return true when the line is long enough to hold the field
	 */
	public boolean checkLength(ParseElement element, String line) {
		return line.length() >= (element.getEnd() < 0 ? element.getStart() : element.getEnd());
	}

	/**
	 * @param javaPattern e.g. "ddMMyyyy"
	 */
	public boolean checkDate(String javaPattern, String value) {
		try {
			DateTools.getUTCDateStringAsLong(value, javaPattern);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param javaPattern e.g. "HHmm"
	 */
	public boolean checkTime(String javaPattern, String value) {
		try {
			DateTools.getUTCDateStringAsLong("01011970" + value, "ddMMyyyy" + javaPattern);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean containsKeyword(ParseElement element, String line) {
		return line.contains(element.getKeyWord());
	}

	/**
	 * @return the element whose keyword the line holds, the first one first; null if none
	 */
	public ParseElement containsKeyword(ParseElement element, ParseElement tolerated, String line) {
		if (containsKeyword(element, line)) {
			return element;
		}
		if (containsKeyword(tolerated, line)) {
			return tolerated;
		}
		return null;
	}
}
