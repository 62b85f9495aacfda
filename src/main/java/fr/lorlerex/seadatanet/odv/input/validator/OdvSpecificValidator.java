package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.OdvUnsupportedFormatException;
import fr.lorlerex.seadatanet.odv.input.ProfileValuesParser;
import fr.lorlerex.seadatanet.odv.input.TimeSeriesValuesParser;
import fr.lorlerex.seadatanet.odv.input.ValuesParser;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Validation of the data lines of an ODV file, shared by the variants: checks the parameters the
 * variant expects, reads every data line, groups the lines into stations and cruises and detects
 * the feature type through the hooks of the variant.
 */
public abstract class OdvSpecificValidator implements ODVSpecificValidatorInterface {

	private static final Logger logger = LogManager.getLogger(OdvSpecificValidator.class);

	/**
	 * Whether a parameter of getExpectedParams must be present
	 */
	public enum PARAMETER_REQUIREMENT {
		MAND, OPT
	}

	protected SdnModel mySdnModel;
	protected ODVFile inputFile;
	protected Format format;
	protected boolean isWithoutVerticalReference = false;
	protected boolean hasErrors = false;
	/** LOCAL_CDI_ID to EDMO code */
	protected HashMap<String, String> mapCDIsEdmos = new HashMap<String, String>();

	public OdvSpecificValidator(SdnModel mySdnModel, ODVFile inputFile, Format format) {
		this.mySdnModel = mySdnModel;
		this.inputFile = inputFile;
		this.format = format;
	}

	public OdvSpecificValidator(SdnModel mySdnModel, ODVFile inputFile, Format format, boolean isWithoutVerticalReference) {
		this(mySdnModel, inputFile, format);
		this.isWithoutVerticalReference = isWithoutVerticalReference;
	}

