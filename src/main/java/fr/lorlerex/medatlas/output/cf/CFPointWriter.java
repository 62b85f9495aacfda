package fr.lorlerex.medatlas.output.cf;

import fr.lorlerex.medatlas.Result;
import fr.lorlerex.medatlas.exceptions.ConverterException;
import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.exceptions.MedatlasWriterException;
import fr.lorlerex.medatlas.input.MedatlasInputFileManager;
import fr.lorlerex.medatlas.input.MedatlasValidator;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.medatlas.output.Writer;
import fr.lorlerex.medatlas.parameters.AddedParameter;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.medatlas.resources.MessagesMedatlas;
import fr.lorlerex.seadatanet.cfpoint.CFPointWriterManager;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnBotDepthVariable;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ucar.ma2.DataType;

/**
 * Generates a CF file
 * 
 */
public class CFPointWriter extends Writer {
	
	/** Log4j instance */
	private static final Logger logger = LogManager.getLogger(CFPointWriter.class);
	
	/** The output file's absolute path */
    private String outputFileAbsolutePath;
	
	/** The CF output file's manager */
	private CFPointMgr cfPointMgr;

	/** Used to get back line number in input file while reading only readed station's data  */
	private int numLine = 0;	
	
	private String originatorSoftwareName; 
	private String originatorSoftwareVersion; 
	private int indexRecord;
	private String unitsTranslationFileName;

    /**
     * These are running maxima over every station written so far. They start at 0 and only grow,
     * so each updateDimensions call gets values at least as large as the previous one.
     */
    private int currentStringMetadataLength;
    private int stringLinksLength;
    private int maxNbRefs;

	/**
	 * Creates a CF point writer
	 * 
	 */
	public CFPointWriter(MedatlasInputFileManager medatlasInputFileManager, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion, String unitsTranslationFileName) {
		input = medatlasInputFileManager;
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		this.outputFileAbsolutePath = outputFileAbsolutePath;
		this.unitsTranslationFileName = unitsTranslationFileName;

        currentStringMetadataLength = 0;
        stringLinksLength = 0;
        maxNbRefs = 0;
	}
	
	
	/**
	 * Generates a CF point output file
	 * 
	 * @throws MedatlasWriterException
	 */
	public void write(List<Station> stationsToWrite) throws MedatlasWriterException {
		
		Result result = new Result();
		
		//CFPoint Manager creation. 
		this.cfPointMgr = new CFPointMgr(input, unitsTranslationFileName, stationsToWrite);
		
        try {
            result = writeStations(result, stationsToWrite);
        } catch (MedatlasWriterException e) {
            // the output is closed before the failure is passed on
            try {
                cfPointMgr.close();
            } catch (Exception e1) {
                logger.error(e1.getMessage());
            }
            throw e;
        }
        
        try {

            if (result.isErrorConversion()) {
                // On error the manager is closed instead of finished.
                cfPointMgr.close();
                throw new MedatlasWriterException("conversion ended with errors");
            }
            
            //the conversion ended perfectly
            logger.info("file written with success: " + outputFileAbsolutePath);

            cfPointMgr.finish();

        } catch (Exception e) {

           		// Every failure, including the one thrown just above, is rethrown with only its
           		// message; the original exception is not attached.
           		throw new MedatlasWriterException(e.getMessage());

        }
		
	}
	
	 /**
     * Writes the header and the data for each selected station.
     * 
     * @param result true if an error occurred during conversion
     * @param stationsToWrite
     * @return the conversion result
     * @throws MedatlasWriterException
     */

