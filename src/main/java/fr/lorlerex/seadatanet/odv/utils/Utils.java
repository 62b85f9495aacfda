package fr.lorlerex.seadatanet.odv.utils;

import fr.lorlerex.seadatanet.odv.input.OdvColumn;
import fr.lorlerex.seadatanet.odv.input.ParserWarningsHandler;
import fr.lorlerex.seadatanet.odv.input.ValuesParser;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.medatlas.exceptions.ConverterException;
import fr.lorlerex.sismer_tools.DateTools;

import java.io.File;
import java.text.MessageFormat;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Utils methods
 *
 */
public class Utils {

	private static final Logger logger = LogManager.getLogger(Utils.class);

	/**
	 * LONG has no branch in stringToObject, so as an input type it reaches the default error.
	 */
	public enum ValueType {
		FLOAT,
		DOUBLE,
		INTEGER,
		STRING,
		DATE_ISO,
		DATE_JUL,
		LONG
	}

	/**
	 * Convert a String value to the desired ValueType
	 *
	 * @param value abstract data value
	 * @param typeIN type of the input datum
	 * @param typeOUT type of the output datum
	 */
	public static Object stringToObject(String value, ValueType typeIN, Utils.ValueType typeOUT, OdvColumn aColumn, Parameter param) throws ConverterException, OdvException {
		switch (typeIN) {
		case FLOAT:
			return Float.valueOf(value);
		case DOUBLE:
			// A decimal comma is accepted here and for Julian dates: "12,5" parses as 12.5.
			return Double.valueOf(value.replace(Global.COMMA, Global.PT));
		case INTEGER:
			return Integer.valueOf(value);
		case STRING:
			return value;
		case DATE_ISO:
			return getDate(value, aColumn, param);
		case DATE_JUL:
			// A Julian day stays a Double only when the output is Julian too. Any other output
			// gets it converted by DateTools to a UTC long.
			if (typeOUT == Utils.ValueType.DATE_JUL) {
				return Double.valueOf(value.replace(Global.COMMA, Global.PT));
			} else {
				return DateTools.julianChronologicalToLongUTC(Double.valueOf(value.replace(Global.COMMA, Global.PT)));
			}
		default:
			throw new ConverterException(MessageFormat.format(MessagesODV.NOT_IMPLEMENTED_FORMAT, typeIN.toString()));
		}
	}

	/**
	 * parse string date to long
	 *
	 * @param value
	 * @param aColumn
	 * @return
	 */
	private static Object getDate(String value, OdvColumn aColumn, Parameter param) throws OdvException {
		String validPattern = null;
		String datePattern = null;
		String errorLocation = Global.EMPTY;
		// This literal column name marks the metadata date column, whose pattern comes from the
		// column. Every other date takes its pattern from the parameter's local unit label.
		if (aColumn != null && aColumn.getName().equals("YYYY-MM-DDThh:mm:ss.sss")) {
			datePattern = aColumn.getPattern();
			errorLocation = "Metadata column: date (" + datePattern + ")";
		} else {
			try {
				datePattern = param.getUnitLocalLabel();
				errorLocation = "Data column: " + param.getCodeLocal();
			} catch (Exception e) {
				// no parameter available: pattern stays null and is rejected below
			}
		}

		// Every failure below, including the pattern error thrown inside, is rethrown as
		// OdvException with errorLocation in its message.
		try {
			validPattern = DateTools.getValidIsoPattern(datePattern);
			//if the pattern is not valid, but it is one of the tolerated cases
			//issue a warning, fix the pattern and continue execution
			if (validPattern == null) {
				DateTools.EnumToleratedDateTimeIsoPattern pattern = DateTools.getToleratedIsoPattern(datePattern);
				if (pattern != null) {
					logger.warn("Date pattern '" + pattern.getPattern() + "' is tolerated but not valid. It will be replaced by '" + pattern.getFixedPattern() + "' during conversion.");
					validPattern = pattern.getFixedPattern();
				} else {
					logger.error("Error on column header: 4th column name shall be a valid date time pattern");
				}
			}
			if (validPattern == null) {
				logger.debug(errorLocation + " : Incorrect ISO Date pattern: " + datePattern);
				throw new OdvException(errorLocation + " : Incorrect ISO Date pattern: " + datePattern);
			}
			// Writing the checked pattern back means later values of the same data column pass
			// validation directly, without repeating the tolerated-pattern warning and fix.
			if (param != null) {
				param.setUnitLocalLabel(validPattern);
			}
			try {
				return DateTools.getUTCDateStringAsLong(value, DateTools.isoToJavaTime(validPattern));
			} catch (DateTimeParseException e) {
				if (aColumn != null && aColumn.getName().equals("YYYY-MM-DDThh:mm:ss.sss")) {
					ParserWarningsHandler.getInstance().addWarning(ParserWarningsHandler.WARNCODE.METADATA_DATE_FORMAT, errorLocation + ": Date " + value + " cannot be parsed using pattern "
							+ validPattern + ". Date precision may be lower than ISO pattern precision.");
				} else {
					ParserWarningsHandler.getInstance().addWarning(ParserWarningsHandler.WARNCODE.DATA_DATE_FORMAT, errorLocation + ": Date " + value + " cannot be parsed using pattern "
							+ validPattern + ". Date precision may be lower than ISO pattern precision.");
				}
				//The pattern can not be parsed because the precision in the date is lower than the precision  
				//defined by the pattern. Date is parsed as a generic ISO date in UTC and returned as long.
				return new DateTime(value, DateTimeZone.UTC).getMillis();
			}
		} catch (Exception e) {
			// Also reached when the generic fallback parse fails, so a date matching neither form
			// ends as OdvException.
			logger.debug(errorLocation + " : Incorrect Date :" + e.getMessage());
			throw new OdvException(errorLocation + " : Incorrect Date :" + e.getMessage());
		}

	}

	public static Value valueLongDateToValueJulianDate(Value valueDate) {
		if (valueDate.getQualityValue().byteValue() != ValuesParser.MISSING_VALUE) {
			// The value must hold a Long of UTC milliseconds, otherwise the cast throws.
			return new Value(Double.valueOf(DateTools.longUTCToJulianChronological(((Long) valueDate.getValue()).longValue())), valueDate.getQualityValue());
		} else {
			// Missing values come back as the same instance, still unconverted.
			return valueDate;
		}
	}

	/**
	 * Create the directory given in parameter. If the directory already exist, this method returns false otherwise it creates the directory and return true.
	 *
	 * @param directoryPath
	 * @return <ul><li>true: A new Directory has been created</li>
	 * <li>false: A Directory already exist with this name</li></ul>
	 * @throws ConverterException
	 */
	public static boolean createOutputDirectory(String directoryPath) throws ConverterException {
		boolean result;
		try {
			File aDir = new File(directoryPath);
			// Only existence is checked, so an existing regular file also returns false.
			if (aDir.exists()) {
				return false;
			} else {
				//Création destination dir
				result = aDir.mkdirs();
				// mkdirs may have created some parent directories before returning false; those
				// are left in place.
				if (!result) {
					throw new ConverterException(MessagesODV.ERROR_OUTPUTPATH_NOTCREATE);
				} else {
					return true;
				}
			}
		} catch (SecurityException e) {
			// Thrown by exists or mkdirs when a security manager denies access.
			throw new ConverterException(MessagesODV.ERROR_OUTPUTPATH_NOTCREATE, e);
		}
	}

}