	/**
	 * Checks the parameters, then reads the data lines from startDataPosition to the end of the
	 * file: stations, cruises, feature type and the parameters holding values are set in the model.
	 * Errors are logged and flagged through hasErrors.
	 * 
	 * @param startDataPosition number of the first data line
	 * @throws OdvException if the file holds no data line
	 */
	public void validate(int startDataPosition) throws OdvException, VocabularyException, SismerToolsException, SDNXLinkException, OdvUnsupportedFormatException {
		checkParameters();

		Map<Integer, Parameter> parameters = mySdnModel.getParameters();
		ValuesParser parser = parameters.get(0).isDate() ? new TimeSeriesValuesParser() : new ProfileValuesParser();
		TreeMap<String, Cruise> cruises = new TreeMap<String, Cruise>();
		Station station = null;
		Map<String, Value> previousValues = null, stationFirstValues = null, previousStationFirstValues = null;
		InputType inputType = null, oneLineStationType = null;
		int nbLines = 0, emptyLine = 0;

		try {
			inputFile.setFileToPosition(startDataPosition);
		} catch (OdvException e) {
			throw new OdvException(MessagesODV.ERROR_NO_DATA_IN_FILE);
		}
		for (String line = inputFile.getCurrentLine(); line != null; line = inputFile.getNextLine()) {
			int lineNumber = inputFile.getIndiceLine();
			// empty lines are only allowed at the end of the file
			if (line.trim().isEmpty()) {
				emptyLine = emptyLine == 0 ? lineNumber : emptyLine;
				continue;
			}
			if (emptyLine != 0) {
				error(MessageFormat.format(MessagesODV.ERROR_PARSE_FILE, Integer.toString(emptyLine), "empty line"));
				emptyLine = 0;
			}
			nbLines++;
			Map<String, Value> values;
			try {
				values = parser.parseValues(line, parameters, true);
			} catch (OdvException e) {
				error(MessageFormat.format(MessagesODV.ERROR_PARSE_FILE, Integer.toString(lineNumber), e.getMessage()));
				if (station != null) {
					station.incRecord();
				}
				previousValues = null;
				continue;
			}
			String localCdiId = (String) values.get(ODVConstants.COLUMN_HEADER_LOCAL_CDI_ID).getValue();
			if (station == null || (localCdiId != null && !localCdiId.equals(station.getLocalCDIId()))) {
				// first line of a station: its metadata are mandatory (bottom depth apart)
				for (int i = 0; i < 8; i++) {
					String column = ODVFile.COLUMNS_HEADER.get(i).getName();
					if (values.get(column).getValue() == null) {
						error(MessageFormat.format(MessagesODV.ERROR_PARSE_FILE, Integer.toString(lineNumber), "column " + column + " can not be empty on the first line of a station"));
					}
				}
				if (localCdiId == null) {
					continue;
				}
				if (station != null && station.getNbRecord() == 1) {
					oneLineStationType = detect(true, null, stationFirstValues, values, oneLineStationType);
				}
				Integer edmo = (Integer) values.get(ODVConstants.COLUMN_HEADER_EDMO_CODE).getValue();
				station = new Station((String) values.get(ODVConstants.COLUMN_HEADER_STATION).getValue(), localCdiId, lineNumber, 0);
				station.setEdmoCode(edmo == null ? 0 : edmo);
				HashMap<String, Boolean> hasNonDefaultValues = new HashMap<String, Boolean>();
				for (Parameter param : parameters.values()) {
					hasNonDefaultValues.put(param.getUniqueName(), false);
				}
				station.setHasNonDefaultValues(hasNonDefaultValues);
				cruises.computeIfAbsent(String.valueOf(values.get(ODVConstants.COLUMN_HEADER_CRUISE).getValue()), k -> new Cruise()).addStation(station);
				mapCDIsEdmos.put(localCdiId, String.valueOf(edmo));
				previousStationFirstValues = stationFirstValues;
				stationFirstValues = values;
			} else if (previousValues != null) {
				inputType = detect(false, inputType, previousValues, values, inputType);
			}
			station.incRecord();
			for (Parameter param : parameters.values()) {
				Object value = values.get(param.getUniqueName()).getValue();
				if (value != null) {
					station.getHasNonDefaultValues().put(param.getUniqueName(), true);
					if (param.getParameterType() == Parameter.ParameterType.TEXT) {
						param.updateMaxString40Length(value.toString().length());
					}
				}
			}
			previousValues = values;
		}
		if (nbLines == 0) {
			throw new OdvException(MessagesODV.ERROR_NO_DATA_IN_FILE);
		}
		if (nbLines == 1) {
			try {
				inputType = getDetect1LineFileInputType();
			} catch (OdvException e) {
				error(e.getMessage());
			}
		} else if (station != null && station.getNbRecord() == 1 && previousStationFirstValues != null) {
			oneLineStationType = detect(true, null, previousStationFirstValues, stationFirstValues, oneLineStationType);
		}
		// a station of one line tells the type only when no other station does
		mySdnModel.setInputType(inputType != null ? inputType : oneLineStationType != null ? oneLineStationType : InputType.NA);
		mySdnModel.setCruises(cruises);

		// a numeric specific parameter must hold numbers only
		for (Parameter param : parameters.values()) {
			SpecificParameter specific = getSpecificParams().get(param.getCodeP01());
			if (specific != null && specific.getParameterType() == Parameter.ParameterType.NUMERIC && param.getParameterType() == Parameter.ParameterType.TEXT) {
				error(MessageFormat.format(MessagesODV.ERROR_PARSE_EXPECTED_PARAMETER, format.getName(), param.getCodeLocal() + " shall hold numeric values"));
			}
		}
	}