    private Result writeStations(Result result, List<Station> stationsToWrite) throws MedatlasWriterException {

        try {
			// Sets the header from the selected stations
        	cfPointMgr.init(new CFPointWriterManager(outputFileAbsolutePath));
        	// init must come before setNetCDFHeader, because the header is built on the writer
        	// manager created for the output path.
        	this.cfPointMgr.setNetCDFHeader(stationsToWrite, originatorSoftwareName, originatorSoftwareVersion);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new MedatlasWriterException(e.getMessage());
		}

        // store Z parameter to prevent empty columns
        cfPointMgr.getZParam(input.getMetadataReader().getInputType(), stationsToWrite);
        
        //P09 code and the first parameter found with it
        Map<String, MedatlasParameter> firstParameterByP09 = new HashMap<String, MedatlasParameter> ();
        
        //Here we verify every parameter of every station will have the same intrument.
        
        // the indice used to create variables and used later to set values
        int index = 0;
        
        for (Station st : stationsToWrite) {
        	
        	for (int i = 0; i < st.getParametersMap().size(); i++) {
        		
            	// Parameters are compared by P09 code across all stations. The first station that
            	// uses a code fixes its P01, fall-rate L33 and instrument L22 codes, and every
            	// later station must match all three.
            	String p09 = st.getParametersMap().get(i).getCode();

            	MedatlasParameter parameter = st.getParamFromP09(p09);
            	
            	if (!firstParameterByP09.containsKey(p09)) {

            		firstParameterByP09.put(p09, parameter);
            		
            	} else {
            		
            		MedatlasParameter existingParameter = firstParameterByP09.get(p09);
            	
            		if (!(parameter.getCodeP01().equals(existingParameter.getCodeP01())    		
            		   &&
            		   parameter.getFall_rate_L33_code().equals(existingParameter.getFall_rate_L33_code())
            		   &&
            		   parameter.getInstrument_L22_code().equals(existingParameter.getInstrument_L22_code()))) {
            			
            			// This check runs before the station is written and is not caught inside
            			// the loop. It aborts the whole conversion instead of setting the error
            			// flag.
            			throw new MedatlasWriterException("This file has multiple stations having same parameter with different intruments. Please split into mono station files.");
            		}
            	}
        	}
        	
        	// writeOneStation reports failures only through the result flag. After the first
        	// failing station the remaining stations are skipped, the header is never written, and
        	// write() closes the manager and throws.
        	if (result.isErrorConversion()) {
        		break;
        	} 

            try {
            	
                result = writeOneStation(st, index, result); //-> write Header  
                index++;

            } catch (Exception e) {
                logger.error("error writing station");
                logger.error(e.getMessage());
                throw new MedatlasWriterException(e.getMessage());
            }
        }

                // set header
                if (!result.isErrorConversion()) {
                	
                	// remove empty variables (without any station's metadata nor data)
                	try {
						// Empty variables are dropped before the header is written, so they are
						// never declared in the output file.
						cfPointMgr.removeEmptyVars();
					} catch (IOException e) {
                        logger.error("error while removing empty variables");
                        logger.error(e.getMessage());
                        throw new MedatlasWriterException(e.getMessage());
					}
                	
                	// write header
                	try {
                		// The header is written only after every station has been through the
                		// first pass, so the dimensions passed to updateDimensions are final.
                		// Writing it earlier would fix string lengths too short for later
                		// stations.
                		cfPointMgr.writeHeader();
                	} catch (Exception e) {
                        logger.error("error while writing header");
                        throw new MedatlasWriterException(e.getMessage());
                	}
                	
                	for (Station st : stationsToWrite) {
                						
                    	try {
                    		
                    		result = writeOneStationData(st, index, result);  	
                			index++;
                    		
                    	} catch (Exception e) {
                            logger.error("error writing station");
                            logger.error(e.getMessage());
                            throw new MedatlasWriterException(e.getMessage());
                    	}
                    }
                }
                
        
        return result;
    }
    
    /**
     * Records the metadata and data of one station and updates the dimensions.
     * 
     * @param st the station to record
     * @param index of the variable of the current station in the netCDF file. 
     * @param result true if an error occured during conversion
     */

