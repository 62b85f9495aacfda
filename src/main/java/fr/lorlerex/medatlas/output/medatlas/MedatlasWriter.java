package fr.lorlerex.medatlas.output.medatlas;

import fr.lorlerex.medatlas.exceptions.MedatlasWriterException;
import fr.lorlerex.medatlas.input.DataReader;
import fr.lorlerex.medatlas.input.MedatlasInputFileManager;
import fr.lorlerex.medatlas.input.MedatlasValidator;
import fr.lorlerex.medatlas.model.Cruise;
import fr.lorlerex.medatlas.model.DataType;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.medatlas.output.Writer;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.medatlas.resources.Intern;
import fr.lorlerex.medatlas.resources.MessagesMedatlas;
import fr.lorlerex.sismer_tools.CoordinateTools;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Write a medatlas file
 */
public class MedatlasWriter extends Writer {
	private static final Logger logger = LogManager.getLogger(MedatlasWriter.class);
	/**
	 * Output is always written as UTF-8, whatever the platform default charset is.
	 */
	private static final String ENCODING = "utf-8";
	private Cruise cruise;
	private java.io.Writer writer;
	private String originatorSoftwareName;
	private String originatorSoftwareVersion;

	// contains the column size for data writting
	private HashMap<Integer, Integer> colSize;
	//contains the information for each parameters to know if the parameter has at least a value different of default value
	//key is the column number in medatlas line
	private HashMap<Integer, Boolean> hasNonDefaultValues;


	/**
	 * Constructor: reads the cruise from the input and creates the output file
	 * 
	 * @param medatlasInputFileManager
	 * @throws MedatlasWriterException 
	 */
	public MedatlasWriter(MedatlasInputFileManager medatlasInputFileManager, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion) throws MedatlasWriterException{
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		this.input = medatlasInputFileManager;
		// The cruise is read once, at construction; every header line and the fallback CSR and
		// ship references use this object.
		cruise = input.getMetadataReader().getCruise();
		// FileOutputStream is opened without append, so an existing file at this path is
		// overwritten.
		createOutputFile(outputFileAbsolutePath);
	}

