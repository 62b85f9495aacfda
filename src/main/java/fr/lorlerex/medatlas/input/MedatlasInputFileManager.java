package fr.lorlerex.medatlas.input;

import fr.lorlerex.medatlas.config.Properties;
import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.exceptions.MedatlasWriterException;
import fr.lorlerex.medatlas.model.Cruise;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.output.Writer;
import fr.lorlerex.medatlas.output.cf.CFPointWriter;
import fr.lorlerex.medatlas.output.medatlas.MedatlasWriter;
import fr.lorlerex.medatlas.output.odv.ODVWriter;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Owns the readers for one input file. Metadata is parsed in the constructor, and the data reader
 * is created on demand. close() releases both.
 */
public class MedatlasInputFileManager {
	/** logger */
	private static final Logger logger = LogManager.getLogger(MedatlasInputFileManager.class);
	
	/** Absolute Path of the input file */
	private String _inputFileAbsolutePath;
	

	/** Object in charge of parsing the metadata */
	private MetadataReader metadataReader;
	
	/** Object in charge of parsing the data */
	private DataReader dataReader;

	
	private String edmo_code;
	/**
	 * Constructor.
	 * @param inputFileAbsolutePath
	 * @throws MedatlasReaderException
	 */
	public MedatlasInputFileManager(String inputFileAbsolutePath, int edmo_code, boolean strict) throws MedatlasReaderException {
		// Every failure closes readers already opened and is rethrown as MedatlasReaderException
		// carrying only the message, so the original cause is dropped.
		try {
			setEdmoCode(edmo_code);
			// Properties is a static singleton, so this locale applies to every manager in the
			// JVM.
			Properties.getInstance().setLocale(Locale.getDefault());
			_inputFileAbsolutePath = inputFileAbsolutePath;
			metadataReader = new MetadataReader(inputFileAbsolutePath, this.edmo_code, strict);
		} catch (MedatlasReaderException e) {
			this.close();
			throw new MedatlasReaderException(e.getMessage());
		} catch (SismerToolsException e) {
			this.close();
			logger.error(e.getMessage());
			throw new MedatlasReaderException(e.getMessage());
		} catch (VocabularyException e) {
			this.close();
			logger.error(e.getMessage());
			throw new MedatlasReaderException(e.getMessage());
		}
		
	}
	
	public MedatlasInputFileManager(String inputFileAbsolutePath, int edmo_code) throws MedatlasReaderException {
		this(inputFileAbsolutePath, edmo_code, false);
	}
	
	public MedatlasInputFileManager(String inputFileAbsolutePath) throws MedatlasReaderException {
		// -1 leaves the EDMO code unset; print then accepts only SDN Medatlas input.
		this(inputFileAbsolutePath, -1, false);
	}
	
	public MedatlasInputFileManager(String inputFileAbsolutePath, boolean strict) throws MedatlasReaderException {
		this(inputFileAbsolutePath, -1, strict);
	}

	/**
	 * Stores the EDMO code as text; -1 means not set.
	 * @param edmo_code
	 * @throws MedatlasReaderException
	 */
	private void setEdmoCode(int edmo_code) throws MedatlasReaderException {
		// edmo_code then stays null, which print checks.
		if(edmo_code != -1) {
			try {
				this.edmo_code = String.valueOf(edmo_code);
			} catch (Exception e) {
				throw new MedatlasReaderException("error parsing edmo code "+edmo_code);
			}
		}
	}

	/**
	 * Returns the list of CDI Id found while parsing the metadata.
	 * @return
	 */
	public List<String> getInputFileCdiIdList() {
		return metadataReader.getInputFileCdiIdList();
	}

	/**
	 * check whether the file contains a specified CDI Id.
	 */
	public boolean containsCdi(String cdi) {
		// Exact, case-sensitive comparison.
		for(String inCdi : metadataReader.getInputFileCdiIdList()) {
			if(inCdi.equals(cdi))
				return true;
		}

		return false;
	}


	/**
	 * Returns a DataReader. 
	 * Depending on the type of file (profile, timeseries or trajectory), the object created is 
	 * respectively ProfileDataReader, TimeserieDataReader or TrajectoryDataReader extended from the generic DataReader class.
	 *  
	 * @return dataReader
	 */
	public DataReader getDataReader() {
		// Built once from the input type. An unknown type logs an error and returns null.
		if(dataReader == null) {
			
			switch(metadataReader.getInputType()) {
			case PROFILE : 
				dataReader = new ProfileDataReader(_inputFileAbsolutePath);
				break;
			case TIMESERIES :
				dataReader = new TimeserieDataReader(_inputFileAbsolutePath);
				break;
			case TRAJECTORY:
				dataReader = new TrajectoryDataReader(_inputFileAbsolutePath);
				break;
			default:
				logger.error("input type undefined");
			}
		}
		return dataReader;
	}
	
	/**
	 * Gives a reader that starts again at line 1. If closing the old reader fails, the old reader
	 * is kept and returned.
	 */
	public DataReader getNewDataReader() {
		if(dataReader != null) {
			try {
				dataReader.closeBuffer();
				dataReader = null;
			} catch (MedatlasReaderException e) {
				e.printStackTrace();
			}
			
		}
		return getDataReader();
	}
	