    private Result writeOneStation(Station st, int index, Result result) {

        try {

            writeStation(st, index);
            
            // Returns the longest of the cruise reference, station reference and local CDI id seen
            // so far. For example, lengths 6, 10 and 12 give 12, and a later station whose lengths
            // are all shorter still gives 12.
            int stringMetadataLength = computeMaxMetadataLength(st);
            // This must run after writeStation, because setXLinkValue appends the automatic CDI,
            // CSR and ship references to the station, and their lengths and count must be included
            // in the link dimensions.
            computeXLinksMaxNbCharsAndMAxNumber(st);
            
            cfPointMgr.updateDimensions(stringMetadataLength, stringLinksLength, maxNbRefs);


        } catch (CFPointException e) {

            result.setErrorConversion(true);
            logger.error(MessagesMedatlas.error_file_write + " " + outputFileAbsolutePath);
            logger.error(e.getMessage());

        } catch (IOException e) {

            result.setErrorConversion(true);
            logger.error(MessagesMedatlas.error_file_write + " " + outputFileAbsolutePath);
            logger.error(e.getMessage());

        } catch (Exception e) {

            result.setErrorConversion(true);
            logger.error(MessagesMedatlas.error_file_write + " " + outputFileAbsolutePath);
            logger.error(e.getMessage());
        }

        return result;
    }
    
    /**
     * Write data of  one station.
     * 
     * @param st the station
     * @param index of the variable of the current station in the netCDF file. 
     * @param result true if an error occured during conversion
     */

    private Result writeOneStationData(Station st, int index, Result result) {

        try {

            writeData();


        } catch (CFPointException e) {

            result.setErrorConversion(true);
            logger.error(MessagesMedatlas.error_file_write + " " + outputFileAbsolutePath);
            logger.error(e.getMessage());

        } catch (IOException e) {

            result.setErrorConversion(true);
            logger.error(MessagesMedatlas.error_file_write + " " + outputFileAbsolutePath);
            logger.error(e.getMessage());

        } catch (Exception e) {

            result.setErrorConversion(true);
            logger.error(MessagesMedatlas.error_file_write + " " + outputFileAbsolutePath);
            logger.error(e.getMessage());
        }

        return result;
    }

	
    /**
	 * Generates the values of metadata and records the values of data of the current station.
	 * 
	 * @param currentStation the current station
	 * @param indiceStation the station index in variable
	 */
	private void writeStation(Station currentStation, int indiceStation) throws Exception {

		// Initialize data number for current station
		indexRecord = 0;
		numLine = 0;
		// indexRecord and the data-line count restart for each station.
		currentStation.resetRealDataLinesNb();

		try {

			String localCdiId = currentStation.getLocalcdiId();
			// Station metadata is stored at record 0, before any data line is read.
			cfPointMgr.setDataValue(ParameterNames.SDN_LOCAL_CDI_ID,
					new Value(localCdiId), indiceStation, indexRecord);

			cfPointMgr.setDataValue(ParameterNames.SDN_CRUISE, new Value(
					input.getCruise().getReference()), indiceStation,
					indexRecord);

			cfPointMgr.setDataValue(ParameterNames.SDN_STATION, new Value(
					currentStation.getNumber()), indiceStation, indexRecord);

			cfPointMgr.setDataValue(ParameterNames.SDN_EDMO_CODE, new Value(
					currentStation.getEdmoCode()), indiceStation, indexRecord);

			setXLinkValue(currentStation, indiceStation);

		} catch (CFPointException e) {

			logger.error("error while setting metadata values");
			throw new ConverterException(e.getMessage());
		}

		// initialize the parser
		input.getDataReader().getStationMetadataFirstLine(currentStation);

		// records each data line of the station
		List<Value> readedValues;
		while ((readedValues = input.getDataReader()
				.getStationNextDataLineAsList(currentStation)) != null) {

			// numLine counts the data lines of the current station. Because it is incremented
			// before writeRecord, it is 1-based for the current line.
			++numLine;

			try {
				writeRecord(currentStation, indiceStation, readedValues);
			} catch (Exception e) {
				logger.error("error in data line "
						+ (currentStation.getStartDataposition() + numLine - 1)
						+ ", in station local_cdi_id "
						+ currentStation.getLocalcdiId());
				throw e;
			}

			++indexRecord;
		}
	}

	
    private int computeMaxMetadataLength(Station st) {

        int cruiseRefLength = input.getCruise().getReference().length();
        if (cruiseRefLength > this.currentStringMetadataLength) {
            this.currentStringMetadataLength = cruiseRefLength;
        }
       
        if (st.getReference().length() > this.currentStringMetadataLength) {
            this.currentStringMetadataLength = st.getReference().length();
        }

        if (st.getLocalcdiId().length() > this.currentStringMetadataLength) {
            this.currentStringMetadataLength = st.getLocalcdiId().length();
        }
        
        return this.currentStringMetadataLength;
    }
    
    
    private void computeXLinksMaxNbCharsAndMAxNumber(Station currentStation) {
    	
    	int maxNbRefsCurrent = 0;
    	// stringLinksLength tracks the longest link string and maxNbRefs the largest per-station
    	// count. For example, one station with three links of length 40, 55 and 30 gives 55 and 3.
    	for (SdnXLinkReference link : currentStation.getXLinkReferences()) {
    		int length = link.toString().length();
    		
    		if (length > this.stringLinksLength) {
    			this.stringLinksLength = length;
    		}
    		maxNbRefsCurrent++;
    	}
    	
    	if (maxNbRefsCurrent > this.maxNbRefs) {
    		this.maxNbRefs = maxNbRefsCurrent;
    	}
    }
    
