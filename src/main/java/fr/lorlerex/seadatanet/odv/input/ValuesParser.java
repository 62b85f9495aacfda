package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.Parameter.ParameterType;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.seadatanet.odv.utils.Utils;
import fr.lorlerex.seadatanet.odv.utils.Utils.ValueType;
import fr.lorlerex.medatlas.exceptions.ConverterException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is to deal with value lines in the ODV format
 *
 */
public class ValuesParser {

	private static final Logger logger = LogManager.getLogger(ValuesParser.class);

	/**
	 * control flag not defined
	 */
	public static final byte NO_CONTROL_FLAG	= 0x30;

	/**
	 * default value and qc flag when the value is missing.
	 */
	public static final byte MISSING_VALUE = 0x39;
	
	/**
	 * Check if a line contains all mandatory data
	 * 
	 * @param readedLine
	 * 
	 * @throws OdvException
	 */
	public Map<String,Value> parseValues(String readedLine, Map<Integer, Parameter> mapParameter, boolean withMetadata) throws OdvException {

		Map<String,Value> mapValues = new HashMap<String,Value>();		
		
		// A null line means the reader reached the end before any data.
		if (readedLine == null) {
			throw new OdvException("The file can not be checked: no data found.");
		}

		// get values - 1 char
		String[] splitedLine = readedLine.split("\t");

		// Expected columns = metadata columns + 2 per parameter (value and QC), e.g. 10 + 2×3 =
		// 16. String.split drops trailing empty fields, so a line ending in empty columns counts
		// short.
		try {

			// check that there are at least the minimal metadatas
			// NB_COL = nb METADATA + 2 * nb parameters (DATA + QC)
			int nbValuesExpected = ODVFile.COLUMNS_HEADER.size() + mapParameter.size() * 2;

			// ODV-specific behaviour : empty values in last column(s)
			// However, if compulsory values are empty, it raises an error (should be the case anyway)
			// hack: here, if splitedLine.size() > nbValuesExpected
			// then one truncates splitedLine to fit nbValuesExpected size.
			// To summarize this behaviour is observed on reading ODV-formatted files
			// Note that writing is done strictly
			String[] splitedLineTruncated = null;
			// Extra columns beyond the expected count are ignored, e.g. 18 fields with 16 expected
			// keep the first 16.
			if (splitedLine.length > nbValuesExpected) {
				splitedLineTruncated = new String[ nbValuesExpected ];
				for (int i = 0; i < nbValuesExpected; i++) {
					splitedLineTruncated[ i ] = splitedLine[ i ];
				}
			}
			else {
				splitedLineTruncated = splitedLine;
			}

			if (splitedLineTruncated.length != nbValuesExpected) {
				// Only reached when the line is short, so the logged count is the untruncated one.
				logger.error("expected " + nbValuesExpected + " columns, found " + splitedLine.length + " columns in line");
				throw new OdvException(MessagesODV.ERROR_BAD_VALUES_NUMBER);
			}

			// Metadata is parsed first; putAll lets a data value with the same key as a metadata
			// column replace it.
			mapValues = parseMatadataValues(splitedLineTruncated, withMetadata);

			// put found values in dataMap
			mapValues.putAll(parseDataValues(splitedLineTruncated, mapParameter));

		} catch(Exception e) {
			// Every failure, ConverterException included, surfaces as OdvException carrying only
			// the message.
			throw new OdvException(e.getMessage());
		}

		return mapValues;
	}
	
	/**
	 * Read data values from the split line
	 * 
	 * @param splitedLine
	 * @param mapParameter
	 * @return
	 */
	private Map<String,Value> parseDataValues(String[] splitedLine, Map<Integer, Parameter> mapParameter) throws ConverterException {

		Map<String,Value> mapValues = new HashMap<String,Value>();

		// Parameter i has its value at COLUMNS_HEADER.size() + 2i and its flag right after.
		// mapParameter keys must run from 0 to size-1.
		int valuePosition = ODVFile.COLUMNS_HEADER.size();

		for (int i = 0; i < mapParameter.size(); i ++) {

			// qc flag
			Byte qcFlag;
			try {
				// The flag is the first byte of the trimmed flag text. An empty flag fails and is
				// reported one-based, e.g. valuePosition 10 gives column 12.
				qcFlag = splitedLine[valuePosition + 1].trim().getBytes()[0];
			} catch(Exception e) {
				throw new ConverterException("error reading QC flag, column " + (valuePosition + 1 + 1));
			}

			// create value
			Value value = createDataValue(splitedLine[valuePosition].trim(), qcFlag, mapParameter.get(i));
			mapValues.put(mapParameter.get(i).getUniqueName(), value);

			valuePosition += 2;
		}

		return mapValues;
	}