	/**
	 * Returns the Cruise parsed while creating the MetadataReader instance.
	 * @return cruise
	 */
	public Cruise getCruise() {
		return metadataReader.getCruise();
	}

	public MetadataReader getMetadataReader() {
		return metadataReader;
	}

	public String getInputFileAbsolutePath() {
		return _inputFileAbsolutePath;
	}
	
	public void close() throws MedatlasReaderException {
		if(metadataReader != null)
			metadataReader.closeBuffer();
		if(dataReader !=  null)
		dataReader.closeBuffer();
	}

	/** Print method used for all formats
	 * @param cdiList  null means all CDIs
	 * @param outputFileAbsolutePath
	 * @param originatorSoftwareName
	 * @param originatorSoftwareVersion
	 * @param unitsTranslationFileName
	 * @param format
	 * @throws MedatlasWriterException
	 */
	public List<CouplingRecord> print(List<String> cdiList, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion, String unitsTranslationFileName, Format format) throws MedatlasWriterException {
		// is there anything that really prevents the tool to finish the writing the file?
		if(metadataReader.isBodcTermError()) {
			// These checks run before any writer exists, so a refused conversion creates no
			// output.
			throw new MedatlasWriterException("Conversion can not be processed because of errors on BODC terms. Check the log.");
		}
		if(metadataReader.hasError()) {
			throw new MedatlasWriterException("Conversion can not be processed because of errors in the input file. Check the log.");
		}
		// A missing EDMO code is tolerated only for SDN Medatlas input.
		if(edmo_code == null && ! isSDNMedatlas()) {
			throw new MedatlasWriterException("Conversion of the non SDN Medatlas file can not be processed because EDMO CODE is not set.");
		}
		List<CouplingRecord> couplingRecords = new ArrayList<CouplingRecord>();
		
		List<fr.lorlerex.medatlas.model.Station> stationsList;

		// A null list selects every station in the cruise. A list with no match returns an empty
		// result without writing.
		if(cdiList == null) {
			stationsList = metadataReader.getCruise().getStationList();
		} else {			
			stationsList = getRequestedExistingStationsFromCruiseList(cdiList);
			if(stationsList.isEmpty()) {
				logger.warn("None of CDIs found in the file " + _inputFileAbsolutePath);
				return couplingRecords;
			}
		}

		Writer writer = null;

		switch(format) {
		case MEDATLAS_NON_SDN:
			// Conversion to non-SDN Medatlas is always refused.
			throw new MedatlasWriterException("unsupported conversion: SDN Medatlas to NON SDN Medatlas.");
		case MEDATLAS_SDN:
			writer = new MedatlasWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion);
			break;
		case ODV_SDN:
			writer = new ODVWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion);
			break;
		case CFPOINT:
			writer = new CFPointWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion, unitsTranslationFileName);
			break;

		default:
			break;
		}
		
		// Reached for formats not handled by the switch.
		if(writer == null) {
			throw new MedatlasWriterException("unrecognized output format: "+format);
		}
		
		writer.write(stationsList);
		
		// Modus is 1 for a single station and 3 when several stations share the one output file.
		int modus = 1;
		if(stationsList.size()>1) {
			modus = 3;
		}
		
		// One record per written station, all with the same output path.
		for(Station station : stationsList) {	    
			/**
			 * create coupling rec for given station
			 */
			couplingRecords.add(new CouplingRecord(station.getLocalcdiId(), modus, format, outputFileAbsolutePath));
		}
		return couplingRecords;
	}

	/**
	 * check whether for each requested local cdi id, the requested station exists in the cruise obj
	 * return the list of valid and existing stations that can be processed to be written in output file
	 * @param cdiList
	 */								
	public List<Station> getRequestedExistingStationsFromCruiseList(List<String> cdiList) {

		// Stations come back in cruise order, not request order. Stations sharing an id are all
		// kept, and repeated requested ids count once.
		List<Station> existingStationsToWrite = new ArrayList<Station>();
		HashMap<String, Boolean> stationFound = new HashMap<String, Boolean>();

		String errorMessage = "";

		if(cdiList == null) {
			return existingStationsToWrite;
		}

		for(String cdi : cdiList) {
			stationFound.put(cdi, false);
		}
		for(fr.lorlerex.medatlas.model.Station st : metadataReader.getCruise().getStationList()) {
			if(cdiList.contains( st.getLocalcdiId())) {
				stationFound.put(st.getLocalcdiId(), true);
				existingStationsToWrite.add(st);
			}
		}
		// HashMap order, so unfound ids are listed in no fixed order, on a single error line.
		for(String cdi : stationFound.keySet()) {
			if(!stationFound.get(cdi)) {
				if(errorMessage.isEmpty()) {
					errorMessage = "The following LOCAL CDI ID has not been found: ";
				} else {
					errorMessage+=", ";
				}
				errorMessage+=cdi;
			}
		}
		if(!errorMessage.isEmpty()) {
			logger.error(errorMessage);
		}

		return existingStationsToWrite;
	}

	public boolean isSDNMedatlas() {
		return metadataReader.isSDNMedatlas();
	}
	

}