    private void setXLinkValue(Station currentStation, int positionStation) throws Exception {
		
    	/* references can be added into metadata, by reading Mreference (MEDATLAS opt) 
    	   or can be checked and added if missing */
		boolean isCdiRefPresent = false;
		boolean isShipRefPresent = false;
		boolean isCsrRefPresent = false;
		List<SdnXLinkReference> refValue = new ArrayList<SdnXLinkReference>();
		Value value = null;
		
		if (!currentStation.getXLinkReferences().isEmpty()) {
                    
                    value = new Value();
			for (SdnXLinkReference ref : currentStation.getXLinkReferences()) {
				
				refValue.add(ref);
				
				// Once a CDI or ship reference has been found, the flag stays true and later
				// references are no longer tested for that kind.
				if (!isCdiRefPresent) {
					// A non-numeric EDMO code throws NumberFormatException here and at the
					// automatic CDI below. It is not caught in this method or in writeStation, so
					// writeOneStation turns it into a conversion error.
					isCdiRefPresent = ref.isCdiReference(Integer.valueOf(currentStation.getEdmoCode()), currentStation.getLocalcdiId());
				}
				
				if (ref.isCsrReference()) {
					try {
						
						// check CSR reference provided is existing in the external system
						ref.checkAsCsr();
						isCsrRefPresent = true;
					} catch (Exception e) {
						// it is a CSR reference not pointing to a actual CSR 
						// or this CSR does not exists.
						logger.warn(e.getMessage());
					}
				}
				
				if (!isShipRefPresent) {
					isShipRefPresent = ref.isShipReference();
				}
				
			}
			
		}
		
	
		// add CDI reference if is missing
		if (!isCdiRefPresent) {

                    if (value == null) {
                        value = new Value();
                    }
			// SDN reference
			SdnXLinkReference cdiRef = new SdnXLinkReference();
			try {
				
				cdiRef.setAsCdi(Integer.valueOf(currentStation.getEdmoCode()), currentStation.getLocalcdiId(), false);
				currentStation.addSdnXLinkReference(cdiRef);
				refValue.add(cdiRef);
				
			} catch (SDNXLinkException e) {
				logger.error("error while setting automatic CDI reference");
			}
		}
		
		// add CSR if is missing
		if (!isCsrRefPresent) {
                    if (value == null) {
                        value = new Value();
                    }
                    // SDN reference
                    SdnXLinkReference csrRef = new SdnXLinkReference();
                    try {

                        csrRef.setAsCsr(Integer.valueOf(currentStation.getEdmoCode()), input.getCruise().getReference());

                        // if a external system's responses, set the reference
                        // otherwise, won't be written into output file
                        if (csrRef.isCsrValidAndExist()) {
                            currentStation.addSdnXLinkReference(csrRef);
                            refValue.add(csrRef);
                            logger.info("CSR reference added for station " + currentStation.getLocalcdiId());
                        }

                    } catch (SDNXLinkException e) {
                        // nothing, this reference won't be written into output
                        // file
                    }
                
		}
		
		// add Ship reference for cruise if is missing
		if (!isShipRefPresent) {
                    if (value == null) {
                        value = new Value();
                    }
                    // SHIP reference
                    SdnXLinkReference shipRef = new SdnXLinkReference();
                    try {
                        shipRef.setAsShipReference(input.getCruise().getShipcode());
                        currentStation.addSdnXLinkReference(shipRef);
                        refValue.add(shipRef);
                    } catch (SDNXLinkException e) {
                        logger.error("error while setting automatic SHIP reference");
                    }
                
		}
		
        // On every path value ends up non-null, because an empty reference list leaves
        // isCdiRefPresent false. SDN_XLINK is therefore always set, even when all three automatic
        // references fail and refValue stays empty.
        if (value != null) {
            
            value.setValue(refValue);
        	try {
        		cfPointMgr.setDataValue(ParameterNames.SDN_XLINK, value, positionStation);
        	} catch (CFPointException e) {
        		logger.error("error while setting SDN reference station no " + positionStation);
        		throw e;
        	}

        }
	}

	
	
    
	/**
	 * Records the next data record of the station in the CFMgr objet
	 * 
	 * @param currentStation
	 *            the current station
	 * @param indiceStation
	 *            the station index in varibale
	 * @param parsedValues
	 *            list of the values of the current record, separated by the field's separator
	 * @throws CFPointException
	 * @throws ConverterException 
	 */
	private void writeRecord(Station currentStation, int indiceStation,
			List<Value> parsedValues) throws CFPointException, ConverterException {

		// Setting BOTTOM DEPTH value
		try{
			this.writeSDNBottomDepth(currentStation, indiceStation, parsedValues);
		}catch(Exception e){
			logger.error("error while writing bottom depth");
			throw new ConverterException(e.getMessage());
		}

		// Setting Time, latitude and longitude value
		try {

			Value currentDate = new Value(Long.valueOf(currentStation.getDateTime()),
					currentStation.getDateTimeQC());
			Value currentLongitude = new Value(
					currentStation.getLongitude(),
					currentStation.getLongitudeQC());
			Value currentLatitude = new Value(
					currentStation.getLatitude(), currentStation.getLatitudeQC());
			
			
			// Profiles take time, longitude and latitude from the station header for every record.
			// Time series read time from each data line but keep the header position. Trajectories
			// read all three from each data line.
			if (input.getMetadataReader().getInputType() == MedatlasValidator.InputType.TIMESERIES) {
			
				// time will be read in data line
				currentDate = this.getDataDate(parsedValues, currentStation);
				
			} else if (input.getMetadataReader().getInputType() == MedatlasValidator.InputType.TRAJECTORY) {
				
				// time, longitude and latitude will be read in data line
				currentDate = this.getDataDate(parsedValues, currentStation);
				
				currentLongitude = parsedValues.get(currentStation.getParameterIndex("LONX"));
				currentLatitude = parsedValues.get(currentStation.getParameterIndex("LATX"));

				// A trajectory position equal to the variable's fill value (the Medatlas default,
				// as a double) is rejected.
				if (cfPointMgr.convertValue(DataType.DOUBLE, currentLongitude.getValue()).equals(cfPointMgr.getVariables().get(ParameterNames.LONGITUDE).getOptionalAttributes().get(ParameterNames.FILLVALUE))) {
					throw new ConverterException("Longitude is mandatory. Value can not be default. Line nb "
							+ (currentStation.getStartDataposition() + numLine - 1));
				}

				if (cfPointMgr.convertValue(DataType.DOUBLE, currentLatitude.getValue()).equals(cfPointMgr.getVariables().get(ParameterNames.LATITUDE).getOptionalAttributes().get(ParameterNames.FILLVALUE))) {
					throw new ConverterException("Latitude is mandatory. Value can not be default. Line nb "
							+ (currentStation.getStartDataposition() + numLine - 1));
				}
			}
			
			cfPointMgr.setDataValue(ParameterNames.LONGITUDE,
					currentLongitude, indiceStation, indexRecord);

			cfPointMgr.setDataValue(ParameterNames.LATITUDE,
					currentLatitude, indiceStation, indexRecord);

            // The value must already be a Long of UTC time at this point. It is converted before
            // TIME is set, and longitude and latitude are already recorded for this record.
            currentDate.setValue(DateTools.longUTCToJulianChronological((Long) currentDate.getValue()));
            
			cfPointMgr.setDataValue(ParameterNames.TIME,
					currentDate, indiceStation, indexRecord);

		} catch (Exception e) {
			logger.error(MessagesMedatlas.error_writing_dateLonLat + " Line nb "
					+ (currentStation.getStartDataposition() + numLine - 1));
			throw new ConverterException(e.getMessage());
		}

		// Setting parameter values
		try {

			for (String codeP09 : currentStation.getParametersIndexesByP09().keySet()) {
				
				if (cfPointMgr.isGeoPhysical(codeP09)) {
					
					MedatlasParameter param = currentStation.getParamFromP09(codeP09);
					
					// Added parameters carry their own value and have no column in the data line.
					if (param instanceof AddedParameter) {
						cfPointMgr.setDataValue(codeP09, ((AddedParameter)param).getValue(), indiceStation, indexRecord);
						continue;

					}
					
					Integer indexParam = currentStation.getParameterIndex(codeP09);

					// Geophysical parameters without a column index are skipped for this record.
					if (indexParam != null) {

						Value value = parsedValues.get(indexParam);
                        


						// A raw value equal to the parameter's declared default is replaced by the
						// CF fill value. The Value object held in parsedValues is changed in
						// place.
						if (value.getValue().toString().equals(param.getDefault())) {
							value.setValue(Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
						}
						
						cfPointMgr.setDataValue(codeP09, value, indiceStation, indexRecord);
					}
				}
			}
		} catch (CFPointException e) {

			// line number display begins at 1 and not 0
			logger.error(MessageFormat.format(MessagesMedatlas.error_writing_parameters, Integer.valueOf(numLine))	);
			// Only CFPointException is wrapped here. Other failures, such as a bad column index or
			// cast, reach writeStation unwrapped.
			throw new ConverterException(e.getMessage());
		}
	}
	
	/**
	 * Method in order to fill the netCDF with the bottom depth
	 * 
	 * @param currentStation
	 * @param indiceStation
	 * @param parsedValues
	 */
	private void writeSDNBottomDepth(Station currentStation,
			int indiceStation, List<Value> parsedValues) {
		
		// Trajectories with a header bottom depth write it without a QC flag. A missing depth
		// writes the variable's fill value. In every other case the depth is written with its QC
		// flag.
		if (input.getMetadataReader().getInputType() == MedatlasValidator.InputType.TRAJECTORY
				&&
				currentStation.getBottomDepth() != null) { 
			// defined in Header
				try {

					cfPointMgr.setDataValue(ParameterNames.SDN_BOT_DEPTH,
							new Value(currentStation.getBottomDepth()),
							indiceStation, indexRecord);

				}catch (Exception e) {
					// Bottom-depth write failures are only logged, so a record is never rejected
					// because of its bottom depth.
					logger.error(e.getMessage());
					e.printStackTrace();
				}


		} else if (currentStation.getBottomDepth() == null) {
			
			// the attribute is not set (empty value), either does not defined in metadata header
			SdnBotDepthVariable sdnBotDepth = (SdnBotDepthVariable) cfPointMgr
					.getVariables().get(ParameterNames.SDN_BOT_DEPTH);

				try {

					cfPointMgr.setDataValue(ParameterNames.SDN_BOT_DEPTH,
							new Value(String.valueOf(sdnBotDepth.getFillValue())),
							indiceStation, indexRecord);

				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}

		} else {
			
			try {
	
				cfPointMgr.setDataValue(ParameterNames.SDN_BOT_DEPTH,
						new Value(currentStation.getBottomDepth(), currentStation.getBottomDepthQC()),
						indiceStation, indexRecord);
	
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Reads the date and time of the current data line.
	 * 
	 * @param parsedValues
	 * @param currentStation
	 * @return the date as a UTC long value, with the TIME quality flag
	 * @throws ParseException
	 * @throws MedatlasReaderException
	 */
	private Value getDataDate(List<Value> parsedValues, Station currentStation) throws ParseException, MedatlasReaderException {

		String year = (String) parsedValues.get(currentStation.getParameterIndex("YEAR")).getValue();
		String month = (String) parsedValues.get(currentStation.getParameterIndex("MNTH")).getValue();
		String day = (String) parsedValues.get(currentStation.getParameterIndex("DAYX")).getValue();
		String time = (String) parsedValues.get(currentStation.getParameterIndex("TIME")).getValue();
		
		// check date (throws Exception if not valid) -----------------------------
        // one format for date/time parsed
        try {
            
        	// This is validation only. The four column strings are concatenated and must parse
        	// strictly in UTC, for example "2010" + "03" + "15" + "143000" gives "20100315143000".
        	DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMddHHmmss").withZoneUTC();
            String dateString = year + month + day + time;
            fmt.parseDateTime(dateString);

        } catch (Exception e) {
        
        	// When all four fields equal their parameter defaults, a specific message with the
        	// line number is raised instead. Any other parse failure is rethrown unchanged.
        	if (year.equals(currentStation.getParamFromP09("YEAR").getDefault())
        		&&
        		month.equals(currentStation.getParamFromP09("MNTH").getDefault())
        		&&
        		day.equals(currentStation.getParamFromP09("DAYX").getDefault())
        		&&
        		time.equals(currentStation.getParamFromP09("TIME").getDefault())) {
		    	// date is default, throw the specific Exception
		    	throw new MedatlasReaderException("Date/time can not be default, line nb "
									+ (currentStation.getStartDataposition() + numLine - 1));
			}
        
            throw e;
        }
		// ----------------------------------------------------------------------------
        
        
        String dateTimeFormat = "yyyyMMdd HHmmss";
        
		// The value is parsed a second time with a space between date and time. The quality flag
		// is taken from the TIME column only.
		long dateTime = DateTools.getUTCDateStringAsLong(
				year + month + day + " " + time, dateTimeFormat);
		
		return new Value(Long.valueOf(dateTime), parsedValues.get(currentStation.getParameterIndex("TIME").intValue())
				.getQualityValue());
	}
	
	private void writeData() throws Exception {

		// This writes every entry held by the manager's station data map to the variable of the
		// same name, using the current dimensions.
		for (Map.Entry<String, Object> currentStationData : this.cfPointMgr.getStationData().entrySet())
		{
			cfPointMgr.getCFPointWriterManager().writeDataToVariable(this.cfPointMgr.getDims(),
					cfPointMgr.getVariables().get(currentStationData.getKey()), currentStationData.getValue());
		}
		
	}	
}
