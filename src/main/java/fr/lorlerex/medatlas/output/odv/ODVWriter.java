/*
 * Converts the stations of a Medatlas input into an ODV spreadsheet text file written in
 * ISO-8859-1, with "//" comment lines followed by one tab-separated header row and the data rows.
 * The constructor opens the output file; write then runs writeFile, which builds the shared column
 * list, writes the generated-by line and the user comments, then the SeaDataNet references and the
 * parameter mapping, and finally each station's rows. Before anything column-related is written,
 * every data line is scanned once to drop columns holding only default values, and the data reader
 * is then replaced by a fresh one for the writing pass. The column list and the per-code default
 * flags are read by the header, the mapping, the array sizing and the row builders, so all of
 * these stay in step. On any failure the partial file is deleted, and the writer is closed in
 * every case.
 */
package fr.lorlerex.medatlas.output.odv;

import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.exceptions.MedatlasWriterException;
import fr.lorlerex.medatlas.input.DataReader;
import fr.lorlerex.medatlas.input.MedatlasInputFileManager;
import fr.lorlerex.medatlas.input.MedatlasValidator;
import fr.lorlerex.medatlas.input.MetadataReader;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.medatlas.output.Writer;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.ZTools;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference.SDN_REFERENCE_ROLE;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import sdn.vocabulary.interfaces.VocabularyException;

public class ODVWriter extends Writer {

	private static final Logger logger = LogManager.getLogger(ODVWriter.class);
	public static final String ODV_EXTENSION = ".txt";
	/**
	 * Medatlas codes with special roles: pressure and depth are primary variables, DPSF also
	 * counts as depth for profiles, and time_ISO8601 is a column built from the date and time
	 * values of each line.
	 */
	private static final String pres_code = "PRES";
	private static final String depth_code = "DEPH";
	private static final String depthBelowSeaFloor_code = "DPSF";
	private static final String depth_unit = "[meter]";
	private static final String isodate_code = "time_ISO8601";
	private String originatorSoftwareName;
	private String originatorSoftwareVersion;
	/**
	 * Reset to zero at the start of each writeFile call.
	 */
	protected int numLine = 0;
	private MetadataReader metadataReader;
	/**
	 * Replaced by a new reader from the input manager once the default-value scan has read every
	 * station's lines to the end.
	 */
	private DataReader dataReader;
	/**
	 * Opened by checkOutputFile in the constructor, so the file is created or truncated as soon as
	 * the writer is built; write closes it.
	 */
	protected java.io.Writer outputFileWriter = null;
	/**
	 * Rebuilt for each row written, holding either the station's leading columns or an empty
	 * header for its continuation rows.
	 */
	private OdvStationHeader sdnStationHeader;
	/**
	 * True when the input has DEPH, or DPSF for profiles; writeDataProfile checks it when a DEPH
	 * column is written.
	 */
	private boolean depthExists;
	/**
	 * True for trajectories and time series without a DEPH column: the DEPH column is then added
	 * to the column list and filled from the station's sensor depth rather than from the data
	 * lines.
	 */
	private boolean useSensorDepth;
	/**
	 * Ordered output columns shared by all stations; each code whose hasNonDefaultValues entry is
	 * true yields one value column and one quality column.
	 */
	private List<MedatlasParameter> lstGlobalParams;
	/**
	 * Per parameter code, whether any data line holds a value other than the station's declared
	 * default. It is read through unboxing by createDataString, writeSemanticHeader and
	 * constructHeaderData, so every code in lstGlobalParams must have an entry by then, or those
	 * reads fail with a NullPointerException.
	 */
	private HashMap<String, Boolean> hasNonDefaultValues;
	/**
	 * References other than CDI, CSR and ship, nested by type, then role, then href, then scope
	 * (EDMO code, separator, local CDI id). Hrefs that every station carries are moved out to
	 * commonList once reading is done.
	 */
	private LinkedHashMap<String, LinkedHashMap<SDN_REFERENCE_ROLE, LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>>> mapByType;
	/**
	 * CDI, CSR and ship references keyed by station scope; the CSR and ship maps may also hold one
	 * entry under "ALL", built from the cruise when a station carries none.
	 */
	private LinkedHashMap<String, SdnXLinkReference> mapSdnRefCdiId;
	private LinkedHashMap<String, SdnXLinkReference> mapSdnRefCsr;
	private LinkedHashMap<String, SdnXLinkReference> mapSdnRefShip;
	/**
	 * References written once for the whole file because each station has one with the same type,
	 * role and href.
	 */
	private List<SdnXLinkReference> commonList;

	/**
	 * Opens the output file at once and takes both readers from the input manager; the metadata
	 * reader's input type (profile, trajectory or time series) drives the column choice and the
	 * row layout later on.
	 */
	public ODVWriter(MedatlasInputFileManager medatlasInputFileManager,
			String outputFileAbsolutePath, String originatorSoftwareName,
			String originatorSoftwareVersion) throws MedatlasWriterException {
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		input = medatlasInputFileManager;
		depthExists = false;
		useSensorDepth = false;
		lstGlobalParams = new ArrayList<MedatlasParameter>();
		commonList = new ArrayList<SdnXLinkReference>();
		checkOutputFile(outputFileAbsolutePath);
		dataReader = input.getDataReader();
		metadataReader = input.getMetadataReader();
		hasNonDefaultValues = new HashMap<String, Boolean>();
		this.outputFileAbsolutePath = outputFileAbsolutePath;

	}

	/**
	 * An exception from writeFile deletes the partial file and is rethrown with only its message
	 * kept. The finally block then closes the writer, which deleteOutputFile may already have
	 * closed, and an exception thrown by that close replaces whatever the try or catch threw.
	 */
	@Override
	public void write(List<Station> stationsToWrite) throws MedatlasWriterException {
		
		try {
		    writeFile(stationsToWrite);
		}
		catch (Exception e) {
			deleteOutputFile();
		    throw new MedatlasWriterException(e.getMessage());
		}
		finally {
			try {
				closeOutput();
			} 
			catch (Exception e) {
					throw new MedatlasWriterException(e.getMessage());
			}
		}
	
	}


