package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.validator.OdvValidator;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.output.Writer;
import fr.lorlerex.seadatanet.odv.output.cfpoint.CFPointWriter;
import fr.lorlerex.seadatanet.odv.output.odv.OdvWriter;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.medatlas.exceptions.ConverterException;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class to read the ODV-formatted input file
 */
public class OdvReader {

	private static final Logger logger = LogManager.getLogger(OdvReader.class);
	/**
	 * Input file
	 */
	private ODVFile inputFile = null;
	/**
	 * Input file validator
	 */
	private OdvValidator validator = null;

	/**
	 * Constructor
	 * 
	 * @param inputFileString input file name
	 * 
	 * @throws OdvException exception
	 */
	public OdvReader(String inputFileString) throws OdvException {

		// Reset handler (required by unit testing)
		ParserWarningsHandler.getInstance().reset();

		// Check the input file
		try {
			// Opening and validation happen together. Any failure, an unsupported format included,
			// is rethrown as OdvException with its message only.
			initInputFile(inputFileString);
		} catch (Exception e) {
			logger.error(e.getMessage() + " file :" + inputFileString);
			throw new OdvException(e.getMessage());
		}

		// warnings
		if (inputFile.isVocabV1()) {
			// A vocabulary V1 mapping only warns; construction still succeeds.
			logger.warn(MessageFormat.format(MessagesODV.MAPPING_IS_VOCAB_V1, inputFile.getName()));
		}
		// Validation errors are only logged here; print() is what refuses to convert an invalid
		// file.
		if (validator.hasErrors()) {
			logger.error("There are some errors in the file. Check log. (file: " + inputFileString + ")");
		}
	}

	/**
	 * Init the input file
	 * 
	 * @param inputFileString
	 * @throws Exception
	 */
	private void initInputFile(String inputFileString) throws Exception {
		try {
			inputFile = new ODVFile(inputFileString);
			inputFile.openFile();
			validator = new OdvValidator(inputFile);
			validator.validate();
		} catch (Exception e) {
			logger.debug(e.getMessage());
			throw e;
		}
	}

	/**
	 * Case-insensitive match on the first three tab-separated column names of the current line,
	 * e.g. "cruise\tstation\ttype\tlon" matches.
	 */
	public boolean isColumnHeaderRow() {
		String line = inputFile.getCurrentLine().toLowerCase();
		return line.toLowerCase().startsWith("Cruise\tStation\tType\t".toLowerCase());
	}

	/**
	 * Gets the input file validator
	 * 
	 * @return
	 */
	public OdvValidator getValidator() {
		return validator;
	}

	/**
	 * Gets the mapping matadata filename / SDN:CTD:CDI_REFERENCE
	 * 
	 * @return map XLINK references by metadata filename
	 */
	public HashMap<String, List<SdnXLinkReference>> getMapCdiRefs() {
		return validator.getMapCdiRefs();
	}

	/**
	 * Gets the mapping Local CDI ID/SeaDatanet CDI Id
	 * 
	 * @return local Cdi Ids by EDMO code
	 */
	public HashMap<String, String> getMapCDIsEdmos() {
		return validator.getSpecifValidator().getMapCDIsEdmos();
	}

	/**
	 * Gets the data model from ODV file
	 * 
	 * @return the model
	 */
	public SdnModel getModel() {
		return validator.getModel();
	}
	
	/**
	 * Gets the format detected for the input file
	 * 
	 * @return
	 */
	public Format getFormat() {
		return validator.getFormat();
	}
	
	/**
	 * Indicates whether the input file contains the LOCAL_CDI_ID in its content
	 * 
	 * @param cdi
	 * @return
	 */
	public boolean containsCdi(String cdi) {
		return validator.containsCdi(cdi);
	}

	/**
	 * Gets input file
	 * 
	 * @return input file
	 */
	public ODVFile getInputFile() {
		return inputFile;
	}

	/**
	 * Closes the input file
	 */
	public void close() throws OdvException {
		inputFile.closeFile();
	}

	/**
	 * Prints the complete file or part of it into an output file of the requested format
	 * 
	 * @param cdiList list of LOCAL CDI ID to write, or null for all stations
	 * @param outputFileAbsolutePath output file path
	 * @param originatorSoftwareName name of the software to write into output files
	 * @param originatorSoftwareVersion version of the software to write into output files
	 * @param unitsTranslationFileName unit translation file name
	 * @param outFormat output format
	 * 
	 * @return list of coupling records related to the number of stations processed
	 * 
	 * @throws OdvException
	 * @throws ConverterException
	 */
	public List<CouplingRecord> print(List<String> cdiList, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion, 
			String unitsTranslationFileName, Format outFormat) throws OdvException, ConverterException {
		
		// check the validation results
		if (validator.getBodcTermError())
			throw new ConverterException("Conversion can not be processed because of errors on BODC terms. Check the log.");
		
		// Both validation checks run before any writer or output file is created, so a rejected
		// conversion leaves nothing on disk.
		if (validator.hasErrors()) {
			throw new ConverterException("Conversion can not be processed because the input file is not valid. Check the log.");
		}
		
		// CFPOINT output is accepted only from ODV_SDN or ODV_SDN_GAUGE input. This runs before
		// the general rule so the message names both formats.
		if (getFormat() != Format.ODV_SDN && getFormat() != Format.ODV_SDN_GAUGE) {
			if (outFormat == Format.CFPOINT) throw new OdvException("Conversion unsupported or not yet implemented for input format '" + getFormat().getName() + "' to '" + outFormat.getName() + "'");
		}
		
		List<CouplingRecord> couplingRecords = new ArrayList<CouplingRecord>();
		
		// check whether the conversion is allowed
		if (!Format.isConversionAllowed(getFormat(), outFormat)) {
			throw new OdvException("unsupported conversion: " + getFormat().getName() + " to " + outFormat.getName() + ".");
		}
				
		// instanciate targeted writer
		Writer writer = null;
		
		// A pair allowed by isConversionAllowed but not listed here leaves writer null and is
		// rejected just below.
		switch (outFormat) {

		case ODV_SDN :
		case ODV_SDN_BIO :
		case ODV_SDN_MICROLITTER:
		case ODV_SDN_MICROLITTER_IN_SEDIMENTS:
			writer = new OdvWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion);
			break;

		case CFPOINT :
			writer = new CFPointWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion, unitsTranslationFileName);
			break;