	/**
	 * Read metadata values from the split line
	 * 
	 * @param splitedLine
	 * @param readFlag
	 * @return
	 * @throws ConverterException
	 */
	protected Map<String,Value> parseMatadataValues(String[] splitedLine, boolean readFlag) throws ConverterException {

		Map<String,Value> mapValues = new HashMap<String,Value>();

		int valuePosition = 0;

		// in profile, metadata are kept at one time for each line
		for (OdvColumn aColumn : ODVFile.COLUMNS_HEADER) {
			try {
				mapValues.put(aColumn.getName(), createMetadataValue(splitedLine[valuePosition].trim(), aColumn));
				valuePosition++;
			} catch(Exception e) {
				throw new ConverterException("Error reading metadata, column " + aColumn.getName() + " :" + e.getMessage());
			}
		}
		return mapValues;
	}

	/**
	 * Create the data value
	 * 
	 * @param stringValue
	 * @param qcFlag
	 * @param param
	 * @return
	 * @throws ConverterException 
	 */
	private Value createDataValue(String stringValue, Byte qcFlag, Parameter param) throws ConverterException {
		
		String codeP01 = param.getCodeP01();
		// These two codes are forced to NUMERIC whatever the content. Julian days become LONG in
		// time series and stay DATE_JUL in profiles.
		if (codeP01.equals("DTUT8601")) {
			// case of ISO time
			param.setParameterType(ParameterType.NUMERIC);
			return createValue(stringValue, ValueType.DATE_ISO, qcFlag, param);
		} else if (codeP01.equals("CJDY1101")) {
			// case of Julian days
			param.setParameterType(ParameterType.NUMERIC);
			if (this instanceof TimeSeriesValuesParser) {
				return createValue(stringValue, ValueType.DATE_JUL, ValueType.LONG, qcFlag, param);
			} else {
				return createValue(stringValue, ValueType.DATE_JUL, ValueType.DATE_JUL, qcFlag, param);
			}
		} else if ( param.getParameterType() == ParameterType.NUMERIC || param.getParameterType() == null) {
		// numeric
			try {
				Double.valueOf(stringValue);
				if (param.getParameterType() == null) param.setParameterType(ParameterType.NUMERIC);
				return createValue(stringValue, ValueType.DOUBLE, qcFlag, param);
			} catch (Exception e) {
				try {
					// try with a comma as decimal separator
					Double.valueOf(stringValue.replace(",", "."));
					if (param.getParameterType() == null) param.setParameterType(ParameterType.NUMERIC);
					// The comma form only passes the numeric test; the unmodified string is what
					// gets converted.
					return createValue(stringValue, ValueType.DOUBLE, qcFlag, param);
				} catch (Exception e1) {
					// An empty value leaves the parameter type unchanged.
					if (stringValue.isEmpty() ) {
						// empty
						return createValue("", ValueType.DOUBLE, qcFlag, param);
					} else {
						// raise warning in case of parameter is numeric and character values were found
						if (param.getParameterType() == ParameterType.NUMERIC) {
							logger.warn("parameter " + codeP01 + " contains numeric and textual values. Netcdf variable is set to \"char\" type");
						}
						// text then 
						param.setParameterType(ParameterType.TEXT);
						return createValue(stringValue, ValueType.STRING, qcFlag, param);
					}
				}
			}
		} else if (param.getParameterType() == ParameterType.TEXT) {
			return createValue(stringValue, ValueType.STRING, qcFlag, param);
		} else {
			throw new ConverterException("parameter type unknown");
		}
	}

