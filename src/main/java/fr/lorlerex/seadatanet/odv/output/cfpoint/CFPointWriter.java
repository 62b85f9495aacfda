package fr.lorlerex.seadatanet.odv.output.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.CFPointWriterManager;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.SdnGlobalAttribute;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitConversionManager;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnBotDepthVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCrs;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCruiseVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnEdmoCodeVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnLocalCdiIdVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnStationVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnT;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnVocabVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnX;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnXLinkVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnY;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnZ;
import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.ProfileValuesParser;
import fr.lorlerex.seadatanet.odv.input.TimeSeriesValuesParser;
import fr.lorlerex.seadatanet.odv.input.ValuesParser;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.output.Writer;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.seadatanet.odv.utils.Utils;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * Writes the stations of a read ODV file (ODV_SDN or ODV_SDN_GAUGE) as a SeaDataNet CF point
 * netCDF file of the feature type of the file: profile, timeSeries or trajectory. The header is
 * built from the model, every station is then read again from the input file and its values are
 * kept in memory, the dimensions are sized, the variables without any value are dropped, and the
 * header and the data are written.
 */
public class CFPointWriter extends Writer {

	private static final Logger logger = LogManager.getLogger(CFPointWriter.class);

	/** The output file's absolute path */
	private String outputFileAbsolutePath;
	private String originatorSoftwareName;
	private String originatorSoftwareVersion;
	private UnitConversionManager unitConversion;

	private CFPointWriterManager cfPointWriterManager;
	private SdnDimensionManager dims;
	/** Variable name to variable, QC variables included: setDataValue resolves names here */
	private Map<String, ISdnVariable> mapVariables = new HashMap<String, ISdnVariable>();
	/** Values of every variable, by variable name, as CFPointWriterManager.setDataValue keeps them */
	private Map<String, Object> stationData = new HashMap<String, Object>();
	/** Variables of the text parameters, on the STRING_DATA dimension */
	private List<String> textVars = new ArrayList<String>();

	private InputType inputType;
	/** The vertical reference parameter, written as the Z coordinate */
	private Parameter zParameter;
	private String zVarName;
	/** The date parameter the time of a time series is read from, null for the other types */
	private Parameter timeParameter;
	/** Time series whose Z is one value per station, not a gauge's sea level */
	private boolean zByStation;

	/** Running maxima over the stations written: string lengths and number of references */
	private int stringMetadataLength = 0;
	private int stringLinksLength = 0;
	private int maxNbRefs = 0;

	/**
	 * Creates a CF point writer
	 * 
	 * @param odvReader reader of the input file
	 * @param outputFileAbsolutePath output file path
	 * @param originatorSoftwareName name of the software, written in the title
	 * @param originatorSoftwareVersion version of the software, written in the title
	 * @param unitsTranslationFileName units translation resource, or null for the default one
	 */
	public CFPointWriter(OdvReader odvReader, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion,
			String unitsTranslationFileName) {
		input = odvReader;
		this.outputFileAbsolutePath = outputFileAbsolutePath;
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		unitConversion = UnitConversionManager.getInstance(unitsTranslationFileName);
	}