	/**
	 * The writer is closed before the delete so the file handle is released; failures in either
	 * step are only printed, so write still reports the original error.
	 */
	private void deleteOutputFile() {
		File out = new File(outputFileAbsolutePath);
		if (out.exists()) {
			try {
				outputFileWriter.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				FileUtils.forceDelete(out);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The order of steps matters: createParamList fills lstGlobalParams and marks synthetic
	 * columns as non-default, and detectAllDefaultValuesParameters must run before
	 * writeSemanticHeader and writeStations, which both read hasNonDefaultValues. createParamList
	 * appends to lstGlobalParams, which only the constructor creates, so each call adds the
	 * columns again.
	 */
	public final void writeFile(List<Station> stationsToWrite) throws MedatlasWriterException {

		numLine = 0;
		createParamList(stationsToWrite);
		try {
			writeUserComments();
		} catch (IOException e1) {
			throw new MedatlasWriterException(e1);
		}
		try {
			writeExternalRef(stationsToWrite);
		} catch (SDNXLinkException e) {
			throw new MedatlasWriterException(e);
		} catch (IOException e) {
			throw new MedatlasWriterException(e);
		} catch (SDNXLinkBODCException e) {
			throw new MedatlasWriterException(e);
		}

		try {
			detectAllDefaultValuesParameters(stationsToWrite);
			writeSemanticHeader(stationsToWrite);
			writeStations(stationsToWrite);
					
		} catch (Exception e) {
			throw new MedatlasWriterException(e);
		}
	}

	/**
	 * Any IOException here, including an unknown charset or an unwritable path, becomes a writer
	 * exception naming only the path. Characters outside ISO-8859-1 are replaced by the encoder
	 * rather than causing an error.
	 */
	protected void checkOutputFile(String outputFilePath) throws MedatlasWriterException {

		outputFileWriter = null;
		try {
			outputFileWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(outputFilePath), "ISO-8859-1"));
		}
		catch (IOException e) {
			throw new MedatlasWriterException("Error creating file " + outputFilePath);
		}
	
	}

	private void closeOutput() throws MedatlasWriterException {

		if (outputFileWriter != null) {
			try {
				outputFileWriter.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw new MedatlasWriterException(e);
			}
		}
	}

	/**
	 * Collects each parameter code once, in order of first appearance over all stations. A code
	 * already seen must have the same P01, fall-rate L33 and instrument L22 codes as its first
	 * occurrence, or the whole write is refused. The type-specific blocks then put primary or
	 * synthetic columns first, and the final loop appends the rest. Example for a time series with
	 * YEAR, MNTH, DAYX, TIME, LATX, LONX, PRES and TEMP: the list becomes time_ISO8601 and DEPH
	 * (both synthetic), then PRES, then TEMP.
	 */
	private void createParamList(List<Station> stationsToWrite) throws MedatlasWriterException {

		MedatlasValidator.InputType type = metadataReader.getInputType();
		Map<String, MedatlasParameter> firstParameterByCode = new HashMap<String, MedatlasParameter>();
		List<MedatlasParameter> allStationsParams = new ArrayList<MedatlasParameter>();
		for (Station st : stationsToWrite) {
			// collect all parameters of the file, in order of appearance
			for (int i = 0; i < st.getParametersMap().size(); i++) {
				String paramCode = st.getParametersMap().get(i).getCode();
				MedatlasParameter parameter = st.getParamFromP09(paramCode);
				if (!firstParameterByCode.containsKey(paramCode)) {
					// new parameter
					firstParameterByCode.put(paramCode, parameter);
					allStationsParams.add(parameter);
				} 
				else {
					// parameter already exists in map, check if instruments informations are the same
					MedatlasParameter existingParameter = firstParameterByCode.get(paramCode);
					if (!parameter.getCodeP01().equals(existingParameter.getCodeP01())
						|| !parameter.getFall_rate_L33_code().equals(existingParameter.getFall_rate_L33_code()) 
						|| !parameter.getInstrument_L22_code().equals(existingParameter.getInstrument_L22_code())) {
						throw new MedatlasWriterException("This file has multiple stations having same parameter with different intruments. Please split into mono station files.");
					}
				}
			}
		}
			
		// For profiles and trajectories, any DEPH and PRES columns lead, in the order they first
		// appeared; the final loop skips them so they are not listed twice.
		switch (type) {
		case PROFILE:
		case TRAJECTORY:
			// depth and pressure come first
			for (MedatlasParameter param : allStationsParams) {
				if (param.getCode().equals(depth_code) || param.getCode().equals(pres_code)) {
					lstGlobalParams.add(param);
				}
			}
			break;
		default:
			break;
		}

		// basic checks
		switch (type) {
		case PROFILE:
			// DPSF alone is enough to count as depth. If neither depth nor pressure is present,
			// the problem is only logged here; writeDataProfile later refuses the station.
			if (firstParameterByCode.containsKey(depth_code) || firstParameterByCode.containsKey(depthBelowSeaFloor_code)) {
				depthExists = true;
			} 
			else if (firstParameterByCode.containsKey(pres_code)) {
				depthExists = false;
				useSensorDepth = false;
			} 
			else {
				logger.error("Profile shall contain DEPTH or PRES as primary variable. None was found");
			}
			break;
			
		case TRAJECTORY:
			// The synthetic DEPH is appended after any PRES column and marked non-default, so it
			// is always written even though no data line holds it.
			if (!firstParameterByCode.containsKey(depth_code)) {
				// DEPTH must be added to parameter's list on MEtadata header
				// record but not on data line
				depthExists = false;
				useSensorDepth = true;
				lstGlobalParams.add(newDEPH());
				hasNonDefaultValues.put(depth_code, true);
			} 
			else {
				depthExists = true;
			}
			break;
			
		case TIMESERIES:
			// check time_ISO8601
			if (!firstParameterByCode.containsKey(isodate_code)) {
				logger.debug("-- -- -- complete Parameters with time_ISO8601");
				// create a new parameter time_ISO8601 to be added to the parameter list
				// but not to the data lines
				MedatlasParameter newParameter = newTime();
				lstGlobalParams.add(newParameter);
				hasNonDefaultValues.put(newParameter.getCode(), true);
			} 
			// check Depth
			if (!firstParameterByCode.containsKey(depth_code)) {
				// DEPTH must be added to parameter's list on MEtadata header
				// record but not on data line
				depthExists = false;
				useSensorDepth = true;
				lstGlobalParams.add(newDEPH());
				hasNonDefaultValues.put(depth_code, true);
			} 
			else {
				depthExists = true;
				lstGlobalParams.add(firstParameterByCode.get(depth_code));
			}
			// check pressure
			if (firstParameterByCode.containsKey(pres_code)) {
				lstGlobalParams.add(firstParameterByCode.get(pres_code));
			}
			break;
			
		default:
			break;
		}
		// add all other parameters except date, time, position, bathymetry, depth and pres of each station
		for (MedatlasParameter param : allStationsParams) {
			String key = param.getCode();
			if ((!key.equals(depth_code)) 
					&& (!key.equals(pres_code)) 
					&& (!key.equals(isodate_code))
					&& (!key.equals("YEAR"))
					&& (!key.equals("MNTH"))
					&& (!key.equals("DAYX"))
					&& (!key.equals("TIME"))
					&& (!key.equals("DATE"))
					&& (!key.equals("LATX"))
					&& (!key.equals("LONX"))
					&& (!key.equals("BATH"))) {
				lstGlobalParams.add(param);
			}
		}
	}

	/**
	 * Builds the synthetic ISO 8601 time column. A vocabulary failure is only logged, so the
	 * parameter is returned without the codes that failed to be set.
	 */
	private MedatlasParameter newTime() {
		MedatlasParameter param = new MedatlasParameter();
		param.setCode(isodate_code);
		param.setUnit("YYYY-MM-DDThh:mm:ss.sss");
		param.setmedatlasUnit("YYYY-MM-DDThh:mm:ss.sss");
		try {
			param.setCodeP01("DTUT8601");
			param.setUnitCode("TISO");
		} catch (VocabularyException e) {
			logger.error(e.getMessage());
		}
		return param;
	}

	/**
	 * Builds the synthetic depth column. The column header row uses the Medatlas unit "meter",
	 * while depth_unit is the unit set on the parameter; vocabulary failures are only logged.
	 */
	private MedatlasParameter newDEPH() {
		MedatlasParameter depthParameter = new MedatlasParameter();
		depthParameter.setCode(depth_code);
		depthParameter.setUnit(depth_unit);
		depthParameter.setmedatlasUnit("meter");
		try {
			depthParameter.setCodeP01("ADEPZZ01");
			depthParameter.setUnitCode("ULAA");
		} catch (VocabularyException e) {
			logger.error(e.getMessage());
		}
		return depthParameter;

	}

	/**
	 * Each line is written with a "//" prefix. Cruise comment lines are split on the platform line
	 * separator, and empty lines and earlier generated-by lines are skipped, so converting an
	 * already converted file does not repeat that line. A bare "//" line closes the block.
	 */
	private void writeUserComments() throws IOException {

		// genereted by string
		outputFileWriter.write("//"
				+ SDNTools.getGeneratedByString(Format.ODV_SDN, input.getMetadataReader().getInputType().toString(),
						ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(), originatorSoftwareName, originatorSoftwareVersion));
		outputFileWriter.write(System.getProperty("line.separator"));

		// cruise comments
		String[] comments = metadataReader.getCruise().getComment()
				.split(System.getProperty("line.separator"));

		for (int i = 0; i < comments.length; i++) {
			if (!comments[i].isEmpty() && !SDNTools.isGeneratedByStringLine(comments[i])) {
				outputFileWriter.write("//" + comments[i]);
				outputFileWriter.write(System.getProperty("line.separator"));
			}
		}

		outputFileWriter.write("//");
		outputFileWriter.write(System.getProperty("line.separator"));

		// cdi comments
		List<Station> stList = metadataReader.getCruise().getStationList();
		boolean isUserCommentPresent = false;
		for (Station station : stList) {
			String localCdiId = station.getLocalcdiId();
			comments = station.getComment().substring("Comment.".length())
					.trim().split(System.getProperty("line.separator"));
			for (int i = 0; i < comments.length; i++) {
				String commentLine = comments[i].trim();
				if (!commentLine.isEmpty()) {
					isUserCommentPresent = true;
					String lineToWrite = (i == 0 ? "//" + localCdiId + ": " : "//");
					lineToWrite += commentLine;
					outputFileWriter.write(lineToWrite);
					outputFileWriter.write(System.getProperty("line.separator"));
				}
			}
		}
		if (isUserCommentPresent) {
			outputFileWriter.write("//");
			outputFileWriter.write(System.getProperty("line.separator"));
		}

	}

	/**
	 * References must be read and grouped before any of them is written, because the grouping
	 * decides which ones are common and which are per station.
	 */
	private void writeExternalRef(List<Station> stationsToWrite) throws SDNXLinkException, IOException, SDNXLinkBODCException {

		readStationsSdnRef(stationsToWrite);
		writeSdnRef(stationsToWrite);
	}

	/**
	 * Each reference of each station is sorted into CDI, CSR, ship or other, under the scope built
	 * from that station's EDMO code and local CDI id. Missing CDI, CSR and ship references are
	 * then built by default, and finally the other references that every station shares are moved
	 * to commonList.
	 */
	private void readStationsSdnRef(List<Station> stationsToWrite) throws SDNXLinkException, SDNXLinkBODCException {

		mapByType = new LinkedHashMap<String, LinkedHashMap<SDN_REFERENCE_ROLE, LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>>>();
		mapSdnRefCdiId = new LinkedHashMap<String, SdnXLinkReference>();
		mapSdnRefCsr = new LinkedHashMap<String, SdnXLinkReference>();
		mapSdnRefShip = new LinkedHashMap<String, SdnXLinkReference>();

		for (Station s : stationsToWrite) {
			boolean cdiExistInInputFile = false;
			boolean csrExistInInputFile = false;
			boolean shipExistInInputFile = false;
			
			// sort the references of the station by kind
			ListIterator<SdnXLinkReference> sdnReferencesIterator = s.getXLinkReferences().listIterator();
			while (sdnReferencesIterator.hasNext()) {
				SdnXLinkReference ref = sdnReferencesIterator.next();
				final String scope = s.getEdmoCode() + SdnXLinkReference.scopeSeparator + s.getLocalcdiId();
				
				// Integer.parseInt is not guarded here, so a non-numeric EDMO code on a station
				// that carries references aborts the write, while the default CDI path below only
				// logs the same problem.
				if (ref.isCdiReference(Integer.parseInt(s.getEdmoCode()), s.getLocalcdiId())) {
					// CDI REFERENCE
					ref.setScope(s.getEdmoCode() + SdnXLinkReference.scopeSeparator + s.getLocalcdiId());
					// A second CDI reference for the same station replaces the first, since both
					// use the same scope key.
					mapSdnRefCdiId.put(scope, ref);
					cdiExistInInputFile = true;
					
					
				} else if (ref.isCsrReference()) {
					// CSR REFERENCE
					mapSdnRefCsr.put(scope, ref);
					csrExistInInputFile = true;
					try {
						// A CSR reference that fails its check is still kept and written; the
						// failure is only logged as a warning.
						ref.checkAsCsr();
					} catch (Exception e) {
						logger.warn(e.getMessage());
					}
					
				} else if (ref.isShipReference()) {
					// SHIP REFERENCE
					mapSdnRefShip.put(scope, ref);
					shipExistInInputFile = true;
					
				} else {

					// all references except ship and cdi

					final String type = ref.getType();
					final SDN_REFERENCE_ROLE role = ref.getRole();
					final String href = ref.getHref();

					// research in the big map...
					if (!mapByType.containsKey(type)) {
						// type doesn't exist
						// 1 -> create all maps
						mapByType.put(type, createMapByRole(role, href, scope, ref));
					} 
					else {
						// type exists
						if (!mapByType.get(type).containsKey(role)) {
							// role doesn't exist
							// 2 -> create role and following maps
							mapByType.get(type).put(role, createMapByHref(href, scope, ref));
						} 
						else {
							// role exist
							if (!mapByType.get(type).get(role).containsKey(href)) {
								// href doesn't exist
								// 3 -> create href and following maps
								mapByType.get(type).get(role).put(href, createMapByScope(scope, ref));
							} 
							else {
								// href exists
								// 4-> add new entry to thir map
								mapByType.get(type).get(role).get(href).put(scope, ref);
							}
						}
					}

				}
			}
			
			// check if reference does not exist in metadata for station
			if (!cdiExistInInputFile) {
				
				// A CDI reference is always produced for a station that lacks one, unless its EDMO
				// code is not a number, in which case the station gets no CDI line.
				SdnXLinkReference ref = new SdnXLinkReference();
				final String scope = s.getEdmoCode() + SdnXLinkReference.scopeSeparator + s.getLocalcdiId();
				
				try {
					ref.setAsCdi(Integer.valueOf(s.getEdmoCode()), s.getLocalcdiId(), true);
					mapSdnRefCdiId.put(scope, ref);
				}
				 catch (NumberFormatException e) {
					logger.error("invalid EDMO code " + s.getEdmoCode() + " in station " + s.getLocalcdiId());
				} catch (SDNXLinkException e) {
					throw e;
				} catch (SDNXLinkBODCException e) {
					throw e;
				}
				
			}

			if (!csrExistInInputFile) {
				// creating default CSR reference
				final SdnXLinkReference ref = new SdnXLinkReference();
				try {
					// The default CSR comes from the cruise reference and is added only if it
					// checks as valid and existing; any exception here is swallowed, so a failed
					// lookup just leaves the CSR out. The "ALL" key is overwritten station after
					// station, so at most one such entry remains.
					ref.setAsCsr(Integer.valueOf(s.getEdmoCode()), input.getCruise().getReference());
					if (ref.isCsrValidAndExist()) {
						mapSdnRefCsr.put("ALL", ref);
						logger.info("CSR reference added for station " + s.getLocalcdiId());
					}
				}
				catch (Exception e) {
					// CSR could not be added
				}
			}
			
			if (!shipExistInInputFile) {
				final SdnXLinkReference ref = new SdnXLinkReference();
				try {
					// The default ship reference comes from the cruise ship code, again under the
					// single "ALL" key.
					ref.setAsShipReference(input.getCruise().getShipcode());
					mapSdnRefShip.put("ALL", ref);
				}
				catch (NumberFormatException e) {
					logger.error("invalid EDMO code " + s.getEdmoCode() + " in station " + s.getLocalcdiId());
				} catch (SDNXLinkException e) {
					throw e;
				} catch (SDNXLinkBODCException e) {
					throw e;
				}
			}
		}

		// extract common SDN_Ref for all stations
		commonList = new ArrayList<SdnXLinkReference>();
		// The key sets are copied into lists before the loops, so removing an href from the map
		// inside them does not break the iteration with a ConcurrentModificationException.
		List<String> typesKeys = new ArrayList<String>(mapByType.keySet());
		for (String keyType : typesKeys) {
			List<SDN_REFERENCE_ROLE> rolesKeys = new ArrayList<SDN_REFERENCE_ROLE>(
					mapByType.get(keyType).keySet());
			for (SDN_REFERENCE_ROLE keyRole : rolesKeys) {
				List<String> refsKeys = new ArrayList<String>(mapByType.get(keyType).get(keyRole).keySet());
				for (String keyHref : refsKeys) {
					// remove ref from big map and add value to commonList
					HashMap<String, SdnXLinkReference> mapByHref = mapByType.get(keyType).get(keyRole).get(keyHref);
					// The inner map holds one entry per station scope, so its size equals the
					// number of stations only when every station has this href. Example: with
					// three stations, an href on all three is written once in the common block,
					// while one on two stations keeps both entries. Only the first entry is kept
					// for the common list, and the break stops after it.
					if (mapByHref.size() == stationsToWrite.size()) {
						for (Iterator<String> iterator = mapByHref.keySet().iterator(); iterator.hasNext();) {
							String scopeKey = iterator.next();
							commonList.add(mapByHref.get(scopeKey));
							break;
						}
						mapByType.get(keyType).get(keyRole).remove(keyHref);
					} 
					else {
						for (String scopeKey : mapByHref.keySet()) {
							// References kept per station get their scope set to the station key,
							// so each is written tied to its own station.
							mapByHref.get(scopeKey).setScope(scopeKey);
						}
					}
				}
			}
		}
	}

	private void writeSdnRef(List<Station> stationsToWrite) throws IOException {

		// Order of output: common references, one CSR line, one ship line, every CDI line, then
		// the remaining per-station references in insertion order.
		if (metadataReader.isSdnRefExist() 
				|| !mapSdnRefCdiId.isEmpty() 
				|| !mapSdnRefCsr.isEmpty()
				|| !mapSdnRefShip.isEmpty()) {

			// all refs
			boolean isMultiStation = (stationsToWrite.size() > 1);
			// common references
			for (ListIterator<SdnXLinkReference> itCommon = commonList.listIterator(); itCommon.hasNext();) {
				outputFileWriter.write("//" + itCommon.next());
				outputFileWriter.write(System.getProperty("line.separator"));
			}

			// csr
			if ((mapSdnRefCsr.size() != 1 || !mapSdnRefCsr.containsKey("ALL")) 
					&& mapSdnRefCsr.size() > 1
					&& mapSdnRefCsr.size() != stationsToWrite.size()) {
				logger.warn("found " + mapSdnRefCsr.size() + " CSR references, expected " + stationsToWrite.size());
			}
			for (Iterator<Entry<String, SdnXLinkReference>> entryCsr = mapSdnRefCsr.entrySet().iterator(); entryCsr.hasNext();) {
				Entry<String, SdnXLinkReference> entry = entryCsr.next();
				outputFileWriter.write("//" + entry.getValue().toString(false));
				outputFileWriter.write(System.getProperty("line.separator"));
				break;
			}
			
			
			// ship
			if ((mapSdnRefShip.size() != 1 || !mapSdnRefShip.containsKey("ALL"))
					&& mapSdnRefShip.size() > 1
					&& mapSdnRefShip.size() != stationsToWrite.size()) {
				logger.warn("found " + mapSdnRefShip.size() + " SHIP references, expected " + stationsToWrite.size());
			}
			for (Iterator<Entry<String, SdnXLinkReference>> entryShip = mapSdnRefShip.entrySet().iterator(); entryShip.hasNext();) {
				Entry<String, SdnXLinkReference> entry = entryShip.next();
				outputFileWriter.write("//" + entry.getValue().toString(false));
				outputFileWriter.write(System.getProperty("line.separator"));
				break;
			}
			
			// cdi references
			for (Entry<String, SdnXLinkReference> entryCdi : mapSdnRefCdiId.entrySet()) {
				// CDI lines are always formatted with true, while the remaining references use
				// true only when more than one station is written.
				outputFileWriter.write("//" + entryCdi.getValue().toString(true));
				outputFileWriter.write(System.getProperty("line.separator"));
			}
	
			
			
			// other references
			for (Entry<String, LinkedHashMap<SDN_REFERENCE_ROLE, LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>>> entryType : mapByType.entrySet()) {
				for (Entry<SDN_REFERENCE_ROLE, LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>> entryRole : entryType.getValue().entrySet()) {
					for (Entry<String, LinkedHashMap<String, SdnXLinkReference>> entryHRef : entryRole.getValue().entrySet()) {
						for (Entry<String, SdnXLinkReference> entryScope : entryHRef.getValue().entrySet()) {
							outputFileWriter.write("//" + entryScope.getValue().toString(isMultiStation));
							outputFileWriter.write(System.getProperty("line.separator"));
						}
					}
				}
			}

		}
	}

	/**
	 * The mapping line filter, the hasNonDefaultValues flag, is the same one used by the column
	 * header and the data arrays, so there is exactly one mapping line for each written column
	 * pair.
	 */
	private void writeSemanticHeader(List<Station> stationsToWrite) throws IOException {

		// semantic header
		outputFileWriter.write("//SDN_parameter_mapping");
		outputFileWriter.write(System.getProperty("line.separator"));

		// write parameter mapping
		
		for (ListIterator<MedatlasParameter> it = lstGlobalParams.listIterator(); it.hasNext();) {
			MedatlasParameter param = it.next(); 
			if (hasNonDefaultValues.get(param.getCode())) {
				SDNMappingParameter mappingParam = new SDNMappingParameter(param.getCode(), param.getCodeP01(),
						param.getInstrument_L22_code(), param.getFall_rate_L33_code(), param.getUnitCode());
				outputFileWriter.write("//" + mappingParam.toString());
				outputFileWriter.write(System.getProperty("line.separator"));
			}
		}
		outputFileWriter.write("//");
		outputFileWriter.write(System.getProperty("line.separator"));

	}

	/**
	 * Relies on the data reader having been replaced after the default-value scan, since
	 * writeDatas reads each station's lines again from the start.
	 */
	private void writeStations(List<Station> stationsToWrite) throws Exception {
		
		outputFileWriter.write(constructHeaderData());
		outputFileWriter.write(System.getProperty("line.separator"));
		for (Station st : stationsToWrite) {
			writeDatas(st);
		}

	}

	/**
	 * Reads every data line of every station to decide which columns to keep. A code not yet in
	 * hasNonDefaultValues starts as false, while synthetic columns were already set to true and
	 * stay true. Any value whose string differs from the station's declared default for that
	 * column sets its flag to true for good, across all stations; codes that a station lacks are
	 * skipped for it. Example: if every TEMP value equals TEMP's default in every station, TEMP is
	 * left out of the mapping, the header and the rows.
	 */
	private void detectAllDefaultValuesParameters(List<Station> stationsToWrite) throws Exception {
		 
		for (Station station : stationsToWrite) {
			station.resetRealDataLinesNb();
			List<Value> medatlasDataLine = dataReader.getStationDataFirstLineAsList(station);
			
			// check if line contains all dsta for this station : length = to length of header
			if (medatlasDataLine != null && (medatlasDataLine.size() < station.getParametersMap().size())) {
				// The reader has already moved past the line it returned, hence the minus one in
				// the reported line number. A line with fewer values than the station header
				// declares aborts the whole write.
				throw new Exception("line " + (dataReader.getCurrentStationLine()-1) 
				+ " does not seem to be a record line: "
				+ station.getParametersMap().size() + " parameter defined in header, but "
				+ medatlasDataLine.size() + " columns found in data line.");
			}
				
			// at the beginning, assume all values are default
			for (MedatlasParameter param : lstGlobalParams) {
				if (!hasNonDefaultValues.containsKey(param.getCode())) {
					hasNonDefaultValues.put(param.getCode(), false);
				}
			}
			while (medatlasDataLine != null) {
				for (MedatlasParameter param : lstGlobalParams) {
					Integer medatlasIndex = station.getParameterIndex(param.getCode());
					if (medatlasIndex != null) {
						String value = medatlasDataLine.get(medatlasIndex).getValue().toString();
						if (!value.equals(station.getParametersMap().get(medatlasIndex).getDefault())) {
							hasNonDefaultValues.put(param.getCode(), true);
						}
					}
				}
				medatlasDataLine = dataReader.getStationNextDataLineAsList(station);
				
				// check if line contains all dsta for this station : length = to length of header
				if (medatlasDataLine != null && (medatlasDataLine.size() < station.getParametersMap().size())) {
					throw new Exception("line " + (dataReader.getCurrentStationLine()-1) 
					+ " does not seem to be a record line: "
					+ station.getParametersMap().size() + " parameter defined in header, but "
					+ medatlasDataLine.size() + " columns found in data line.");
				}
			}
		}
		// reset reader
		dataReader = input.getNewDataReader();
	}

	/**
	 * The trajectory branch is the only one that reads the extra arguments, so this overload
	 * serves profiles and time series, which take date and position from the station itself.
	 */
	private void writeMandatoryColumns(Station st) throws Exception {

		
			writeMandatoryColumns(st, null, null, null, null, null);
	}

	/**
	 * Builds and writes the nine leading columns of a station's first row, followed by a tab so
	 * the data columns follow directly. Positions always get a sign and six decimals, with US
	 * symbols for a '.' decimal point: latitude 43.5 becomes "+43.500000" and longitude -5.25
	 * becomes "-5.250000". Every failure is logged and rethrown, which aborts the write.
	 */
	private void writeMandatoryColumns(Station st, String odvStationNb, String dateTime, 
			String longitude,String latitude, String bath) throws Exception {

		DecimalFormat dfLat = new DecimalFormat( "+#0.000000;-#0.000000", new DecimalFormatSymbols( Locale.US ));
		DecimalFormat dfLon = new DecimalFormat( "+##0.000000;-##0.000000", new DecimalFormatSymbols( Locale.US ));
	
		sdnStationHeader = new OdvStationHeader(input.getMetadataReader().getInputType());
		sdnStationHeader.setDataType(st.getDataType());
		sdnStationHeader.setEdmoCode(st.getEdmoCode());
		sdnStationHeader.setIdentifier(st.getLocalcdiId());
		
		switch (metadataReader.getInputType()) {
			case PROFILE:
				sdnStationHeader.setStationNumber(st.getNumber());
				try {
					sdnStationHeader.setDateTimeStation(DateTools.getUTCLongAsString(st.getDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS"));
				} catch (Exception e) {
					logger.error(e.getMessage());
					throw e;
				}
				
				
				try {
					sdnStationHeader.setLatitude(dfLat.format(st.getLatitude()));
					sdnStationHeader.setLongitude(dfLon.format(st.getLongitude()));
				}
				catch(Exception e) {
					logger.error(e.getMessage());
					throw e;
				}
				
				if (st.getBottomDepth() == null) {
					sdnStationHeader.setBottomDepth("");
				}
				else {
					sdnStationHeader.setBottomDepth(st.getBottomDepth().toString());
				}
				break;
		
			case TRAJECTORY:
				// For trajectories, each data line is its own station: its number, date, position
				// and bottom depth come from the caller's per-line values, and an empty latitude
				// or longitude, meaning the default value, is refused.
				sdnStationHeader.setStationNumber(odvStationNb);
				
				try {
					sdnStationHeader.setDateTimeStation(dateTime);
				} catch (Exception e) {
					logger.error(e.getMessage());
					throw e;
				}
				
				try {
					if (latitude.equals("")) {
						throw new OdvException("Latitude is mandatory. Value can not be default.");
					}
					sdnStationHeader.setLatitude(dfLat.format(Double.valueOf(latitude)));
				}
				catch(Exception e) {
					logger.error(e.getMessage());
					throw e;
				}
				
				try {
					if (longitude.equals("")) {
						throw new OdvException("Longitude is mandatory. Value can not be default.");
					}
					sdnStationHeader.setLongitude(dfLon.format(Double.valueOf(longitude)));
				}
				catch(Exception e) {
					logger.error(e.getMessage());
					throw e;
				}
				
				if (bath == null) {
					sdnStationHeader.setBottomDepth("");
				}
				else {
					sdnStationHeader.setBottomDepth(bath);
				}
				break;
			case TIMESERIES:
				sdnStationHeader.setStationNumber(st.getNumber());
				try {
					sdnStationHeader.setDateTimeStation(DateTools.getUTCLongAsString(st.getDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS"));
				} catch (Exception e) {
					logger.error(e.getMessage());
					throw e;
				}
				
				
				try {
					sdnStationHeader.setLatitude(dfLat.format(st.getLatitude()));
					sdnStationHeader.setLongitude(dfLon.format(st.getLongitude()));
				}
				catch(Exception e) {
					logger.error(e.getMessage());
					throw e;
				}
				
				if (st.getBottomDepth() == null) {
					sdnStationHeader.setBottomDepth("");
				}
				else {
					sdnStationHeader.setBottomDepth(st.getBottomDepth().toString());
				}
				break;
			default:
				break;


		}
		
		
		try {
			// The record line count comes from the station's own count, not from the number of
			// rows actually written.
			sdnStationHeader.setRecordLines(st.getNbRecords());
			outputFileWriter.write(sdnStationHeader.getOdvTranslation(metadataReader.getCruise().getName()) + "\t");
		}
		catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * An input type other than the three handled ones writes no data rows for the station.
	 */
	private void writeDatas(Station st) throws Exception {

		MedatlasValidator.InputType type = metadataReader.getInputType();

		switch (type) {
		case PROFILE:
			writeDataProfile(st);
			break;
		case TRAJECTORY:
			writeDataTrajectory(st);
			break;
		case TIMESERIES:
			writeDataTimeSeries(st);
			break;
		default:
			break;
		}
	}

	/**
	 * Two slots are reserved per kept column, one for the value and one for its quality flag; with
	 * four columns of which three are kept, the array has six slots. The same array is reused for
	 * every line of a station, and each kept column fills its two slots on every line.
	 */
	private String[] createDataString() {
		int nbParam = 0;
		for (MedatlasParameter param : lstGlobalParams) {
			if (hasNonDefaultValues.get(param.getCode())) {
				nbParam += 2; // warning: +2 because of Quality Value for each
								// param
			}
		}
		return new String[nbParam];
	}

	
	/**
	 * Only a station's first row carries its leading columns; later rows start with an empty
	 * station header, so ODV reads them as the same station. A value equal to the column's
	 * declared default is written as an empty string, and a column the station lacks is written
	 * empty with quality flag "9".
	 */
	private void writeDataProfile(Station st) throws Exception {

		boolean primaryFound = false;
		int index = 0;
		
		String[] datasSt = createDataString();

		// insert lines, one by one
		st.resetRealDataLinesNb();

		
		
		try {
			int lineNb = 0;
			// The next line is read and checked before the current row is written, so a short next
			// line aborts the station without writing the row already built.
			List<Value> medatlasDataLine = dataReader.getStationDataFirstLineAsList(st);
			// check if line contains all dsta for this station : length = to length of header
			if (medatlasDataLine != null && (medatlasDataLine.size() < st.getParametersMap().size())) {
					throw new Exception("line " + (dataReader.getCurrentStationLine()-1) 
						+ " does not seem to be a record line: "
						+ st.getParametersMap().size() + " parameter defined in header, but "
						+ medatlasDataLine.size() + " columns found in data line.");
			}
		
			while (medatlasDataLine != null) {
	
				index = 0;
				primaryFound = false;
	
				for (MedatlasParameter param : lstGlobalParams) {
					
					if (param.getCode().equals(depth_code)) {
						primaryFound = true;
						if (!depthExists) {
							// we must compute the depth from pressure and Lat
							int presIndex = st.getParameterIndex(pres_code);
							String value = medatlasDataLine.get(presIndex).getValue().toString();
							MedatlasParameter stationParam = st.getParametersMap().get(presIndex);
							
							if (value.equals(stationParam.getDefault())) {
								value = "";
							}
	
							datasSt[index] = ZTools.computeDepth(value, st.getLatitude());
							index++;
							datasSt[index] = String.valueOf(medatlasDataLine.get(presIndex).getQualityValue());
							index++;
						} 
						else {
							Integer medatlasIndex = st.getParameterIndex(param.getCode());
							if (medatlasIndex != null) {
								if (hasNonDefaultValues.get(param.getCode())) {
									String value = medatlasDataLine.get(medatlasIndex).getValue().toString();
									MedatlasParameter stationParam = st.getParametersMap().get(medatlasIndex);
									
									if (value.equals(stationParam.getDefault())) {
										value = "";
									}
									datasSt[index] = value;
									index++;
									datasSt[index] = String.valueOf(medatlasDataLine.get(medatlasIndex).getQualityValue());
									index++;
								}
							} else if (hasNonDefaultValues.get(param.getCode())) { // parameter not in medatlas header
								// => empty
								datasSt[index] = "";
								index++;
								datasSt[index] = "9";
								index++;
							}
						}
					} 
					else {
						if (param.getCode().equals(pres_code) || param.getCode().equals(depthBelowSeaFloor_code)) {
							primaryFound = true;
						}
						// Any failure while reading this column, such as an index past the end of
						// the line, gives an empty value with quality flag "9" instead of
						// aborting.
						try {
							Integer medatlasIndex = st.getParameterIndex(param.getCode());
							if (medatlasIndex != null) {
								if (hasNonDefaultValues.get(param.getCode())) {
									// get only real values
									String value = medatlasDataLine.get(medatlasIndex).getValue().toString();
									MedatlasParameter stationParam = st.getParametersMap().get(medatlasIndex);
									
									if (value.equals(stationParam.getDefault())) {
										value = "";
									}
									
									datasSt[index] = value;
									index++;
									datasSt[index] = String.valueOf(medatlasDataLine.get(medatlasIndex).getQualityValue());
									index++;
								}
							} else if (hasNonDefaultValues.get(param.getCode())) { // parameter not in medatlas header => empty
								datasSt[index] = "";
								index++;
								datasSt[index] = "9";
								index++;
							}
						} catch (Exception e) {
							datasSt[index] = "";
							index++;
							datasSt[index] = "9";
							index++;
						}
					}
				}
				
				medatlasDataLine = dataReader.getStationNextDataLineAsList(st);
				// check if line contains all dsta for this station : length = to length of header
				if ((medatlasDataLine != null) && (medatlasDataLine.size() < st.getParametersMap().size())) {
					throw new Exception("line " + (dataReader.getCurrentStationLine()-1) 
						+ " does not seem to be a record line");
				}
				if (lineNb > 0) {
					sdnStationHeader = new OdvStationHeader(input.getMetadataReader().getInputType());
					outputFileWriter.write((sdnStationHeader.getEmptyStationHeader()).toString());
				}
				else {
					writeMandatoryColumns(st);
				}
				outputFileWriter.write(generateDataString(datasSt));
				outputFileWriter.write(System.getProperty("line.separator"));
				lineNb++;
			}

			// primaryFound depends only on lstGlobalParams, so it has the same value for every
			// line, but it is still false when the station has no data lines, and such a station
			// is refused as well.
			if (!primaryFound) {
				logger.error("primary variable DEPH or PRES not found in Medatlas Profile file");
				throw new MedatlasReaderException("primary variable DEPH or PRES not found in Medatlas Profile file");
			}
		}	catch (Exception e) {
			logger.error("error while writing profile data");
			throw e;
		}
	}

	/**
	 * The time column comes from the YEAR, MNTH, DAYX and TIME values of each line, and its
	 * quality flag is the highest of their four flags. A missing time column is only logged,
	 * unlike the profile case.
	 */
	private void writeDataTimeSeries(Station st) throws Exception {

		boolean primaryFound = false;
		int index = 0;
		boolean indexOutOfBoundError = false;
		
		
		String[] datasSt = createDataString();
		int lineNb = 0;

		// insert lines, one by one
		st.resetRealDataLinesNb();
		try {
			// Only this first line is checked against the station header length; later lines are
			// not checked here.
			List<Value> medatlasDataLine = dataReader.getStationNextDataLineAsList(st);
	
			// check if line contains all dsta for this station : length = to
			// length of header
			if (medatlasDataLine != null && medatlasDataLine.size() < st.getParametersMap().size()) {
	
				throw new Exception("line " + (dataReader.getCurrentStationLine() - 1) 
						+ " does not seem to be a record line");
			}
	
			while (medatlasDataLine != null) {

				indexOutOfBoundError = false;
				index = 0;
	
				primaryFound = false;
	
				// A short line can make the time column raise IndexOutOfBoundsException, because
				// the YEAR, MNTH, DAYX or TIME index is past its end. That stops the column loop,
				// and the row is left out of the file. Other columns catch their own exceptions in
				// the inner catch and become empty with flag "9".
				for (MedatlasParameter param : lstGlobalParams) {
					try {
						if (param.getCode().equals(isodate_code)) {
							primaryFound = true;
							datasSt[index] = getOdvDate(st, medatlasDataLine);
							index++;
							datasSt[index] = getOdvDataQc(st, medatlasDataLine);
							index++;
						} 
						else {
							try {
								Integer medatlasIndex = st.getParameterIndex(param.getCode());
								if (medatlasIndex != null) {
									if (hasNonDefaultValues.get(param.getCode())) {
										String value = medatlasDataLine.get(medatlasIndex).getValue().toString();
										MedatlasParameter stationParam = st.getParametersMap().get(medatlasIndex);
										
										if (value.equals(stationParam.getDefault())) {
											value = "";
										}
										
										datasSt[index] = value;
										index++;
										datasSt[index] = String.valueOf(medatlasDataLine.get(medatlasIndex).getQualityValue());
										index++;
									}
								} else if (hasNonDefaultValues.get(param.getCode())) { 
									// parameter not in medatlas header => the sensor depth for the depth column
									// when it is used, else an empty data column and quality value column
									if (param.getCode().equals(depth_code) && useSensorDepth) {
										// sensor depth
										datasSt[index] = st.getSensorDepth().getValue().toString();
										index++;
										datasSt[index] = String.valueOf(st.getSensorDepth().getQualityValue());
										index++;
									}	
									else {
										datasSt[index] = "";
										index++;
										datasSt[index] = "9";
										index++;
									}
								}
							} 
							catch (Exception e) {
								logger.error(e.getMessage());
								datasSt[index] = "";
								index++;
								datasSt[index] = "9";
								index++;
							}
						}
					}
					catch (IndexOutOfBoundsException e) {
						logger.error("error reading record line n " + (dataReader.getCurrentStationLine() - 1) + 
							" in station  " + st.getLocalcdiId());
						logger.error("expected station record lines number: "+ st.getNbRecords());
						indexOutOfBoundError = true;
						break;
					}
				}
				// The next line is read before the current row is written, matching the profile
				// case.
				medatlasDataLine = dataReader.getStationNextDataLineAsList(st);
				if (!indexOutOfBoundError) {
					if (lineNb > 0) {
						sdnStationHeader = new OdvStationHeader(input.getMetadataReader().getInputType());
						outputFileWriter.write((sdnStationHeader.getEmptyStationHeader()).toString());
					}
					else {
						writeMandatoryColumns(st);
					}
					
					outputFileWriter.write(generateDataString(datasSt));
					outputFileWriter.write(System.getProperty("line.separator"));
				}
				lineNb++;
			}
			if (!primaryFound) {
				logger.error("primary variable time_ISO8601 not found"
						+ "in medatlas timeseries file");
			}
		} catch (Exception e) {
			logger.error("incorrect record line " + (dataReader.getCurrentStationLine() - 1));
			throw e;
		}
	}

	private void writeDataTrajectory(Station st) throws Exception {

		int index = 0;
		
		String[] datasSt = createDataString();
		int lineNb = 0;

		// insert lines, one by one
		st.resetRealDataLinesNb();
		try {
			lineNb = 0;
			// Every line gets its own leading columns through writeMandatoryColumns: the station
			// number is the line's position counted from 1, and date, position and bottom depth
			// come from that line. Unlike the profile and time series cases, no line length check
			// is made; columns past the end of a line fall into the catch and are written empty
			// with flag "9".
			List<Value> medatlasDataLine = dataReader.getStationNextDataLineAsList(st);
			while (medatlasDataLine != null) {
				index = 0;
				for (MedatlasParameter param : lstGlobalParams) {
					// A DEPH data column is written like any other column.
					if (param.getCode().equals(depth_code) && useSensorDepth) {
						// sensor depth
						datasSt[index] = st.getSensorDepth().getValue().toString();
						index++;
						datasSt[index] = String.valueOf(st.getSensorDepth().getQualityValue());
						index++;
					} 
					else {
						try {
							Integer medatlasIndex = st.getParameterIndex(param.getCode());
							if (medatlasIndex != null) {
								if (hasNonDefaultValues.get(param.getCode())) {
									String value = medatlasDataLine.get(medatlasIndex).getValue().toString();
									MedatlasParameter stationParam = st.getParametersMap().get(medatlasIndex);
									
									if (value.equals(stationParam.getDefault())) {
										value = "";
									}
									datasSt[index] = value;
									index++;
									datasSt[index] = String.valueOf(medatlasDataLine.get(medatlasIndex).getQualityValue());
									index++;
								}
							} 
							else if (hasNonDefaultValues.get(param.getCode())) { 
								// parameter not in medatlas header => empty
								datasSt[index] = "";
								index++;
								datasSt[index] = "9";
								index++;
							}
						}
						catch (Exception e) {
							datasSt[index] = "";
							index++;
							datasSt[index] = "9";
							index++;
						}
					}
				}
				String date = getOdvDate(st, medatlasDataLine);
				
				// LONX and LATX are required: for a missing one getParameterIndex gives null,
				// unboxing it to int throws, and the write aborts with the line number logged.
				int medatlasIndex = st.getParameterIndex("LONX");
				MedatlasParameter stationParam = st.getParamFromP09("LONX");
				String longitude = medatlasDataLine.get(medatlasIndex).getValue().toString();
				
				if (longitude.equals(stationParam.getDefault())) {
					longitude = "";
				}
				
				medatlasIndex = st.getParameterIndex("LATX");
				stationParam = st.getParamFromP09("LATX");
				String latitude = medatlasDataLine.get(medatlasIndex).getValue().toString();
				
				if (latitude.equals(stationParam.getDefault())) {
					latitude = "";
				}
				
				// With no BATH column the lookup throws, and "0" is written as the bottom depth; a
				// BATH value equal to its default gives an empty bottom depth instead.
				String bath = "0";
				try {
					medatlasIndex = st.getParameterIndex("BATH");
					stationParam = st.getParamFromP09("BATH");
					bath = medatlasDataLine.get(medatlasIndex).getValue().toString();
					
					if (bath.equals(stationParam.getDefault())) {
						bath = "";
					}
				}
				catch (Exception e) {
					// no bathymetry column: keep the default value
				}
				
				writeMandatoryColumns(st,String.valueOf(lineNb + 1), date, longitude, latitude, bath);
		
				outputFileWriter.write(generateDataString(datasSt));
				outputFileWriter.write(System.getProperty("line.separator"));
				medatlasDataLine = dataReader.getStationNextDataLineAsList(st);
				lineNb++;
			}
		} catch (Exception e) {
			logger.error("error while writing trajectory data, line "+ (dataReader.getCurrentStationLine()-1));
			throw e;
		}
	}

	/**
	 * The YEAR, MNTH, DAYX and TIME columns of the station are joined without separators, so they
	 * must have four, two, two and six digits (14 in all) to match the pattern. The result is read
	 * as UTC.
	 */
	private String getOdvDate(Station st, List<Value> medatlasDataLine) throws SismerToolsException {

		Value pYear = medatlasDataLine.get(st.getParameterIndex("YEAR"));
		Value pMonth = medatlasDataLine.get(st.getParameterIndex("MNTH"));
		Value pDay = medatlasDataLine.get(st.getParameterIndex("DAYX"));
		Value pTime = medatlasDataLine.get(st.getParameterIndex("TIME"));
		
		// Joda's parseDateTime throws IllegalArgumentException when the joined string does not
		// match the pattern, for example when a month is stored without a leading zero, and that
		// aborts the station.
		DateTimeFormatter  fmt = DateTimeFormat.forPattern("yyyyMMddHHmmss").withZoneUTC();
		String dateString = pYear.getValue().toString() + pMonth.getValue().toString() + pDay.getValue().toString() + pTime.getValue().toString();
	    DateTime dateTime =  fmt.parseDateTime(dateString);
	 
	    // ISO 8601 with milliseconds
	    String pattern = DateTools.EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_SEC_FRACTION3.getPattern();
	
	    return DateTools.formatDateWithISOPattern(dateTime, pattern);
	}

	private String getOdvDataQc(Station st, List<Value> medatlasDataLine) {

		// Flags are compared as chars, so digit flags follow numeric order, and starting from char
		// 0 lets any flag win. Example: flags '1', '1', '1' and '4' give "4".
		char qc = (char) 0;
		Value pYear = medatlasDataLine.get(st.getParameterIndex("YEAR"));
		Value pMonth = medatlasDataLine.get(st.getParameterIndex("MNTH"));
		Value pDay = medatlasDataLine.get(st.getParameterIndex("DAYX"));
		Value pTime = medatlasDataLine.get(st.getParameterIndex("TIME"));

		if (pYear.getQualityValue() > qc) {
			qc = pYear.getQualityValue();
		}
		if (pMonth.getQualityValue() > qc) {
			qc = pMonth.getQualityValue();
		}
		if (pDay.getQualityValue() > qc) {
			qc = pDay.getQualityValue();
		}
		if (pTime.getQualityValue() > qc) {
			qc = pTime.getQualityValue();
		}
		
		return String.valueOf(qc);
	}

	/**
	 * Joins the slots with tabs and no trailing tab; an empty array gives an empty string, which
	 * leaves a row with only its leading columns.
	 */
	private String generateDataString(String[] datas) {

		String ret = "";
		int taille = datas.length;
		for (int i = 0; i < taille; i++) {
			ret += datas[i];
			if (i < taille - 1) {
				ret += "\t";
			}
		}
		return ret;
	}

	/**
	 * The nine fixed titles match the leading columns written by writeMandatoryColumns. Each kept
	 * column then adds two titles, so the header has as many data titles as createDataString has
	 * slots: a kept synthetic depth gives "DEPH [meter]" followed by "QV:SEADATANET".
	 */
	private String constructHeaderData() {

		logger.debug("-- -- -- start constructHeaderData()");
		String headerData = "";
		headerData += "Cruise";
		headerData += "\t";
		headerData += "Station";
		headerData += "\t";
		headerData += "Type";
		headerData += "\t";
		headerData += DateTools.EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_SEC_FRACTION3.getPattern();
		headerData += "\t";
		headerData += "Longitude [degrees_east]";
		headerData += "\t";
		headerData += "Latitude [degrees_north]";
		headerData += "\t";
		headerData += "LOCAL_CDI_ID";
		headerData += "\t";
		headerData += "EDMO_code";
		headerData += "\t";
		headerData += "Bot. Depth [m]";
		
		for (MedatlasParameter parameter : lstGlobalParams) {
			if (hasNonDefaultValues.get(parameter.getCode())) {
				headerData += "\t";
				headerData += parameter.getCode() + " [" + parameter.getMedatlasUnit() + "]" + "\t" + "QV:SEADATANET";
			}
		}
		return headerData;
	}

	/**
	 * Innermost level of mapByType: a single-entry map from station scope to reference.
	 */
	private LinkedHashMap<String, SdnXLinkReference> createMapByScope(String scope, SdnXLinkReference ref) {

		LinkedHashMap<String, SdnXLinkReference> map = new LinkedHashMap<String, SdnXLinkReference>();
		map.put(scope, ref);
		return map;
	}

	/**
	 * Starts the href level for a role not yet seen, holding one reference for one scope.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>> createMapByHref(String href, String scope, SdnXLinkReference ref) {

		LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>> map = new LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>();
		map.put(href, createMapByScope(scope, ref));
		return map;
	}

	/**
	 * Starts the role level for a type not yet seen, chaining the href and scope maps for its
	 * first reference.
	 */
	private LinkedHashMap<SDN_REFERENCE_ROLE, LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>> createMapByRole(SDN_REFERENCE_ROLE role, String href, String scope, SdnXLinkReference ref) {

		LinkedHashMap<SDN_REFERENCE_ROLE, LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>> map = new LinkedHashMap<SDN_REFERENCE_ROLE, LinkedHashMap<String, LinkedHashMap<String, SdnXLinkReference>>>();
		map.put(role, createMapByHref(href, scope, ref));
		return map;
	}

	/**
	 * The extension of the files this writer produces.
	 */
	public String getExtension() {

		return ODV_EXTENSION;
	}

	

}