	/**
	 * Create the metadata value
	 * 
	 * @param stringValue
	 * @param aColumn
	 * @return
	 * @throws ConverterException
	 */
	protected Value createMetadataValue(String stringValue, OdvColumn aColumn) throws ConverterException {
		
		try {
			// An empty cell gets the missing flag, so it becomes a null value.
			if (stringValue.trim().isEmpty()) {
				return createValue(stringValue, aColumn.getType(), Byte.valueOf(MISSING_VALUE), null);
			} else {

				// A maximum size of 0 means no length limit.
				if (stringValue.trim().length() > aColumn.getMaxSize() && aColumn.getMaxSize() != 0) {
					throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_WRONG_SIZE_METADATA, 
							aColumn.getMaxSize(), aColumn.getName()));
				}

				Value metadataValue;

				// Only the date column passes the column on for conversion.
				if (aColumn.getName().equals("YYYY-MM-DDThh:mm:ss.sss")) {
					// date
					metadataValue = createValue(aColumn, stringValue, aColumn.getType(), NO_CONTROL_FLAG, null);
				} else {
					metadataValue = createValue(stringValue, aColumn.getType(), Byte.valueOf(NO_CONTROL_FLAG), null);
				}
				
				// A value equal to the column default is stored as missing.
				if (!metadataValue.getValue().equals(aColumn.getDefaultValue())) {
					return metadataValue;
				} else {
					return new Value(null, Byte.valueOf(MISSING_VALUE));
				}
			}
		} catch (Exception e) {
			logger.error("error while parsing value " + stringValue + " : " + e.getMessage());
			throw new ConverterException("error while parsing value " + stringValue + " : " + e.getMessage());
		}
	}


	/**
	 * Create value
	 * 
	 * @param aColumn
	 * @param stringValue
	 * @param typeIN
	 * @param qcFlag
	 * @param param
	 * @return
	 * @throws ConverterException
	 */
	private Value createValue(OdvColumn aColumn, String stringValue, ValueType typeIN, byte qcFlag, Parameter param) throws ConverterException {
		return createValue(aColumn, stringValue, typeIN, typeIN, qcFlag, param);
	}

	/**
	 * Create value
	 * 
	 * @param aColumn
	 * @param stringValue
	 * @param typeIN
	 * @param typeOUT
	 * @param qcFlag
	 * @param param
	 * @return
	 * @throws ConverterException
	 */
	private Value createValue(OdvColumn aColumn, String stringValue, ValueType typeIN, ValueType typeOUT, byte qcFlag, Parameter param) throws ConverterException {

		try {
			// Value and flag must agree: a non-missing flag needs a non-empty value, and the
			// missing flag needs an empty one. Anything else is rejected.
			if (qcFlag != MISSING_VALUE) {
				if (stringValue.isEmpty()) {
					String message = "Value/flag inconsistency: value is default (empty), but flag value is not set to the missing-value (9)";
					logger.error(message);
					throw new Exception(message);
				}
				return new Value(Utils.stringToObject(stringValue, typeIN, typeOUT, aColumn, param), Byte.valueOf(qcFlag));
			} else {
				if (!stringValue.isEmpty()) {
					String message = "Value/flag inconsistency: flag indicated a missing-value, but value is not the default value";
					logger.error(message);
					throw new Exception(message);
				} else {
					return new Value(null, Byte.valueOf(MISSING_VALUE));
				}
			}
		} catch(Exception e) {
			// Data values are logged with their parameter and metadata values with their column.
			if (aColumn == null && param != null) {
				logger.error("error while parsing value " + stringValue + ", parameter " + param.getCodeLocal());
			} else if (aColumn != null) {
				logger.error("error while parsing value " + stringValue + ", column " + aColumn.getName());
			} else {
				logger.error("error while parsing value " + stringValue);
			}
			throw new ConverterException(e.getMessage());
		}
	}

	/**
	 * Create value
	 * 
	 * @param stringValue
	 * @param typeIN
	 * @param typeOUT
	 * @param qcFlag
	 * @param param
	 * @return
	 * @throws ConverterException
	 */
	private Value createValue(String stringValue, ValueType typeIN, ValueType typeOUT, Byte qcFlag, Parameter param) throws ConverterException {
		return createValue(null, stringValue, typeIN, typeOUT, qcFlag.byteValue(), param);
	}
	
	/**
	 * Create value
	 * 
	 * @param stringValue
	 * @param typeIN
	 * @param qcFlag
	 * @param param
	 * @return
	 * @throws ConverterException
	 */
	private Value createValue(String stringValue, ValueType typeIN, Byte qcFlag, Parameter param) throws ConverterException {
		return createValue(null, stringValue, typeIN, typeIN, qcFlag.byteValue(), param);
	}

}