	/**
	 * Detects the feature type from two lines through the hooks: lines of one station, or the
	 * first lines of two stations when the first station has one line only. A type differing from
	 * the one detected before is an error.
	 * 
	 * @return the type detected, or the known one when the hook detects none or fails
	 */
	private InputType detect(boolean oneLineStation, InputType previousInputType, Map<String, Value> previousValues, Map<String, Value> currentValues,
			InputType knownType) {
		try {
			InputType type = oneLineStation ? getDetect1LineStationInputType(previousValues, currentValues)
					: getDetectInputType(previousInputType, previousValues, currentValues);
			if (type == null) {
				return knownType;
			}
			if (knownType != null && type != knownType) {
				error(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE2, Integer.toString(inputFile.getIndiceLine()), type, knownType));
				return knownType;
			}
			return type;
		} catch (OdvException e) {
			error(e.getMessage());
			return knownType;
		}
	}

	/**
	 * Checks that the mandatory parameters of the variant are present, and that its specific
	 * parameters have the expected local label and unit, come in the expected order, and are
	 * read as text when they are text.
	 */
	private void checkParameters() throws OdvException {
		for (Map.Entry<String[], PARAMETER_REQUIREMENT> expected : getExpectedParams().entrySet()) {
			if (expected.getValue() == PARAMETER_REQUIREMENT.MAND
					&& Arrays.stream(expected.getKey()).allMatch(p01 -> mySdnModel.getParametersUsingP01(p01) == null)) {
				error(MessageFormat.format(MessagesODV.ERROR_PARSE_EXPECTED_PARAMETER, format.getName(),
						"a column of " + String.join(" or ", expected.getKey()) + " is mandatory"));
			}
		}
		int lastPosition = -1;
		for (Parameter param : mySdnModel.getParameters().values()) {
			SpecificParameter specific = getSpecificParams().get(param.getCodeP01());
			if (specific == null) {
				continue;
			}
			if (!withoutUnit(specific.getCodeLocal()).equals(withoutUnit(param.getCodeLocal())) || !specific.getCodeP06().equals(param.getCodeP06())) {
				error(MessageFormat.format(MessagesODV.ERROR_PARSE_EXPECTED_PARAMETER, format.getName(), "the column of " + param.getCodeP01()
						+ " shall be named " + withoutUnit(specific.getCodeLocal()) + " with unit " + specific.getCodeP06()));
			}
			if (specific.getParameterType() == Parameter.ParameterType.TEXT) {
				param.setParameterType(Parameter.ParameterType.TEXT);
			}
			// optional parameters may stand anywhere
			if (!isOptional(param.getCodeP01())) {
				if (specific.getPosition() < lastPosition) {
					error(MessageFormat.format(MessagesODV.ERROR_PARSE_EXPECTED_PARAMETER, format.getName(), "the column " + param.getCodeLocal() + " is out of order"));
				}
				lastPosition = specific.getPosition();
			}
		}
	}

	private boolean isOptional(String codeP01) throws OdvException {
		for (Map.Entry<String[], PARAMETER_REQUIREMENT> expected : getExpectedParams().entrySet()) {
			if (expected.getValue() == PARAMETER_REQUIREMENT.OPT && Arrays.asList(expected.getKey()).contains(codeP01)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the label without its unit in brackets, e.g. "COREDIST" for "COREDIST [m]"
	 */
	private static String withoutUnit(String label) {
		return label.replaceAll("\\s*\\[.*\\]$", "");
	}

	private void error(String message) {
		logger.error(message);
		hasErrors = true;
	}

	public HashMap<String, String> getMapCDIsEdmos() {
		return mapCDIsEdmos;
	}

	public Format getFormat() {
		return format;
	}

	public boolean hasErrors() {
		return hasErrors;
	}

	/**
	 * @return the parameter the feature type is detected from, or null if the variant has none
	 */
	protected abstract Parameter getPrimaryParameter() throws OdvException;

	/**
	 * @return the specific parameters of the variant, by P01 code
	 */
	public abstract HashMap<String, SpecificParameter> getSpecificParams() throws OdvException;

	/**
	 * @return the expected parameters: each key is a group of P01 codes, any of which fulfils it
	 */
	public abstract HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams() throws OdvException;

	/**
	 * @return the feature type of a file of one data line, or null
	 */
	protected abstract InputType getDetect1LineFileInputType() throws OdvException;

	/**
	 * @return the feature type told by the first lines of two stations, the first one having one
	 *         line only, or null
	 */
	protected abstract InputType getDetect1LineStationInputType(Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues) throws OdvException;

	/**
	 * @return the feature type told by two following lines of a station, or null
	 */
	protected abstract InputType getDetectInputType(Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues) throws OdvException;

	/**
	 * @return the feature type told by two following lines of a station, knowing the type
	 *         detected before, or null
	 */
	protected abstract InputType getDetectInputType(InputType previousInputType, Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues)
			throws OdvException;
}