	/**
	 * Generates the CF point output file
	 * 
	 * @throws OdvException if the file has no feature type or vertical reference, or on any
	 *             reading or writing error
	 */
	@Override
	public void write(List<Station> stationsToWrite) throws OdvException {
		SdnModel model = input.getModel();
		inputType = model.getInputType();
		CFModel.FEATURE_TYPE featureType = getFeatureTypeFromInputType(inputType);
		if (featureType == null) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_INPUT_TYPE_INVALID, inputType));
		}
		zParameter = model.getzParameter();
		if (zParameter == null) {
			throw new OdvException(MessagesODV.ERROR_DETECT_VERTICAL_REFERENCE);
		}
		timeParameter = inputType == InputType.TIMESERIES ? model.getParameters().get(0) : null;
		// a gauge's vertical reference is its sea level, which changes along the time series
		zByStation = inputType == InputType.TIMESERIES && input.getFormat() != Format.ODV_SDN_GAUGE;

		try {
			cfPointWriterManager = new CFPointWriterManager(outputFileAbsolutePath);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_FILE_WRITE, outputFileAbsolutePath), e);
		}
		try {
			setNetCDFHeader(model, featureType, stationsToWrite);

			for (int indexStation = 0; indexStation < stationsToWrite.size(); indexStation++) {
				writeStation(stationsToWrite.get(indexStation), indexStation);
			}

			// string dimensions sized from every station, before the header is written
			dims = cfPointWriterManager.updateRefmaxDimension(dims, maxNbRefs);
			dims = cfPointWriterManager.updateStringMetadataDimension(dims, stringMetadataLength);
			dims = cfPointWriterManager.updateStringSdnRefDimension(dims, stringMetadataLength, stringLinksLength);
			if (!textVars.isEmpty()) {
				int stringDataLength = -1;
				for (Parameter param : model.getParameters().values()) {
					if (textVars.contains(param.getUniqueName())) {
						stringDataLength = Math.max(stringDataLength, param.getMaxString40Length());
					}
				}
				dims = cfPointWriterManager.updateStringDataDimension(dims, textVars, stringMetadataLength, stringLinksLength, stringDataLength);
			}

			removeEmptyVars();
			cfPointWriterManager.writeHeader(dims);
			for (Map.Entry<String, Object> variableData : stationData.entrySet()) {
				cfPointWriterManager.writeDataToVariable(dims, mapVariables.get(variableData.getKey()), variableData.getValue());
			}
			cfPointWriterManager.finish();
			logger.info("file written with success: " + outputFileAbsolutePath);
		} catch (Exception e) {
			logger.error(MessageFormat.format(MessagesODV.ERROR_FILE_WRITE, outputFileAbsolutePath));
			logger.error(e.getMessage());
			try {
				cfPointWriterManager.close();
			} catch (Exception e1) {
				// already closed, or never created: nothing more to release
			}
			throw new OdvException(e.getMessage(), e);
		}
	}

	/**
	 * Sets the global attributes, the dimensions and the variables
	 */
	private void setNetCDFHeader(SdnModel model, CFModel.FEATURE_TYPE featureType, List<Station> stationsToWrite) throws OdvException {
		try {
			cfPointWriterManager.addGlobalAttributes(new SdnGlobalAttribute(featureType.toString(), SDNTools.getGeneratedByString(Format.CFPOINT,
					inputType.toString(), model.getVariant().toString(), originatorSoftwareName, originatorSoftwareVersion)));
		} catch (Exception e) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_CREATING_CFPOINT_GLOBALATTR, e.getMessage()), e);
		}

		// the longest station sets the record dimension
		List<Dimension> instanceDim = new ArrayList<Dimension>();
		List<Dimension> geoDim = new ArrayList<Dimension>();
		List<Dimension> sdnDim = new ArrayList<Dimension>();
		List<Dimension> xlinkDim = new ArrayList<Dimension>();
		try {
			int nbRecords = 0;
			for (Station st : stationsToWrite) {
				nbRecords = Math.max(nbRecords, st.getNbRecord());
			}
			if (inputType == InputType.PROFILE) {
				dims = new SdnDimensionManager(stationsToWrite.size(), nbRecords, null);
			} else {
				dims = new SdnDimensionManager(stationsToWrite.size(), null, nbRecords);
			}
			instanceDim.add(dims.getDimInstance());
			geoDim.add(dims.getDimInstance());
			geoDim.add(dims.getDimMax());
			sdnDim.add(dims.getDimInstance());
			sdnDim.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA));
			xlinkDim.add(dims.getDimInstance());
			xlinkDim.add(dims.getRefMax());
			xlinkDim.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF));
		} catch (Exception e) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_GET_CFPOINT_DIMS, e.getMessage()), e);
		}

		if (zParameter.isPress()) {
			zVarName = ParameterNames.PRESS;
		} else if (zParameter.isDepth() && input.getFormat() != Format.ODV_SDN_GAUGE) {
			zVarName = ParameterNames.DEPTH;
		} else if (zParameter.isHeight() || zParameter.isDepth()) {
			// a gauge's sea level is a height above its datum
			zVarName = ParameterNames.HEIGHT;
		} else {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_Z_VARIABLE_NAME_NOT_FOUND, zParameter.getCodeP01()));
		}

		try {
			// Profiles give x, y and time one value per station, time series x, y and z (a gauge
			// keeps z along time), trajectories put them all along the records.
			boolean positionByStation = inputType != InputType.TRAJECTORY;
			SdnX longitude = new SdnX(positionByStation ? instanceDim : geoDim);
			SdnY latitude = new SdnY(positionByStation ? instanceDim : geoDim);
			SdnT time = new SdnT(inputType == InputType.PROFILE ? instanceDim : geoDim);
			SdnBotDepthVariable sdnBotDepth = new SdnBotDepthVariable(positionByStation ? instanceDim : geoDim, featureType);
			String zStandardName = zVarName.equals(ParameterNames.PRESS) ? ParameterValues.Z_PRESSURE
					: zVarName.equals(ParameterNames.DEPTH) ? ParameterValues.Z_DEPTH : ParameterValues.Z_HEIGHT;
			SdnZ z = new SdnZ(zVarName, zByStation ? instanceDim : geoDim, zParameter.getLabelP01(), zStandardName,
					unitConversion.getUnitConversion(zParameter.getLabelP06()), zParameter.getObjectURN(), zParameter.getLabelP01(),
					zParameter.getUnitURN(), zParameter.getLabelP06());
			addSdnOptionalAttributes(z, zParameter);
			longitude.addDefaultFillValue();
			latitude.addDefaultFillValue();
			time.addDefaultFillValue();
			z.addDefaultFillValue();

			addVariable(new SdnEdmoCodeVariable(instanceDim));
			SdnCruiseVariable sdnCruise = new SdnCruiseVariable(sdnDim, getCruiseLongName(featureType));
			String comments = getCommentsWithoutGeneratedBy(model.getComments());
			if (!comments.isEmpty()) {
				sdnCruise.addVariableAttribute("comment", comments);
			}
			addVariable(sdnCruise);
			addVariable(new SdnStationVariable(sdnDim));
			addVariable(new SdnLocalCdiIdVariable(sdnDim, inputType.toString().toLowerCase() + "_id"));
			addVariable(new SdnXLinkVariable(xlinkDim));
			addVariable(sdnBotDepth);
			addVariable(longitude);
			addVariable(latitude);
			SdnCrs crs = new SdnCrs();
			addVariable(crs);
			setDataValue(crs.getVarName(), ParameterValues.SDN_CRS_DEFAULT_VALUE, ValuesParser.NO_CONTROL_FLAG, 0, 0);
			addVariable(time);
			addVariable(z);

			String coordinates = cfPointWriterManager.getCoordinatesAttributeString(longitude, latitude, z, time);
			for (Parameter param : model.getParameters().values()) {
				if (param == zParameter || param == timeParameter) {
					continue;
				}
				boolean text = param.getParameterType() == Parameter.ParameterType.TEXT;
				List<Dimension> paramDim = geoDim;
				if (text) {
					paramDim = new ArrayList<Dimension>(geoDim);
					paramDim.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_DATA));
					textVars.add(param.getUniqueName());
				}
				// dates are written as chronological Julian days, as the time is
				String unit = param.isDate() ? ParameterValues.TIME_UNIT : unitConversion.getUnitConversion(param.getLabelP06());
				GeophysicalVariable current = new GeophysicalVariable(param.getUniqueName(), text ? DataType.CHAR : DataType.DOUBLE, paramDim,
						param.getLabelP01(), coordinates, unit, param.getObjectURN(), param.getLabelP01(), param.getUnitURN(), param.getLabelP06());
				addSdnOptionalAttributes(current, param);
				if (!text) {
					current.addDefaultFillValue();
				}
				addVariable(current);
			}
		} catch (OdvException e) {
			throw e;
		} catch (Exception e) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_CREATING_CFPOINT_METADATA, e.getMessage()), e);
		}
	}

	/**
	 * Records the metadata and the data of one station, read again from the input file
	 * 
	 * @param st the station
	 * @param indexStation its index along the instance dimension
	 */
	private void writeStation(Station st, int indexStation) throws OdvException {
		ODVFile inputFile = input.getInputFile();
		Map<Integer, Parameter> parameters = input.getModel().getParameters();
		ValuesParser parser = inputType == InputType.TIMESERIES ? new TimeSeriesValuesParser() : new ProfileValuesParser();
		boolean positionByRecord = inputType == InputType.TRAJECTORY;
		Object stationZ = null;

		inputFile.setFileToPosition(st.getStartData());
		for (int indexRecord = 0; indexRecord < st.getNbRecord(); indexRecord++) {
			String line = indexRecord == 0 ? inputFile.getCurrentLine() : inputFile.getNextLine();
			Map<String, Value> values;
			try {
				values = parser.parseValues(line, parameters, indexRecord == 0 || positionByRecord);
			} catch (OdvException e) {
				throw new OdvException(MessageFormat.format(MessagesODV.ERROR_PARSING_DATA, "line " + inputFile.getIndiceLine() + ": " + e.getMessage()), e);
			}

			if (indexRecord == 0) {
				writeStationMetadata(st, indexStation, values);
			}
			if (indexRecord == 0 || positionByRecord) {
				setDataValue(ParameterNames.LONGITUDE, values.get(ODVConstants.COLUMN_HEADER_LONGITUDE), indexStation, indexRecord);
				setDataValue(ParameterNames.LATITUDE, values.get(ODVConstants.COLUMN_HEADER_LATITUDE), indexStation, indexRecord);
				setDataValue(ParameterNames.SDN_BOT_DEPTH, values.get(ODVConstants.COLUMN_HEADER_BOTTOMDEPTH), indexStation, indexRecord);
				if (timeParameter == null) {
					setDataValue(ParameterNames.TIME, Utils.valueLongDateToValueJulianDate(values.get(ODVConstants.COLUMN_HEADER_DATETIME)),
							indexStation, indexRecord);
				}
			}
			if (timeParameter != null) {
				setDataValue(ParameterNames.TIME, Utils.valueLongDateToValueJulianDate(values.get(timeParameter.getUniqueName())), indexStation,
						indexRecord);
			}

			Value z = values.get(zParameter.getUniqueName());
			if (!zByStation || indexRecord == 0) {
				setDataValue(zVarName, z, indexStation, indexRecord);
				stationZ = z.getValue();
			} else if (!Objects.equals(stationZ, z.getValue())) {
				throw new OdvException(MessageFormat.format(MessagesODV.ERROR_TIMESERIES_Z_NOT_CONSTANT, st.getLocalCDIId()));
			}

			for (Parameter param : parameters.values()) {
				if (param == zParameter || param == timeParameter) {
					continue;
				}
				Value value = values.get(param.getUniqueName());
				if (value.getValue() instanceof Long) {
					value = Utils.valueLongDateToValueJulianDate(value);
				}
				setDataValue(param.getUniqueName(), value, indexStation, indexRecord);
			}
		}
	}

	/**
	 * Records the metadata of a station from its first line: cruise, station, EDMO code, LOCAL
	 * CDI ID and references, and updates the lengths the string dimensions are sized from
	 */
	private void writeStationMetadata(Station st, int indexStation, Map<String, Value> values) throws OdvException {
		String cruise = (String) values.get(ODVConstants.COLUMN_HEADER_CRUISE).getValue();
		setDataValue(ParameterNames.SDN_LOCAL_CDI_ID, st.getLocalCDIId(), ValuesParser.NO_CONTROL_FLAG, indexStation, 0);
		setDataValue(ParameterNames.SDN_CRUISE, cruise, ValuesParser.NO_CONTROL_FLAG, indexStation, 0);
		setDataValue(ParameterNames.SDN_STATION, st.getStationName(), ValuesParser.NO_CONTROL_FLAG, indexStation, 0);
		setDataValue(ParameterNames.SDN_EDMO_CODE, st.getEdmoCode(), ValuesParser.NO_CONTROL_FLAG, indexStation, 0);
		for (String metadata : new String[] { cruise, st.getStationName(), st.getLocalCDIId() }) {
			stringMetadataLength = Math.max(stringMetadataLength, metadata.length());
		}

		// references of every station and of this one, plus its CDI reference when missing
		ArrayList<SdnXLinkReference> references = new ArrayList<SdnXLinkReference>(input.getMapCdiRefs().get(ODVConstants.ALL_STATIONS_KEY));
		List<SdnXLinkReference> stationReferences = input.getMapCdiRefs().get(st.getEdmoCode() + SdnXLinkReference.scopeSeparator + st.getLocalCDIId());
		if (stationReferences != null) {
			references.addAll(stationReferences);
		}
		if (references.stream().noneMatch(ref -> ref.isCdiReference(st.getEdmoCode(), st.getLocalCDIId()))) {
			SdnXLinkReference cdiRef = new SdnXLinkReference();
			try {
				cdiRef.setAsCdi(st.getEdmoCode(), st.getLocalCDIId(), false);
				references.add(cdiRef);
			} catch (Exception e) {
				logger.error("error while setting automatic CDI reference: " + e.getMessage());
			}
		}
		setDataValue(ParameterNames.SDN_XLINK, references, ValuesParser.NO_CONTROL_FLAG, indexStation, 0);
		for (SdnXLinkReference ref : references) {
			stringLinksLength = Math.max(stringLinksLength, ref.toString().length());
		}
		maxNbRefs = Math.max(maxNbRefs, references.size());
	}

	private void setDataValue(String variableName, Value value, int indexStation, int indexRecord) throws OdvException {
		setDataValue(variableName, value.getValue(), value.getQualityValue(), indexStation, indexRecord);
	}

	private void setDataValue(String variableName, Object value, byte qualityValue, int indexStation, int indexRecord) throws OdvException {
		try {
			cfPointWriterManager.setDataValue(dims, mapVariables, stationData, variableName, value, qualityValue, indexStation, indexRecord);
		} catch (CFPointException e) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_SET_VARIABLE_VALUE, variableName, e.getMessage()), e);
		}
	}

	/**
	 * Registers a compliant variable, and its QC variable when it has one
	 */
	private void addVariable(ISdnVariable variable) throws OdvException {
		if (!variable.isSDNCompliant()) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_SDN_NOT_COMPLIANT, variable.getVarName()));
		}
		mapVariables.put(variable.getVarName(), variable);
		ISdnVariable qcVariable = cfPointWriterManager.addSdnVariable(variable);
		if (qcVariable != null) {
			mapVariables.put(qcVariable.getVarName(), qcVariable);
		}
	}

	/**
	 * Adds the instrument (L22) and fall rate (L33) of a parameter; a code unknown to its
	 * vocabulary is only warned about
	 */
	private void addSdnOptionalAttributes(SdnVocabVariable var, Parameter param) {
		String instrument = param.getInstrument_L22_code();
		if (instrument != null && !instrument.isEmpty()) {
			try {
				var.setInstrument(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(instrument, "L22"), instrument);
			} catch (Exception e) {
				logger.warn(instrument + " L22 code unknown");
			}
		}
		String fallRate = param.getFall_rate_L33_code();
		if (fallRate != null && !fallRate.isEmpty()) {
			try {
				var.setFall_rate(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(fallRate, "L33"), fallRate);
			} catch (Exception e) {
				logger.warn(fallRate + " L33 code unknown");
			}
		}
	}

	/**
	 * Drops the parameter variables holding no value in the stations written, with their QC
	 * variables
	 */
	private void removeEmptyVars() throws Exception {
		for (String variableName : stationData.keySet()) {
			ISdnVariable var = mapVariables.get(variableName);
			if (var instanceof GeophysicalVariable && ((GeophysicalVariable) var).isAllValuesDefault()) {
				cfPointWriterManager.removeVariableWithAncillary(var);
			}
		}
	}

	/**
	 * @return the comment lines of the file but the "generated by" ones, joined by spaces
	 */
	private static String getCommentsWithoutGeneratedBy(String comments) {
		List<String> lines = new ArrayList<String>();
		for (String line : comments.split(System.getProperty("line.separator"))) {
			if (!line.trim().isEmpty() && !SDNTools.isGeneratedByStringLine(line)) {
				lines.add(line.trim());
			}
		}
		return String.join(" ", lines);
	}

	/**
	 * @return the long name of SDN_CRUISE, the grouping label of the feature type: the stations
	 *         of an ODV file may belong to several cruises
	 */
	private static String getCruiseLongName(CFModel.FEATURE_TYPE featureType) {
		switch (featureType) {
		case profile:
			return ParameterValues.SDN_CRUISE_LONG_NAME_CRUISE_PROFILE;
		case timeSeries:
			return ParameterValues.SDN_CRUISE_LONG_NAME_CRUISE_TIME_SERIES;
		default:
			return ParameterValues.SDN_CRUISE_LONG_NAME_CRUISE_TRAJECTORY;
		}
	}

	private static CFModel.FEATURE_TYPE getFeatureTypeFromInputType(InputType inputType) {
		if (inputType == null) {
			return null;
		}
		switch (inputType) {
		case PROFILE:
			return CFModel.FEATURE_TYPE.profile;
		case TIMESERIES:
			return CFModel.FEATURE_TYPE.timeSeries;
		case TRAJECTORY:
			return CFModel.FEATURE_TYPE.trajectory;
		default:
			return null;
		}
	}
}
