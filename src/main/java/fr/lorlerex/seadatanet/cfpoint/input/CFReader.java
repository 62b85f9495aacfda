/*
 * Opens a netCDF file, works out from its global attributes which of several oceanographic layouts
 * it follows, runs the matching validator, and then serves the resulting model and per-station
 * data to output writers. The constructor drives the sequence: open, detect the format, then
 * optionally validate. The file is closed again when detection or data validation fails.
 * Validation fills the validator, model and data model fields that the reference reading, the
 * data-presence checks and the getters depend on. print picks an ODV or CF writer, hands it this
 * reader, and returns one coupling record per written station.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.NETCDF_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.input.validation.ADCPValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.CFPointValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.CODASValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.EGOGliderValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.HFRadarValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.Validator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.ValidatorData;
import fr.lorlerex.seadatanet.cfpoint.output.CFWriter;
import fr.lorlerex.seadatanet.cfpoint.output.ODVWriter;
import fr.lorlerex.seadatanet.cfpoint.output.Writer;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.Version;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class CFReader {
	
	private static final Logger logger = LogManager.getLogger(CFReader.class);
	
	private String inputFilePath;
	protected BufferedReader bufferedReader = null;
	private NetcdfFile inputFile;
	private ArrayChar cfCruiseRefs;
	/**
	 * Set only by validate; model and dataModel stay null when validation is skipped or the
	 * format's validator builds neither, so callers of the getters and delegating methods must
	 * allow for null.
	 */
	private Validator validator;
	private CFModel model;
	private CFDataModel dataModel;

	/**
	 * Validates by default; both public constructors end up with info logging off during format
	 * detection.
	 */
	public CFReader(String inputFilePath) throws FileNotFoundException, CFPointException {
		this(inputFilePath, true);
	}



	public CFReader(String inputFilePath, boolean validate) throws FileNotFoundException, CFPointException {
		this.inputFilePath = inputFilePath;
		// Passing false for withInfoLog keeps detection quiet at info level, though the EGO
		// version warning is still logged.
		initInputFile(validate, false);
	}

	/**
	 * Delegates to the data model, which exists only after validation of a CFPoint-family or
	 * HFRadar input.
	 */
	public List<String> getInputFileCdiIdList() {
		return dataModel.getInputFileCdiIdList();
	}

	public boolean containsCdi(String cdi) {
		return dataModel.containsCdi(cdi);
	}

	/**
	 * Opens, detects, then validates, in that order, because the validator to build depends on the
	 * detected format.
	 */
	private void initInputFile(boolean validate, boolean withInfoLog) throws CFPointException {
		try {
			this.inputFile = NetcdfFile.open(this.inputFilePath);
			logger.debug(this.inputFile.getFileTypeVersion());
			logger.debug(this.inputFile.getFileTypeId());
			logger.debug(this.inputFile.getFileTypeDescription());
		} catch (IOException ioe) {
			logger.error("error opening input file");
			throw new CFPointException("error opening input file", ioe);
		}
		
		NETCDF_FORMAT format;
		try {
			format = this.detectInputFormat(withInfoLog);
		} catch (CFPointException e) {
			// Closes the already opened file before rethrowing, so a failed construction does not
			// keep it open.
			close();
			throw e;
		}
		
		if(validate) {
			validate(format);
		}
		
	}
	
	private void initInputFile(boolean validate) throws CFPointException {
		initInputFile(validate, true);
	}

	private void initInputFile() throws CFPointException {
		initInputFile(true);
	}
	
	public NETCDF_FORMAT detectInputFormat() throws CFPointException {
		return detectInputFormat(true);
	}

	/**
	 * Checks run in a fixed order and the first match wins: ADCP/CODAS software markers, EGO
	 * glider data_type, featureType, then HFR site_code; if none matches, an exception is thrown.
	 */
	public NETCDF_FORMAT detectInputFormat(boolean withInfoLog) throws CFPointException {
		
		NETCDF_FORMAT netCdfFormat = null;

		/*
		 * ADCP detection if globalAttribute "Software" starts with "Cascade Exploitation",
		 * CODAS detection if it is "pycurrents"
		 */
		Attribute adcpSoftware = inputFile.findGlobalAttributeIgnoreCase(ParameterNames.ADCP_SOFTWARE);
		Attribute adcpConventions = inputFile.findGlobalAttributeIgnoreCase(ParameterNames.ADCP_CONVENTIONS);
		// Both Software and Conventions must be present, otherwise detection falls through to the
		// EGO and featureType checks.
		if(adcpSoftware != null && adcpSoftware.getStringValue() != null && adcpConventions != null && adcpConventions.getStringValue() != null) {
			String softwareValue = adcpSoftware.getStringValue();
			String conventionsValue = adcpConventions.getStringValue();

			// The prefix includes a trailing space, so a Software value of exactly "Cascade
			// Exploitation" does not match; Conventions must equal "OceanSite dictionary" exactly.
			if(softwareValue.startsWith("Cascade Exploitation ") && adcpConventions.getStringValue().equals("OceanSite dictionary")) {
				return NETCDF_FORMAT.ADCP;
			} else if(softwareValue.equals("pycurrents") && Pattern.compile(Pattern.quote("COARDS"), Pattern.CASE_INSENSITIVE).matcher(conventionsValue).matches()) {
				return NETCDF_FORMAT.CODAS;
			}
		}

		/*
		 * EGO glider detection if "data_type" = "EGO glider time-series data".
		 * The conversion is done from the 1.2 version of the EGO format.
		 */
		Attribute datatyp = inputFile.findGlobalAttribute(ParameterNames.DATA_TYPE);
		if(datatyp != null && datatyp.getStringValue() != null && datatyp.getStringValue().equals("EGO glider time-series data")) {
			Attribute formatVersion = inputFile.findGlobalAttribute(ParameterNames.FORMAT_VERSION);
			if(formatVersion != null && formatVersion.getStringValue() != null) {
				Version version = new Version(formatVersion.getStringValue());
				Version minVersion = new Version("1.2");
				// A format_version of "1.1" compares below "1.2", so only a warning is logged and
				// detection continues with the featureType checks.
				if(version.compareTo(minVersion) >= 0) {
					if(withInfoLog) {
						logger.info("Detected input format: NetCDF EGO glider time-series data version " + version.get() + ". Make sure that the format is valid using the EGO format checker (https://doi.org/10.17882/45538)");
					}
					return NETCDF_FORMAT.EGOGlider;
				} else {
					logger.warn("The EGO format is '" + version.get() + "' (value read into :format_version), please upgrade it to minimum '" + minVersion.get() + "'." );
				}
			}
		}
		
		Attribute feature = inputFile.findGlobalAttribute(ParameterNames.FEATURE_TYPE);
		if(feature != null && feature.getStringValue() != null) {
			// The five CF point feature types are accepted in any case and with surrounding blanks
			// trimmed.
			if(feature.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.profile.toString())
					|| feature.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.timeSeries.toString())
					|| feature.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.trajectory.toString())
					|| feature.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.trajectoryProfile.toString())
					|| feature.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.timeSeriesProfile.toString())) {
				if(withInfoLog) {
					if(feature.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.trajectoryProfile.toString())) {
						logger.info("Input file seems to be a CFPoint " + (datatyp != null ? datatyp.getStringValue() : "") + " " + feature.getStringValue() + " file.");
					} else {
						logger.info("Input file seems to be a CFPoint file of type " + feature.getStringValue());
					}
				}
				netCdfFormat = NETCDF_FORMAT.CFPoint;
			} else if(feature.getStringValue().trim().isEmpty()) {
				if(withInfoLog) {
					logger.info("Input file seems to be a CFPoint file but feature_type global attribute is empty");
				}
				netCdfFormat = NETCDF_FORMAT.CFPoint;
			}
		}

		if(netCdfFormat == NETCDF_FORMAT.CFPoint) {
			Attribute src = inputFile.findGlobalAttribute(ParameterNames.SOURCE);
			// A CFPoint file whose source is exactly "Glider observation" is reported as converted
			// from EGO and skips the SADCP check below.
			if(src != null && src.getStringValue() != null && src.getStringValue().equals("Glider observation")) {
				if(withInfoLog) {
					logger.info("Input file seems to be a CFPoint file generated from a EGO file");
				}
				return NETCDF_FORMAT.CFPointFromEGOGlider;
			} else {
				Attribute conventions = inputFile.findGlobalAttribute(ParameterNames.CONVENTIONS);
				// Narrowing to CFPointFromADCP requires featureType trajectoryProfile, data_type
				// "SADCP" and Conventions equal to the package's standard value; any other
				// combination stays plain CFPoint.
				if(feature != null
						&& datatyp != null && conventions != null
						&& feature.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.trajectoryProfile.toString())
						&& datatyp.getStringValue().equals("SADCP")
						&& conventions.getStringValue().equals(ParameterValues.GLOBAL_ATTR_CONVENTIONS)) {
					return NETCDF_FORMAT.CFPointFromADCP;
				} else {
					return netCdfFormat;						
				}
			}
		} else {

			// Reached only when no CF featureType matched; a site_code containing "HFR" anywhere,
			// such as a prefixed or suffixed code, is enough.
			Attribute site = inputFile.findGlobalAttribute(ParameterNames.SITE_CODE);
			if(site != null && site.getStringValue() != null && site.getStringValue().contains("HFR")) {
				if(withInfoLog) {					
					logger.info("Input file seems to be a HFRadar file");
				}
				return NETCDF_FORMAT.HFRadar;
			} else {
				throw new CFPointException("Unrecognized netCDF format");
			}
		}
	}

	/**
	 * Maps each detected format to its validator; the three CFPoint variants share
	 * CFPointValidator, and the two derived variants pass their format so it can adapt its checks.
	 */
	private void validate(NETCDF_FORMAT format) throws CFPointException {

		if(format == NETCDF_FORMAT.CFPoint || format == NETCDF_FORMAT.CFPointFromEGOGlider) {
			this.validator = new CFPointValidator(this.inputFile);
		} else if(format == NETCDF_FORMAT.HFRadar) {
				this.validator = new HFRadarValidator(this.inputFile);
		} else if(format == NETCDF_FORMAT.EGOGlider) {
			this.validator = new EGOGliderValidator(this.inputFile);
		} else if(format == NETCDF_FORMAT.ADCP) {
			this.validator = new ADCPValidator(this.inputFile);
		} else if(format == NETCDF_FORMAT.CFPointFromADCP) {
			this.validator = new CFPointValidator(this.inputFile,NETCDF_FORMAT.CFPointFromADCP);
		} else if(format == NETCDF_FORMAT.CODAS) {
			this.validator = new CODASValidator(this.inputFile);			
		} else if(format == NETCDF_FORMAT.CFPointFromCODAS) {
			this.validator = new CFPointValidator(this.inputFile,NETCDF_FORMAT.CFPointFromCODAS);
		}
		
		// For EGO glider, ADCP and CODAS inputs nothing is validated here, so model and dataModel
		// stay null. Metadata failures are not thrown: they only mark the validator as having
		// errors, so the constructor still succeeds.
		if(!(this.validator instanceof EGOGliderValidator) && !(this.validator instanceof ADCPValidator) && !(this.validator instanceof CODASValidator)) {
			try {
				this.model = this.validator.validate();
				// Reads the cruise references only after metadata validation returned a model, and
				// shares the same catch, so a failure here also just marks errors.
				readCFCruiseRefArray();
			} catch (Exception e) {
				logger.error("Error validating some metadata");
				this.validator.setHasErrors();
			}
			
			// Data validation runs even when metadata validation failed. Without its data model no
			// station can be listed or written, so its failure closes the file and is thrown.
			try {
				this.dataModel = this.validator.validateData();
			} catch (CFPointException e) {
				logger.error("Error validating some data");
				close();
				throw e;
			}
		}
		
	}
	
	/**
	 * Requires model and validator, so the reader must have been built with validation of a
	 * CFPoint-family or HFRadar input. SDN XLinks take precedence; without them, the plain SDN
	 * references, if any, are read and the automatic CDI and ship references are added.
	 */
	public void readAllReferences(int[] indexes, List<String> cdiList) throws CFPointException, IOException, SismerToolsException, SDNXLinkException, SDNXLinkBODCException {
		// Runs first so that each call reads references starting from reinitialised reader state.
		this.validator.getValidationReader().reinitReferences();
		if(this.model.hasSDNXLinks()) {
			this.validator.getValidationReader().readSDNXLink(indexes, cdiList, ValidatorData.REFERENCES_CHECK_TYPE.CONVERSION);
		} else {
			if(this.model.hasSDNReferences()) {
				this.validator.getValidationReader().readSDNReferences(indexes, ValidatorData.REFERENCES_CHECK_TYPE.CONVERSION);
			}
			addAutomaticallyMissingReferences(indexes);
		}
	}
	
	/**
	 * Each entry of indexes is a station index into the CDI id and EDMO arrays; the references are
	 * stored under the station's position in indexes. A failing CDI reference aborts the loop with
	 * an exception. A failing ship reference is silently skipped for that station.
	 */
	private void addAutomaticallyMissingReferences(int[] indexes) throws SDNXLinkException, SDNXLinkBODCException {
		for(int stNb = 0; stNb < indexes.length; stNb++) {
			SdnXLinkReference refCDI = new SdnXLinkReference();
			// With indexes {4, 7}, stations 4 and 7 are read from the arrays, and their references
			// are stored under positions 0 and 1.
			String cdi = this.dataModel.getCfCdiIds().getString(indexes[stNb]);
			// The EDMO code is read as a short from the data model's EDMO array.
			int edmo = this.dataModel.getCfEdmos().getShort(indexes[stNb]);
			try {
				refCDI.setAsCdi(edmo, cdi, true);
			} catch (SDNXLinkBODCException e) {
				throw e;
			}
			this.dataModel.addReferenceAdded(stNb, refCDI);
			try {
				SdnXLinkReference refSHIP = new SdnXLinkReference();
				refSHIP.setAsShipReference(this.model.getShipCode());
				this.dataModel.addReferenceAdded(stNb, refSHIP);
			} catch (Exception e) {}

		}
	}

	/**
	 * Linear scan returning the position of the first CDI id that equals cdiId. Both a miss and an
	 * exception raised while reading return -1 after logging, so callers must test for -1.
	 */
	public int getNCCDIIdIndex(String cdiId, ArrayChar cFCdiIds) {
		int index = 0;
		String local_cdiId;
		boolean find = false;
		try {
			while(index < cFCdiIds.getSize() && !find) {
				local_cdiId = cFCdiIds.getString(index);
				if(local_cdiId.equals(cdiId)) {
					find = true;
				} else {				
					index++;
				}
			}
			
		} catch (Exception e) {
			logger.error("Can't find local cdi Id " + cdiId + " in CF file " + this.inputFile.getLocation());
			return -1;
		}

		if(!find) {
			logger.error("Can't find local cdi Id " + cdiId + " in CF file " + this.inputFile.getLocation());
			return -1;
		}

		return index;
	}

	/**
	 * Passing a null origin with the variable's full shape reads the whole SDN_CRUISE character
	 * array in one call; it throws if the variable or read fails.
	 */
	private void readCFCruiseRefArray() throws CFPointException {
		Variable varCruise = inputFile.findVariable(ParameterNames.SDN_CRUISE);
		int[] shape = varCruise.getShape();

		try {
			// read CF SDN_CRUISE references
			this.cfCruiseRefs = (ArrayChar) varCruise.read(null, shape);
		} catch (IOException e) {
			logger.error(e.getClass().getName()+"\r\n"+e);
			throw new CFPointException(e.getClass().getName(), e);
		} catch (InvalidRangeException e) {
			logger.error(e.getClass().getName()+"\r\n"+e);
			throw new CFPointException(e.getClass().getName(), e);
		}
	}

	/**
	 * Matches only an axis attribute whose value is exactly "Z" in upper case.
	 */
	private boolean isVariableZAxis(Variable var) {
		Attribute axis = var.findAttribute(ParameterNames.AXIS);
		if(axis != null && axis.getStringValue().equals("Z")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether the variable is the qc variable of the Z coordinate
	 */
	private boolean isVariableZAxisQc(Variable var) {
		// The Z variable comes from the model's coordinate variables, so this needs a validated
		// model.
		Variable zVar = getZVariableFromModel();
		if(zVar == null) {
			return false;
		}

		Attribute qcNameAttribute = zVar.findAttribute(ParameterNames.ANCILLARY_VARIABLE);
		String varName = var.getShortName();

		if(qcNameAttribute != null && varName != null) {
			String qcName = qcNameAttribute.getStringValue();
			// Compares the whole ancillary_variables value with the short name, so an attribute
			// listing several names separated by spaces does not match.
			if(qcName.equals(varName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first coordinate variable with axis Z in the map's iteration order, or null when
	 * there is none.
	 */
	private Variable getZVariableFromModel() {
		for(Map.Entry<String, Variable> entry : getModel().getCoordVars().entrySet()) {
			Variable var = entry.getValue();
			if(isVariableZAxis(var)) {
				return var;
			}	
		}
		return null;
	}

	public boolean isVariableContainData(Variable var, int[] indexes) throws CFPointException {
		return isVariableContainData(var, indexes, false);
	}

	/**
	 * Reports whether any listed station has a value other than the fill value. Without
	 * allowZVariables, bottom depth, the Z coordinate and its qc variable are always treated as
	 * holding data, so they are never dropped as empty.
	 */
	public boolean isVariableContainData(Variable var, int[] indexes, boolean allowZVariables) throws CFPointException {

		// Force BOT_DEPTH, the Z coordinate and its qc to be considered containing data
		if(		!allowZVariables
				&&
				(var.getName().equals(ParameterNames.SDN_BOT_DEPTH) || isVariableZAxis(var) || isVariableZAxisQc(var))
				) {
			return true;
		}

		boolean contain = false;
		Attribute fillValueAtt = var.findAttribute(ParameterNames.FILLVALUE);
		String fillValue = "";

		// Without a _FillValue attribute nothing can be recognised as missing, so the variable
		// counts as containing data.
		if(fillValueAtt != null) {
			if(fillValueAtt.isString()) {
				fillValue = fillValueAtt.getStringValue();
			} else {
				// Numeric fill values are compared as text, so each read value must format
				// identically: a float fill of -999.0 matches only elements that print as
				// "-999.0".
				fillValue = fillValueAtt.getNumericValue().toString();				
			}

			// Origin is the start index, shape is the size for each dimension
			int[] shape = var.getShape(); // ie {dim0,dim1}
			int[] origin = new int[shape.length];

			for(int index:indexes) {
				// For a shape of {10, 50} and index 3, the read uses origin {3, 0} and shape {1,
				// 50}, giving one station's row; a scalar variable is read whole for each index.
				if(origin.length > 0) {
					shape[0] = 1; // read only one station
					origin[0] = index;
				}
				try {
					Array inValues = var.read(origin, shape);
					IndexIterator inIter = inValues.getIndexIterator();

					// Stops scanning a station's values at the first non-fill value, and contain
					// stays true for the remaining indexes.
					while(inIter.hasNext() && !contain) {
						if(!inIter.getObjectNext().toString().equals(fillValue)) {
							contain = true;
						}
					}

				} catch (IOException e) {
					logger.error(e.getClass().getName()+"\r\n"+e);
					throw new CFPointException(e.getClass().getName(), e);
				} catch (InvalidRangeException e) {
					logger.error(e.getClass().getName()+"\r\n"+e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}
		} else {
			contain = true;
		}
		return contain;
	}

	/**
	 * Passes allowZVariables as true so the Z coordinate is actually checked instead of being
	 * forced to true.
	 */
	public boolean isZVariableContainData(int[] indexes) throws CFPointException {
		Variable zVariable = getZVariableFromModel();
		return isVariableContainData(zVariable, indexes, true);
	}

	private void updateCruiseDate(Variable var, int[] indexes) throws CFPointException {
		Variable times = inputFile.findVariable(ParameterNames.TIME);
		if(times != null) {
			// Origin is the start index, shape is the size for each dimension
			int[] shape = times.getShape(); // ie {dim0,dim1}
			int[] origin = new int[shape.length];

			double minTime = Double.MAX_VALUE;
			double maxTime = Double.MIN_VALUE;

			for(int index:indexes) {
				if(origin.length > 0) {
					shape[0] = 1; // read only one station
					origin[0] = index;
				}
				try {
					Array timeValues = times.read(origin, shape);
					IndexIterator timeIter = timeValues.getIndexIterator();
					while(timeIter.hasNext()) {
						// - get min date
						minTime = Math.min(minTime, timeIter.getDoubleNext());
						// - get max date
						maxTime = Math.max(maxTime, timeIter.getDoubleCurrent());
					}
				} catch (IOException e) {
					logger.error(e.getClass().getName()+"\r\n"+e);
					throw new CFPointException(e.getClass().getName(), e);
				} catch (InvalidRangeException e) {
					logger.error(e.getClass().getName()+"\r\n"+e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}

			// - convert to date
			long LNewStartDate = DateTools.julianChronologicalToLongUTC(minTime);
			long LNewEndDate = DateTools.julianChronologicalToLongUTC(maxTime);

			String SNewStartDate = DateTools.getUTCLongAsString(LNewStartDate, "yyyy-MM-dd'T'HH:mm:ssXXX");
			String SNewEndDate = DateTools.getUTCLongAsString(LNewEndDate, "yyyy-MM-dd'T'HH:mm:ssXXX");

			Attribute startDate = var.findAttribute("start_date");
			Attribute endDate= var.findAttribute("end_date");
			if(startDate != null && endDate != null) {
				Attribute newStart = new Attribute(startDate.getName(), SNewStartDate);
				Attribute newEnd = new Attribute(endDate.getName(), SNewEndDate);
				var.remove(startDate);
				var.remove(endDate);
				var.addAttribute(newStart);
				var.addAttribute(newEnd);
			} else {
				logger.error("Unable to retrieve start_date or end_date attribute from " + var.getShortName() + " variable. Continue without update CRUISE dates.");
			}
		} else {
			String message = "Can't find TIME variable in file " + this.inputFile.getLocation();
			logger.error(message);
			throw new CFPointException(message);
		}
	}

	/**
	 * Used by the constructor's failure paths as well as by callers that are done with the reader.
	 */
	public void close() throws CFPointException {
		try {
			this.inputFile.close();
		} catch (IOException ioe) {
			logger.error(ioe);
			throw new CFPointException(ioe);
		}
	}

	public NetcdfFile getInputFile() {
		return inputFile;
	}

	/**
	 * Writes the stations in cdiList to outputFileAbsolutePath in the requested format and returns
	 * one coupling record per station the writer selected.
	 */
	public List<CouplingRecord> print(	List<String> cdiList, 
			String outputFileAbsolutePath, 
			String originatorSoftwareName, 
			String originatorSoftwareVersion, 
			String unitsTranslationFileName, 
			Format format) throws CFPointException {

		Writer writer = null;
		List<CouplingRecord> couplingRecords = new ArrayList<CouplingRecord>();
		switch (format) {
		case ODV_SDN:
			writer = new ODVWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion);
			break;
		case CFPOINT:
			writer = new CFWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion, unitsTranslationFileName);
			break;
		default:
			break;
		}
		// Only ODV_SDN and CFPOINT produce a writer; every other Format value ends here with an
		// exception.
		if (writer == null) {
			throw new CFPointException("unrecognized output format: " + format);
		}

		try {
			writer.write(cdiList);
			// coupling modus: 1 for a single station, 3 for several stations
			int modus = 1;
			// With three stations written, each of the three records gets modus 3; a single
			// station gives one record with modus 1.
			if(writer.getStationsToWrite().size() > 1) {
				modus = 3;
			}
			for(String cdi : writer.getStationsToWrite()) {
				CouplingRecord cr = new CouplingRecord(cdi, modus, format, outputFileAbsolutePath);
				couplingRecords.add(cr);
			}
			logger.info("Print ended");
			return couplingRecords;
		} catch (Exception e) {
			logger.error("Print aborted");
			throw e;
		}
	}

	/**
	 * Null unless metadata validation succeeded for a CFPoint-family or HFRadar input.
	 */
	public CFModel getModel() {
		return this.model;
	}
	
	
	public Validator getValidator() {
		return this.validator;
	}

	public CFDataModel getDataModel() {
		return this.dataModel;
	}

}