	private void createOutputFile(String outputFileAbsolutePath) throws MedatlasWriterException {
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFileAbsolutePath), ENCODING));
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage());
			throw new MedatlasWriterException(e.getMessage());

		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			throw new MedatlasWriterException(e.getMessage());
		}		
	}
	
	/**
	 * write cruise header data
	 */
	public void writeCruiseHeader() throws MedatlasWriterException{
		logger.info("write cruise header");
		// The order of these calls is the order of the header lines in the file.
		try {
			writeCruiseLine1();
			writeCruiseLine2();
			writeCruiseLine3();
			writeCruiseLine4();
			writeCruiseLine5();
			writeCruiseLine5nDataTypes();
			writeCruiseLine6();
		} catch (Exception e) {
			// Failures here are logged, the writer is closed and the failure is passed on.
			logger.error("error writing line");
			e.printStackTrace();
			try {
				writer.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			throw new MedatlasWriterException(e.getMessage(), e);
		}

	}
	
	
	/**
	 * write the given stations, one by one
	 * @throws MedatlasWriterException 
	 */
	private void writeStations(List<Station> stationsToWrite ) throws MedatlasWriterException{
		logger.info("write stations");	

		// The first station that fails stops the loop; later stations are not written.
		for (Station station : stationsToWrite) {
			try {
				writeStation(station);
			} catch (Exception e) {
				logger.error(e.getMessage());
				logger.error("error writing station");
				throw new MedatlasWriterException(e.getMessage());
			}

		}
	}

	/**
	 * write a station
	 * @param st
	 * @throws Exception 
	 */
	private void writeStation(Station st) throws Exception{
		//station metadata lines
		writeStationLine1(st);
		writeStationLine2(st);

		//before to write parameters on line 3, we have to know if all parameters value are default one or not, if yes, do not show this parameter -> the result is stored in hasNonDefaultValues
		detectAllDefaultValuesParameters(st);
		// From line 3 onward, each block reads hasNonDefaultValues and colSize. The call above
		// rebuilds both for this station, so it must run first.
		writeStationLine3(st);
		writeStationLine3NP(st);
		writeStationLine4NP(st);
		writeStationLine5To8(st);
		writeStationLine9Comment(st);
		// The five time-series lines are written for every input type except PROFILE.
		if(input.getMetadataReader().getInputType()!=MedatlasValidator.InputType.PROFILE){
			writeStationTSLine1(st);
			writeStationTSLine2(st);
			writeStationTSLine3(st);
			writeStationTSLine4(st);
			writeStationTSLine5(st);
		}
		writeStationSDNParameterMapping(st);
		writeStationEdmoCode(st);
		writeStationLocalCdiId(st);
		writeStationSDNReferences(st);
		writeStationLine10SurfaceSamples(st);

		//station data lines
		writeStationData(st);
	}

	
	/**
	 * write the first station metadata line to writer
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationLine1(Station st) throws IOException{		
		writer.write(Intern.file_first_med);
		writer.write(st.getReference());
		writer.write(" ");
		writer.write("Data Type=");
		writer.write(st.getDataType());
		writer.write(System.lineSeparator());
	}
	
	/**
	 * write the second station metadata line to writer
	 * 
	 * @param st
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeStationLine2(Station st) throws IOException, MedatlasWriterException{
		writer.write(Intern.file_first_med);

		writer.write("DATE=");
		try {
			// Unknown date and time are written as all-9 placeholders: 8 digits for the date, 4
			// for the time.
			if(st.isDateUnknown()) {
				writer.write("99999999");
			} else {
				// The station date and time are formatted in UTC, like the cruise dates.
				writer.write(DateTools.formatDateWithISOPattern(new DateTime(st.getDateTime(), DateTimeZone.UTC), "DDMMYYYY"));
			}		
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station date : station starting at line "+st.getStartPosition());
		}
		writer.write(" ");

		writer.write("TIME=");
		try {
			if(st.isTimeUnknown()) {
				writer.write("9999");
			}	else {
				writer.write(DateTools.formatDateWithISOPattern(new DateTime(st.getDateTime(), DateTimeZone.UTC), "hhmm"));				
			}
			writer.write(" ");	

		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station time : station starting at line "+st.getStartPosition());
		}		

		writer.write("LAT=");
		try {
			writer.write(CoordinateTools.degDecToDegMinSec(CoordinateTools.TYPECOORD.LAT, st.getLatitude().doubleValue()));
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station latitude : station starting at line "+st.getStartPosition());
		}			
		writer.write(" ");

		writer.write("LON=");
		try {
			writer.write(CoordinateTools.degDecToDegMinSec(CoordinateTools.TYPECOORD.LON, st.getLongitude().doubleValue()));
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station longitude : station starting at line "+st.getStartPosition());
		}	
		writer.write(" ");
		writer.write("DEPTH=");
		

		// Depth takes a fixed width of 6: padded after the value, or six blanks when it is null. A
		// longer value throws.
		if(st.getBottomDepth()!=null) {
			writer.write(getFormattedStringWithSpacesAfter(String.valueOf(st.getBottomDepth()), 6));
		} else {
			writer.write("      ");
		}

		writer.write(" ");		

		// Four single QC flags with no separator, in this order: date/time, latitude, longitude,
		// bottom depth.
		writer.write("QC=");
		writer.write(String.valueOf(st.getDateTimeQC()));
		writer.write(String.valueOf(st.getLatitudeQC()));
		writer.write(String.valueOf(st.getLongitudeQC()));
		writer.write(String.valueOf(st.getBottomDepthQC()));

		writer.write(System.lineSeparator());
	}

	
	/**
	 * write line 3 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationLine3(Station st) throws IOException{
		writer.write(Intern.file_first_med);

		writer.write("NB PARAMETERS=");

		//determine real number of parameters (we can have parameters which have all value = default or in QC_DEFINED mode which has no value) 
		int nbParam = 0;
		// Only parameters that stay visible are counted, so hidden columns do not change NB
		// PARAMETERS.
		for (Map.Entry<Integer, Boolean> entry : hasNonDefaultValues.entrySet()) {
			if(entry.getValue()) nbParam++;
		}
		// Zero-padded fields: 3 parameters gives "03", 42 records gives "00042".
		writer.write(String.format("%02d",nbParam));
		writer.write(" ");		

		writer.write("RECORD LINES=");
		writer.write(String.format("%05d",st.getNbRecords()));
		writer.write(System.lineSeparator());	
	}

	/**
	 * write lines 3 NP (NP = N times for each parameter) to writer (medatlas format)
	 * (line 3 contains number of observations and number of parameters, 3ALL contains now the defaults values)
	 * @param st
	 * @throws IOException 
	 * @throws MedatlasWriterException 
	 */
	private void writeStationLine3NP(Station st) throws IOException, MedatlasWriterException {
		//parameter(s)		
		for (int index : st.getParametersMap().keySet()) {	
			// Parameters holding only default values get no description line. get() is unboxed, so
			// every parameter key must be in hasNonDefaultValues.
			if(hasNonDefaultValues.get(index)){
				MedatlasParameter param = st.getParametersMap().get(index);				
				
				writer.write(Intern.file_first_med);
				
				writer.write(param.getCode());
				writer.write(" ");
			
				try {
					// The name field is 30 characters wide; a longer name throws instead of being
					// cut.
					writer.write(getFormattedStringWithSpacesAfter(param.getFullName(), 30));
				} catch (MedatlasWriterException e) {
					throw new MedatlasWriterException("error on parameter name : station starting at line "+st.getStartPosition() + " parameter "+ param.getFullName());
				}	

				try {
					// "(" plus the unit plus ")" right-aligned in 29 minus the unit length always
					// gives 30 characters. For "degC": "(degC", then 24 blanks, then ")". A unit
					// longer than 28 characters makes the ")" field too short and throws.
					writer.write("("+param.getMedatlasUnit());
					// remove length-1 because we already add character ( before unit
					writer.write(getFormattedStringWithSpacesBefore(")", 29 - param.getMedatlasUnit().length()));
				} catch (MedatlasWriterException e) {
					throw new MedatlasWriterException("error on parameter unit : station starting at line "+st.getStartPosition() + " parameter "+ param.getMedatlasUnit());
				}	

				writer.write(" ");

				writer.write("def.=");
				writer.write(param.getDefault());
				writer.write(System.lineSeparator());
			}			
		}			
	}
			
	/**
	 * write line 4 NP (NP = N times for each parameter) to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationLine4NP(Station st) throws IOException{
		writer.write(Intern.file_first_med);

		writer.write("GLOBAL PROFILE QUALITY FLAG=");
		writer.write(st.getQc());		

		writer.write(" ");		

		writer.write("GLOBAL PARAMETERS QC FLAGS=");
		String globalParamQcFlags = "";
		for (int index : st.getParametersMap().keySet()) {
			if(hasNonDefaultValues.get(index)){
				// The character at the parameter key is taken from the global QC string. The
				// string must be longer than the largest key, or substring throws.
				globalParamQcFlags += st.getParamsGlobalQc().substring(index, index + 1);
			}
		}
		writer.write(globalParamQcFlags);	

		writer.write(System.lineSeparator());

	}
	
	/**
	 * write lines 5, 6, 7, and 8 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationLine5To8(Station st) throws IOException{
		String[] split;

		writer.write(Intern.file_first_med);
		writer.write("DC HISTORY=");
		// Only the first two lines of the history are kept. An empty history still produces two
		// lines, the second holding only the prefix.
		split = st.getDcHistory().split(System.getProperty("line.separator"));

		if(split.length>0) {
			writer.write(split[0]);		
		}
		writer.write(System.lineSeparator());	
		writer.write(Intern.file_first_med);
		if(split.length>1) writer.write(split[1]);
		writer.write(System.lineSeparator());		


		writer.write(Intern.file_first_med);
		writer.write("DM HISTORY=");
		split = st.getDmHistory().split(System.getProperty("line.separator"));
		if(split.length>0) {
			// Unlike DC HISTORY, the first DM HISTORY line is preceded by a space.
			writer.write(" ");
			writer.write(split[0]);		
		}
		writer.write(System.lineSeparator());	
		writer.write(Intern.file_first_med);
		if(split.length>1) writer.write(split[1]);
		writer.write(System.lineSeparator());
	}
	
	/**
	 * write line 9 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationLine9Comment(Station st) throws IOException{	
		String[] split;
		String first;
		
		writer.write(Intern.file_first_med);
		writer.write("COMMENT");
		split = st.getComment().split(System.getProperty("line.separator"));

		if(split.length>0) {
			// A leading "COMMENT" is stripped because the label has already been written on this
			// line; otherwise it would appear twice.
			if(split[0].startsWith("COMMENT")) {
				first =  split[0].substring("COMMENT".length(),split[0].length());				
			} else {
				first =  split[0];				
			}
			writer.write(first);		
			writer.write(System.lineSeparator());	

			
			if(split.length>1) {
				for (int i = 1; i<split.length;i++) {
					writer.write(Intern.file_first_med);
					writer.write(split[i]);	
					writer.write(System.lineSeparator());	
				}
			} else {
				// A one-line comment still gets a second, empty prefixed line, so the block always
				// has at least two lines.
				writer.write(Intern.file_first_med);
				writer.write("");	
				writer.write(System.lineSeparator());	
			}
		}
	}


	/**
	 * write time series line 1 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationTSLine1(Station st) throws IOException{
		writer.write(Intern.file_first_med);
		writer.write("ADDITIONAL INFORMATION - TIME SERIES");
		writer.write(System.lineSeparator());		

	}
	
	/**
	 * write timeseries line 2 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeStationTSLine2(Station st) throws IOException, MedatlasWriterException{
		writer.write(Intern.file_first_med);

		writer.write("EDATE=");
		try {
			if(st.iseDateUnknown()) {
				writer.write("99999999");
			} else {
				writer.write(DateTools.formatDateWithISOPattern(new DateTime(st.getEDateTime(), DateTimeZone.UTC), "DDMMYYYY"));
			}		
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station EDate : station starting at line "+st.getStartPosition());
		}
		writer.write(" ");

		writer.write("ETIME=");
		try {
			if(st.iseTimeUnknown()) {
				writer.write("9999");
			} else {
				writer.write(DateTools.formatDateWithISOPattern(new DateTime(st.getEDateTime(), DateTimeZone.UTC), "hhmm"));
			}
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station ETime : station starting at line "+st.getStartPosition());
		}		

		writer.write(" ");

		writer.write("ELAT=");
		try {			
			writer.write(CoordinateTools.degDecToDegMinSec(CoordinateTools.TYPECOORD.LAT, st.getELatitude().doubleValue()));
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station ELAT : station starting at line "+st.getStartPosition());
		}		

		writer.write(" ");

		writer.write("ELON=");
		try {				
			writer.write(CoordinateTools.degDecToDegMinSec(CoordinateTools.TYPECOORD.LON, st.getELongitude().doubleValue()));
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on station ELON : station starting at line "+st.getStartPosition());
		}		
		writer.write(" ");

		writer.write("EDEPTH=");
		if(st.getEDepth()!=null) {
			writer.write(getFormattedStringWithSpacesAfter(String.valueOf(st.getEDepth()), 6));	
		} else {
			writer.write(getFormattedStringWithSpacesAfter("", 6));	
		}		

		writer.write(" ");

		writer.write("QC=");
		writer.write(String.valueOf(st.getEDateTimeQC()));
		writer.write(String.valueOf(st.getELatitudeQC()));
		writer.write(String.valueOf(st.getELongitudeQC()));
		writer.write(String.valueOf(st.getEDepthQC()));

		writer.write(System.lineSeparator());		
	}

	/**
	 * write time series line 3 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeStationTSLine3(Station st) throws IOException, MedatlasWriterException{
		writer.write(Intern.file_first_med);
		writer.write("SENSOR DEPTH=");
	
		try {			
			// Sensor depth is 5 characters wide; a longer value throws.
			writer.write(getFormattedStringWithSpacesAfter(String.valueOf(st.getSensorDepth().getValue()), 5));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on station sensor depth : station starting at line "+st.getStartPosition());
		}	

		writer.write(" ");

		writer.write("(metre)");

		writer.write(" ");
		// Blank spacers of fixed width, like this one and those on the next two lines, keep each
		// "QC=" at a fixed column.
		writer.write(getFormattedStringWithSpacesAfter("", 11));

		writer.write("DISTANCE TO BOTTOM=");

	
		try {		
			// The value must be a Double. Any other type throws ClassCastException, which this
			// catch does not handle.
			Double d = (Double) st.getDistanceToBottom().getValue();
			if(d.isNaN()) {
				writer.write(getFormattedStringWithSpacesAfter("", 5));
			} else {
				// Rounds to a whole number using DecimalFormat's default HALF_EVEN mode, for
				// example 12.6 gives "13" and 12.5 gives "12".
				DecimalFormat myFormatter = new DecimalFormat("#####");
				String output = myFormatter.format(d);	
				writer.write(getFormattedStringWithSpacesAfter(output, 5));
			}
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on station distance to bottom : station starting at line "+st.getStartPosition());
		}	
		writer.write(" ");	
		writer.write("(metre)");		
		writer.write(" ");	

		writer.write("QC=");
		writer.write(String.valueOf(st.getSensorDepth().getQualityValue()));
		writer.write(String.valueOf(st.getDistanceToBottom().getQualityValue()));		

		writer.write(System.lineSeparator());
	}	

	/**
	 * write time series line 4 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeStationTSLine4(Station st) throws IOException, MedatlasWriterException{
		writer.write(Intern.file_first_med);
		writer.write("DURATION=");
		
		try {	
			writer.write(getFormattedStringWithSpacesAfter(String.valueOf(st.getDuration()), 5));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on station sensor duration : station starting at line "+st.getStartPosition());
		}	

		writer.write(" ");
		writer.write("(day)");
		
		writer.write(" ");
		writer.write(getFormattedStringWithSpacesAfter("", 50));		

		writer.write("QC=");
		writer.write(String.valueOf(st.getDurationQC()));		

		writer.write(System.lineSeparator());
	}

	/**
	 * write time series line 5 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeStationTSLine5(Station st) throws IOException, MedatlasWriterException{
		writer.write(Intern.file_first_med);

		writer.write("SAMPLING RATE=");

		try {
			writer.write(getFormattedStringWithSpacesAfter(String.valueOf(st.getSamplingRate()), 5));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on station sampling rate : station starting at line "+st.getStartPosition());
		}	

		writer.write(" ");
		writer.write("(second)");
		try {
			writer.write(getFormattedStringWithSpacesAfter("", 10));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on station sampling rate unit : station starting at line "+st.getStartPosition());
		}			

		writer.write("MAGNETIC DECLINATION=");


		try {		
			if(st.getMagneticDeclination() == null) {
				writer.write(getFormattedStringWithSpacesAfter("", 5));
			}  else {
				// One decimal at most, HALF_EVEN: 3.14 gives "3.1" and -12.25 gives "-12.2". Any
				// failure, including a value too wide for 5 characters, is rethrown below.
				DecimalFormat myFormatter = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));
				String output = myFormatter.format(st.getMagneticDeclination());		
				writer.write(getFormattedStringWithSpacesAfter(output, 5));
			}
		} catch (Exception e) {
			throw new MedatlasWriterException("error on station magnetic declination : station starting at line "+st.getStartPosition());
		}
		writer.write("(degree)");	

		writer.write(System.lineSeparator());
	}
	
	/**
	 * write SDN_parameter_mapping block to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationSDNParameterMapping(Station st) throws IOException{
		writer.write(Intern.file_first_med);
		writer.write("SDN_parameter_mapping");
		writer.write(System.lineSeparator());
		//parameter(s)		
		for (int index : st.getParametersMap().keySet()) {
			// Same filter as the parameter lines, so the mapping lines match the visible columns
			// one to one.
			if(hasNonDefaultValues.get(index)){
				writer.write(Intern.file_first_med);
				MedatlasParameter param = st.getParametersMap().get(index);
				writer.write(createSdnParameter(param).toString());
				writer.write(System.lineSeparator());
			}	
		}
	}

	/**
	 * create medatlas param to SDN param mapping according to parameter medatlas values
	 * @param medParam
	 * @return the SDN mapping parameter
	 */
	private SDNMappingParameter createSdnParameter(MedatlasParameter medParam){
		SDNMappingParameter sdnParam = new SDNMappingParameter();
	
		sdnParam.setSubject(medParam.getCode());
		sdnParam.setObject(medParam.getCodeP01());
		sdnParam.setUnit(medParam.getUnitCode());
		sdnParam.setInstrument(medParam.getInstrument_L22_code());
		sdnParam.setFall_rate(medParam.getFall_rate_L33_code());

		return sdnParam;
	}

	/**
	 * write EDMO code to file
	 * @param st
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeStationEdmoCode(Station st)  throws IOException, MedatlasWriterException{
		writer.write(Intern.file_first_med);
		writer.write("EDMO_CODE=");	
		// A null EDMO code aborts this station and, through writeStations, the whole output.
		if(st.getEdmoCode()== null)
			throw new MedatlasWriterException("EDMO code is null");
		else
			writer.write(st.getEdmoCode());

		writer.write(System.lineSeparator());
	}
	
	/**
	 * write LOCAL_CDI_ID to file
	 * @param st
	 * @throws IOException
	 */
	private void writeStationLocalCdiId(Station st) throws IOException{
		writer.write(Intern.file_first_med);
		writer.write("LOCAL_CDI_ID=");	
		writer.write(st.getLocalcdiId());
		writer.write(System.lineSeparator());
	}

	/**
	 * write SDN references to file (add CDI and ship refs if missing, and CSR ref if missing and valid)
	 * @param st
	 * @throws IOException
	 */
	private void writeStationSDNReferences(Station st) throws IOException{

		boolean cdiFound = false;
		boolean csrFound = false;
		boolean shipFound = false;
		boolean add = true;

		// Every existing reference is written back as it is. The flags only record which kinds are
		// present, so the missing ones can be added below.
		for (SdnXLinkReference ref :st.getXLinkReferences()) {
			add = true;
			if(ref.isCdiReference(st.getLocalcdiId())) {
				cdiFound = true;

			} else if(ref.isCsrReference()) {
				csrFound = true;
				
				if(add) {
					try {
						if(ref.isCsrValidAndExist()==false) {
						}
					} catch (Exception e) {
						logger.warn(e.getMessage());
					}
				}

			} else if(ref.isShipReference()) {
				shipFound = true;				
			}

			if(add) {
				writeReferenceLine(ref);
			}	
		}


		// A CDI reference is added when none matches the local CDI id. It needs a numeric EDMO
		// code; failures are logged and the station is still written.
		if(!cdiFound) {
			SdnXLinkReference ref = new SdnXLinkReference();
			try {
				ref.setAsCdi(Integer.valueOf(st.getEdmoCode()), st.getLocalcdiId(), false);
				writeReferenceLine(ref);
			} catch (NumberFormatException e) {
				logger.error("error writing CDI reference for station "+st.getLocalcdiId());
			} catch (SDNXLinkException e) {
				logger.error("error writing CDI reference for station "+st.getLocalcdiId());
			} catch (SDNXLinkBODCException e) {
				logger.error("error writing CDI reference for station "+st.getLocalcdiId());
			}
		}

		// A CSR reference built from the cruise reference is added only when it validates. Any
		// exception skips it without logging.
		if(!csrFound) {
			SdnXLinkReference ref = new SdnXLinkReference();
			try {
				ref.setAsCsr(Integer.valueOf(st.getEdmoCode()), cruise.getReference());
				if(ref.isCsrValidAndExist()) {
					writeReferenceLine(ref);
					logger.info("CSR reference added for station "+st.getLocalcdiId());
				}			
			} catch (Exception e) {
			}
		}

		// A ship reference from the cruise ship code is added when none is present; failures are
		// only logged.
		if(!shipFound) {
			SdnXLinkReference ref = new SdnXLinkReference();
			try {
				ref.setAsShipReference(cruise.getShipcode());
				writeReferenceLine(ref);
			} catch (NumberFormatException e) {
				logger.error("error writing ship reference for station "+st.getLocalcdiId());
			} catch (SDNXLinkException e) {
				logger.error("error writing ship reference for station "+st.getLocalcdiId());
			} catch (SDNXLinkBODCException e) {
				logger.error("error writing ship reference for station "+st.getLocalcdiId());
			}
		}
	}

	/**
	 * write a ref line in file
	 * @param ref
	 * @throws IOException
	 */
	private void writeReferenceLine(SdnXLinkReference ref) throws IOException{
		writer.write(Intern.file_first_med);
		writer.write(ref.toString());
		writer.write(System.lineSeparator());
	}
	
	/**
	 * write line 10 to writer (medatlas format)
	 * 
	 * @param st
	 * @throws IOException
	 */
	private void writeStationLine10SurfaceSamples(Station st) throws IOException{
		String[] split;
	
		writer.write(Intern.file_first_med);
		writer.write("SURFACE SAMPLES=");
		// Like the history lines, at most two lines are kept, and two prefixed lines are always
		// written.
		split = st.getSurfaceSamples().split(System.getProperty("line.separator"));

		if(split.length>0) {
			writer.write(split[0]);		
		}
		writer.write(System.lineSeparator());	
		writer.write(Intern.file_first_med);
		if(split.length>1) writer.write(split[1]);
		writer.write(System.lineSeparator());	

	}


	/**
	 * compute the column sizes and find the parameters having at least one value different from the default value
	 * @throws Exception 
	 */
	private void detectAllDefaultValuesParameters(Station st) throws Exception {
		//set size for each parameter column (written on medatlas format line) = length of default value
		DataReader reader = input.getDataReader();
		// Positions the data reader on this station before its data lines are read.
		reader.getStationMetadataFirstLine(st);

		colSize = new HashMap<Integer, Integer>();
		for (int index : st.getParametersMap().keySet()) {
			MedatlasParameter param = st.getParametersMap().get(index);
			// Each column's width is the length of the parameter's default value, so every value
			// must fit that width.
			int maxLength = String.valueOf(param.getDefault()).length();
			colSize.put(index, maxLength);
		}

		//set hasNondefaultValues for each parameter -> read all data lines : if not same value than default value, set hasNonDefaultValues to true
		hasNonDefaultValues = new HashMap<Integer, Boolean>();
		
		//set default value to false
		for (Map.Entry<Integer, MedatlasParameter> parameter : st.getParametersMap().entrySet()) {
			// A parameter stays hidden unless a data line shows another value. If no data line is
			// read, all columns are hidden and NB PARAMETERS is "00".
			hasNonDefaultValues.put(parameter.getKey(),false);
		}
		
		//reset data line number
		st.resetRealDataLinesNb();

		// Reads at most RECORD LINES minus 1 lines, for example 4 when RECORD LINES is 5. The last
		// record is the default-values line that writeStationData adds itself. The loop relies on
		// the reader advancing getNbRecordsReal.
		while (st.getNbRecordsReal()<st.getNbRecords()-1) {
			// The list is indexed by parameter key: entry k is the value of the parameter with key
			// k.
			List<Value> values = reader.getStationNextDataLineAsList(st);

			//if values contain value to write (not blank line at the end or next station line)
			//not all parameters value is filled -> values!=null
			//already reach the end of data (new station) -> startswith_file_first_med
			if(values==null || values.get(0).getValue().toString().startsWith(Intern.file_first_med)) {
				//expected RECORD LINES but not found
				//reach new station line or empty line 
				logger.warn("wrong RECORD LINES value for station "+st.getNumber()+" expected "+st.getNbRecords()+" lines, found "+(reader.getCurrentStationLine()-st.getStartDataposition()));
				// A missing line, or one starting with the station prefix (the next station),
				// means fewer lines than RECORD LINES; the scan stops with a warning.
				break;
			}


			for (Map.Entry<Integer, MedatlasParameter> parameter : st.getParametersMap().entrySet()) {
				try {
					// Values are right-aligned to the default's width before comparing, so an
					// unpadded value can match. With default "-999.9", "12.3" becomes "  12.3",
					// which differs, so the column is kept.
					String value =getFormattedStringWithSpacesBefore(String.valueOf(values.get(parameter.getKey()).getValue()), colSize.get(parameter.getKey()));
					if(!value.equals(parameter.getValue().getDefault())) {
						hasNonDefaultValues.put(parameter.getKey(),true);
					}
					
				} catch (MedatlasWriterException e) {
					throw new MedatlasWriterException("error on station "+st.getParametersMap().get(parameter.getKey())+" parameter value, line "+reader.getCurrentStationLine());
				}
			}
		}
	}	

	/**
	 * write station data
	 * @param st
	 * @throws Exception 
	 */
	private void writeStationData(Station st) throws Exception {
		logger.debug("write station "+st.getNumber());

		String defaultQcLine="";

		DataReader reader = input.getDataReader();

		// Data lines are read a second time here, with the same positioning call and counter reset
		// as in detectAllDefaultValuesParameters.
		reader.getStationMetadataFirstLine(st);

		String header = "";
		
		//write param codes
		
		for(int index: st.getParametersMap().keySet()) {
				
			MedatlasParameter param = st.getParametersMap().get(index);
			
			if(hasNonDefaultValues.get(index)){
				//first visible param code (code with first medatlas char)
				if(header.isEmpty()) {
					header+= Intern.file_first_med;
				} else {
					header+=" ";
				}

				//write param code + spaces	
				int maxLength=colSize.get(index);
				// make sure column length is at least 4
				if(maxLength <4) maxLength = 4;
				// The code header is padded to at least 4 characters, even when the default value
				// is shorter.
				header+= getFormattedStringWithSpacesAfter(param.getCode(), maxLength);
			}
		}
		writer.write(header);	
		writer.write(" ");
		writer.write(System.lineSeparator());


		//reset data line number
		st.resetRealDataLinesNb();

		// Same bound as the scan: RECORD LINES minus 1 data lines, then the default line after the
		// loop.
		while (st.getNbRecordsReal()+1<st.getNbRecords()) {
			// One output line holds the right-aligned values, each followed by a space, then all
			// QC digits with no separator. With widths 6 and 5: "  12.3  3.45 11".
			String lineData = "";
			String qcLine = "";
			List<Value> values = reader.getStationNextDataLineAsList(st);

			//if values contain value to write (not blank line at the end or next station line)
			//not all parameters value is filled -> values!=null
			//already reach the end of data (new station) -> startswith_file_first_med
			if(values==null || values.get(0).getValue().toString().startsWith(Intern.file_first_med)) {
				//expected RECORD LINES but not found
				//reach new station line or empty line 
				logger.warn("wrong RECORD LINES value for station "+st.getNumber()+" expected "+st.getNbRecords()+" lines, found "+(reader.getCurrentStationLine()-st.getStartDataposition()));
				break;
			}
			

			for (Map.Entry<Integer, MedatlasParameter> parameter : st.getParametersMap().entrySet()) {
				try {
					if(hasNonDefaultValues.get(parameter.getKey())) {
						lineData+=getFormattedStringWithSpacesBefore(String.valueOf(values.get(parameter.getKey()).getValue()), colSize.get(parameter.getKey()));
						lineData+=" ";
						
					} 
				} catch (MedatlasWriterException e) {
					throw new MedatlasWriterException("error on station "+st.getParametersMap().get(parameter.getKey())+" parameter value, line "+reader.getCurrentStationLine());
				}	
				
				if(hasNonDefaultValues.get(parameter.getKey())) {
					//write QC line
					qcLine+= values.get(parameter.getKey()).getQualityValue();
				}
			}

			//write data
			writer.write(lineData + qcLine);						
			writer.write(System.lineSeparator());
		}
		

		//write default values line + default qc
		for (int index : st.getParametersMap().keySet()) {
			MedatlasParameter param = st.getParametersMap().get(index);
			// The closing line repeats each visible default value, and every QC digit on it is
			// "9".
			if(hasNonDefaultValues.get(index)){
				writer.write(getFormattedStringWithSpacesBefore(param.getDefault(),colSize.get(index)));
				writer.write(" ");	
				defaultQcLine+= "9";
			}

		}	
		writer.write(defaultQcLine);
		writer.write(System.lineSeparator());


	}

	//CRUISE
	/**
	 * write the first cruise line
	 * 
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeCruiseLine1() throws IOException, MedatlasWriterException{

		writer.write(Intern.file_first_med);

		try {
			// Fixed widths on this line: reference 13, name 32, ship code 4. Only the ship name is
			// truncated; a longer value in any other field throws.
			writer.write(getFormattedStringWithSpacesAfter(cruise.getReference(), 13));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise reference ");			
		}		

		writer.write(" ");

		try {
			writer.write(getFormattedStringWithSpacesAfter(cruise.getName(), 32));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise name ");			
		}				

		writer.write(" ");

		try {
			writer.write(getFormattedStringWithSpacesAfter(cruise.getShipcode(), 4));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on ship code ");			
		}		

		writer.write(" ");

		try {
			//truncate ship name if too long because it is not fatal, just a warning
			writer.write(getFormattedStringWithSpacesAfter(cruise.getShipName(), Intern.string_lenght_shipname, true));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on ship name ");			
		}

		writer.write(System.lineSeparator());
	}


	/**
	 * write the second cruise line
	 * 
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */
	private void writeCruiseLine2() throws IOException, MedatlasWriterException{		

		try {
			writer.write(DateTools.formatDateWithISOPattern(new DateTime(cruise.getStartDate(), DateTimeZone.UTC) ,"DD/MM/YYYY"));
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on cruise start date ");
		}

		writer.write("-");

		try {
			writer.write(DateTools.formatDateWithISOPattern(new DateTime(cruise.getEndDate(), DateTimeZone.UTC) ,"DD/MM/YYYY"));
		} catch (SismerToolsException e) {
			throw new MedatlasWriterException("error on cruise start time ");
		}

		writer.write(" ");

		try {
			writer.write(getFormattedStringWithSpacesAfter(cruise.getRegionName(), 50));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on region name");
		}

		writer.write(System.lineSeparator());		
	}

	/**
	 * write the third cruise line
	 * 
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */	
	private void writeCruiseLine3() throws IOException, MedatlasWriterException{		

		try {
			writer.write(getFormattedStringWithSpacesAfter(cruise.getCountry(), 2));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise country");
		}

		writer.write(" ");

		try {
			writer.write(getFormattedStringWithSpacesAfter(cruise.getLaboratory(), 75));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise address");
		}

		writer.write(System.lineSeparator());
	}

	/**
	 * write the forth cruise line
	 * 
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */	
	private void writeCruiseLine4() throws IOException, MedatlasWriterException{		

		try {
			writer.write(getFormattedStringWithSpacesAfter(cruise.getChiefScientist(), 40));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise chef scientist");
		}

		writer.write(" ");
		writer.write("Project=");

		try {
			writer.write(getFormattedStringWithSpacesAfter(cruise.getProjet(), 28));
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise project");
		}

		writer.write(System.lineSeparator());
	}

	/**
	 * write the fifth cruise line
	 * 
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */	
	private void writeCruiseLine5() throws IOException, MedatlasWriterException{		
		String line5="";

		line5+="Regional Archiving=";
		line5+=" ";


		try {
			line5+= getFormattedStringWithSpacesAfter(cruise.getArchive(), 2);
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise archive");
		}

		line5+=" ";

		try {
			// "Regional Archiving= " plus a 2-character archive and a space is 23 characters.
			// Padding to 41 makes "Availability=" start at offset 41.
			line5 = getFormattedStringWithSpacesAfter(line5, 41);
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise archive");
		}

		line5+= "Availability=";

		try {
			// Availability must be exactly one character; a longer value throws.
			line5+= getFormattedStringWithSpacesAfter(cruise.getAvailability(), 1);
		} catch (MedatlasWriterException e) {
			throw new MedatlasWriterException("error on cruise availability");
		}

		writer.write(line5);
		writer.write(System.lineSeparator());
	}

	/**
	 * write several lines (n cruise line)
	 * 
	 * @throws IOException
	 * @throws MedatlasWriterException 
	 */	
	private void writeCruiseLine5nDataTypes() throws IOException, MedatlasWriterException{	
		String line;

		for(DataType dt: cruise.getDataTypes()){
			line="";
			line+="Data Type=";

			try {
				line+=getFormattedStringWithSpacesAfter(dt.getCode(),3);
			} catch (MedatlasWriterException e) {
				throw new MedatlasWriterException("error on cruise datatype code");
			}

			line+=" ";

			line+="n=";
			try {
				// The count takes 4 characters, so a count above 9999 throws.
				line+=getFormattedStringWithSpacesAfter(String.valueOf(dt.getNb()),4);
			} catch (MedatlasWriterException e) {
				throw new MedatlasWriterException("error on cruise datatype number");
			}
			line+=" ";

			line+="QC=";
			if(dt.getQC()) {
				line+="Y";
			} else {
				line+="N";
			}

			writer.write(line);
			writer.write(System.lineSeparator());	

		}		
	}

	/**
	 * write the sixth cruise line
	 * 
	 * @throws IOException
	 */	
	private void writeCruiseLine6() throws IOException{	
		
		writer.write("COMMENT");
		writer.write(System.lineSeparator());	
		// The generated-by line always comes right after COMMENT. Lines in the cruise comment that
		// are recognised as generated-by lines are dropped below, so only this one remains.
		writer.write(SDNTools.getGeneratedByString(Format.MEDATLAS_SDN, input.getMetadataReader().getInputType().toString(), ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(), originatorSoftwareName, originatorSoftwareVersion));
		writer.write(System.lineSeparator());

		String[] comments = cruise.getComment().split(System.lineSeparator());
		for (int i=0;i<comments.length;i++) {
			if(!SDNTools.isGeneratedByStringLine(comments[i])) {
				writer.write(comments[i]);
				writer.write(System.lineSeparator());	
			}
		}				
	}

	// UTILS
	/**
	 * return the value padded with spaces after it up to length (optionally truncated if too long)
	 * 
	 * @param value
	 * @param length
	 * @param truncate
	 * @return
	 */	
	private String getFormattedStringWithSpacesAfter(String value, int length, boolean truncate) throws MedatlasWriterException{
		int tmpLenght;
		String tmp;

		tmp = value;
		// A null value throws NullPointerException here, not MedatlasWriterException.
		tmpLenght = value.length();
		if(tmpLenght==length) return tmp;

		// Too long: with truncate it is cut to length with a ship-name warning; otherwise it
		// throws. Only the cruise ship name is written with truncate.
		if(tmpLenght>length) {
			if(truncate) {
				logger.warn(MessageFormat.format( MessagesMedatlas.warning_truncate_shipname, length ));
				return tmp.substring(0, length);
			} else {
				logger.error("String "+tmp+" is too long: expected length="+length+" current lenght="+tmp.length());
				throw new MedatlasWriterException("String "+tmp+" is too long : expected length="+length+" current lenght="+tmp.length());
			}
		}
		// Pads after the value, for example ("AB", 4) gives "AB  ".
		for (int i=0;i<length-tmpLenght;i++) {
			tmp +=" ";
		}
		return tmp;
	}	
	
	/**
	 * return the value padded with spaces after it up to length
	 * 
	 * @param value
	 * @param length
	 * @return
	 */	
	private String getFormattedStringWithSpacesAfter(String value, int length) throws MedatlasWriterException{
		return getFormattedStringWithSpacesAfter(value, length, false);
	}

	/**
	 * return the value padded with spaces before it up to length
	 * 
	 * @param value
	 * @param length
	 * @return
	 */		
	private String getFormattedStringWithSpacesBefore(String value, int length) throws MedatlasWriterException{
		int tmpLenght;
		String tmp;

		tmp = value;
		tmpLenght = value.length();

		if(tmpLenght==length) return value;
		// Values are never truncated here; a value wider than the column throws.
		if(tmpLenght>length)  {
			logger.error("String "+tmp+" is too long: expected length="+length+" current lenght="+tmp.length());
			throw new MedatlasWriterException("String "+tmp+" is too long: expected length="+length+" current lenght="+tmp.length());
		}

		tmp="";

		// Pads before the value, for example ("7", 3) gives "  7".
		for (int i=0;i<length-tmpLenght;i++) {
			tmp +=" ";
		}

		tmp+=value;

		return tmp;
	}

	/**
	 * write cruise header and stations, then close output stream
	 */
	
	@Override
	public void write(List<Station> stationsToWrite) throws MedatlasWriterException {
		try {
        	// Header and station errors both reach this catch.
        	writeCruiseHeader();
        	writeStations(stationsToWrite);
        } catch (Exception e) {
        	logger.error(e.getMessage());
			logger.error("error writing output file");
			throw new MedatlasWriterException(e.getMessage());
        } finally {
        	try {
    			// The writer is always closed, even on failure. An IOException from close replaces
    			// any exception thrown above.
    			writer.close();
    		} catch (IOException e) {
    			throw new MedatlasWriterException(e.getMessage());
    		}
        }
	}
}