		default : 
			break;
		}
				
		if (writer == null) {
			throw new OdvException("unrecognized output format: " + outFormat);
		}
	
		List<Station> stationsToWrite;
		try {
	
			// which ones are to write
			stationsToWrite = getStationsToWrite(cdiList);
			
			// write the stations
			writer.write(stationsToWrite);
		
		} catch (Exception e1) {
			// Any failure while selecting or writing stations removes the partial output. A failed
			// delete is ignored so the write error is the one thrown.
			try {
				new File(outputFileAbsolutePath).delete();
			} catch (Exception e) {
			}
			throw new OdvException(e1.getMessage());
		}
		// create the list of couplings (part of the tracability process)
		int modus = 1;
		// One station gives modus 1; several stations sharing one output file give modus 3.
		if (stationsToWrite.size() > 1) {
			modus = 3; // one to many
		}
				
		for (Station station : stationsToWrite) {
			
			// the coupling record keeps the specific input format for the BIO, MICROLITTER and CYTO extensions
			Format myOutFormat = null;
			// For the extension inputs, the record keeps the input format. For example,
			// ODV_SDN_BIO input converted to CFPOINT is still recorded as ODV_SDN_BIO.
			switch(getFormat()) {
				case ODV_SDN_BIO:
					myOutFormat = Format.ODV_SDN_BIO;
					break;
				case ODV_SDN_MICROLITTER:
					myOutFormat = Format.ODV_SDN_MICROLITTER;
					break;
				case ODV_SDN_MICROLITTER_IN_SEDIMENTS:
					myOutFormat = Format.ODV_SDN_MICROLITTER_IN_SEDIMENTS;
					break;
				case ODV_SDN_CYTO:
					myOutFormat = Format.ODV_SDN_CYTO;
					break;
				default:
					myOutFormat = outFormat;
			}			
			
			couplingRecords.add(new CouplingRecord(station.getLocalCDIId(), modus, myOutFormat, outputFileAbsolutePath));
		}
		
		return couplingRecords;
	}

	/**
	 * Return the list of Station objects to write, depending on the list of LOCAL CDI ID
	 * LOCAL CDI IDs not found in input file are logged; process stops if none of them is found.
	 * 
	 * @param cdiList List of LOCAL CDI ID to keep
	 * @return List of stations to write
	 * @throws OdvException 
	 */
	protected List<Station> getStationsToWrite(List<String> cdiList) throws OdvException {
		
		String errorMessage = "";
		List<Station> stationsToWrite = new ArrayList<Station>();

		HashMap<String, Boolean> stationFound = new HashMap<String, Boolean>();
		Station st;

		// keep only the requested stations
		if (cdiList != null) {

			// Every requested ID starts as not found. Duplicate IDs in cdiList collapse to one
			// key.
			for (String cdi : cdiList) {
				stationFound.put(cdi, false);
			}
			
			for (Cruise cruise : validator.getModel().getCruises().values()) {
				for (Iterator<Station> itSt = cruise.getStations().iterator(); itSt.hasNext();) {
					st = itSt.next();
					// Output order follows cruises and then stations in the model, not the order
					// of cdiList.
					if (cdiList.contains(st.getLocalCDIId())) {
						stationFound.put(st.getLocalCDIId(), true);
						stationsToWrite.add(st);
					}
				}
			}
				
			// Unfound IDs are only logged, in HashMap order. Processing continues as long as at
			// least one station matched.
			for (String cdi : stationFound.keySet()) {
				if (!stationFound.get(cdi)) {
					if (errorMessage.isEmpty()) {
						errorMessage += "The following LOCAL CDI ID has not been found: ";
					} else {
						errorMessage += ", ";
					}
					errorMessage += cdi;
				}
			}
			if (!errorMessage.isEmpty()) {
				logger.error(errorMessage);
			}
		} else {
			// write all stations
			for (Cruise cruise : validator.getModel().getCruises().values()) {
				for (Iterator<Station> itSt = cruise.getStations().iterator(); itSt.hasNext();) {
					st = itSt.next();
					stationsToWrite.add(st);
				}
			}
		}
		
		// check that the list of stations contains at least one item
		if (stationsToWrite.size() == 0) {
			// Also reached for an empty cdiList or a model with no stations.
			throw new OdvException("None of LOCAL CDI ID found in input file. Nothing to write");
		}
		
		return stationsToWrite;
	}
	
	public List<String> getInputFileCdiIdList() {
		return validator.getInputFileCdiIdList();
	}
}
