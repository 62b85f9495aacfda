package fr.lorlerex.mgd.out;

import fr.lorlerex.mgd.DataStructure;
import fr.lorlerex.mgd.MGD77Manager;
import fr.lorlerex.mgd.MGDException;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes an MGD77 survey as a tab-separated ODV trajectory file: comment header, SDN references,
 * parameter mapping, column header row, then one row per data record.
 */
public class ODVManager {
	private static final Logger LOGGER = LogManager.getLogger(ODVManager.class);

	private String odvFilepath;
	PrintWriter pw;
	private MGD77Manager myMGDManager;
	
	// LinkedHashMap to conserve order in the mappings
	LinkedHashMap<String, HashMap<String,String>> p01Parameters = new LinkedHashMap<String, HashMap<String,String>>();

	/**
	 * Keys used inside each per-parameter map of p01Parameters.
	 */
	private static String SDN_SUBJECT = "SUBJECT";
	private static String SDN_OBJECT = "OBJECT";
	private static String SDN_UNITS = "UNITS";
	private static String SDN_UNITS_CODE = "UNITS_CODE";
	private static String SDN_VALUE_KEY = "VALUE";
	private static String SDN_OBJECT_CODE_TYPE = "P01";
	private static String SDN_UNITS_CODE_TYPE = "P06";
	// bathy correction code
	private String bathyCorrectionCode = "";
	// LOCAL_CDI_ID
	private String localCDI_Id = "";
	/*
	SDN_SUBJECT: it must be the name of MGD77 parameter or any unique constant name
	Values of key SDN_OBJECT shall be selected from the P01 list
	Values of key SDN_UNITS shall be selected from the P06 list
	Modify the HashMap if needed
	 */

	/**
	 * Constructor
	 * @throws MGDException
	 */
	public ODVManager(MGD77Manager mgdManager) throws MGDException {
		// The mappings are built here from header lines, so the manager must already hold at least
		// eight header lines; indexes 5 to 7 are read.
		this.myMGDManager = mgdManager;
		// initialize mappings between SDN parameters and MGD77 columns
		initP01Parameters();
	}

	/**
	 * Set local CDI id of the cruise and open the output file
	 * @param odvFilePath
	 * @param localCDI_Id
	 * @throws MGDException
	 */
	public void setOdvOutput(String odvFilePath, String localCDI_Id) throws MGDException {
		this.odvFilepath = odvFilePath;
		this.localCDI_Id = localCDI_Id;
		try {
			// FileWriter overwrites an existing file. This must run before convert, because every
			// fill step writes through pw.
			this.pw = new PrintWriter(new FileWriter(odvFilepath));
		} catch (IOException e) {
			throw new MGDException(e.getMessage());
		}
	}

	/**
	 * Fill mappings between SDN parameters and MGD77 columns
	 * @throws MGDException
	 */
	//TODO: find a way to store these mappings in
	// a configuration file

	private void initP01Parameters() throws MGDException {
		// one HashMap instance will contain a P01 mapping
		HashMap <String, String> map = new HashMap<String, String>();

		boolean bathyFound = false;
		boolean magneticFound = false;
		boolean graviFound = false;
		boolean seismicFound = false;

		// Parse the HEADER lines to check whether the BATHYMETRY, MAGNETICS and GRAVITY instrumentation codes are not empty
		List<String> headerLines = myMGDManager.getHeaderLines();

		String bathyLine = headerLines.get(5);
		String bathy = myMGDManager.getHeaderParameterValue(bathyLine, "MGD_BATHYMETRY_INSTRUMENTATION",  MGD77Manager.OutFormat.ODV);

		if(!bathy.equals("")) {

			bathyFound=true;
		}

		// Each parameter needs its own map, because p01Parameters keeps the reference; reusing one
		// map would make every entry show the last values written.
		map = new HashMap<String, String>();
		Integer code = myMGDManager.getBathymetricCorrectionCode(MGD77Manager.OutFormat.ODV); 
		// Correction code 59 selects MBANCM01 and every other code selects MBANCV01; the code
		// itself is also echoed in the header.
		if (code.intValue()==59) {
			map.put(SDN_OBJECT, "MBANCM01");
			map.put(SDN_SUBJECT, "MBANCM01");
		}
		else {
			map.put(SDN_OBJECT, "MBANCV01");
			map.put(SDN_SUBJECT, "MBANCV01");
		}
		
		// keep the bathy correction code to write it in the header
		this.bathyCorrectionCode = code.toString(); 

		
		map.put(SDN_UNITS, "metre");
		map.put(SDN_UNITS_CODE, "ULAA");
		map.put(SDN_VALUE_KEY, DataStructure.BATHYMETRY_CORRECTED_DEPTH);
		// The key and SDN_VALUE_KEY are the same constant; fillData uses the key for the quality
		// code and SDN_VALUE_KEY for the value.
		p01Parameters.put(DataStructure.BATHYMETRY_CORRECTED_DEPTH, map);

		// 2-way travel time
		map = new HashMap<String, String>();
		map.put(SDN_OBJECT, "TRTM2WAY");
		map.put(SDN_SUBJECT, "TRTM2WAY");
		map.put(SDN_UNITS, "seconds");
		map.put(SDN_UNITS_CODE, "UTBB");
		map.put(SDN_VALUE_KEY, DataStructure.BATHYMETRY_2_WAY_TRAVELTIME);
		p01Parameters.put(DataStructure.BATHYMETRY_2_WAY_TRAVELTIME, map); 

		// magnetics instrument 1
		String magLine = headerLines.get(6);
		String mag = myMGDManager.getHeaderParameterValue(magLine, "MGD_MAGNETICS_INSTRUMENTATION",  MGD77Manager.OutFormat.ODV);

		if(!mag.equals("")) {

			magneticFound=true;
		}
		map = new HashMap<String, String>();
		map.put(SDN_OBJECT, "MAGNFLDX");
		map.put(SDN_SUBJECT, "MAGNFLDX");
		map.put(SDN_UNITS, "nanotesla");
		map.put(SDN_UNITS_CODE, "UMAA");
		map.put(SDN_VALUE_KEY, DataStructure.MAGNETICS_TOTAL_FIELD_1ST_SENSOR);
		p01Parameters.put(DataStructure.MAGNETICS_TOTAL_FIELD_1ST_SENSOR, map);

		// magnetics instrument 2
		map = new HashMap<String, String>();
		map.put(SDN_OBJECT, "MAGNFL02");
		map.put(SDN_SUBJECT, "MAGNFL02");
		map.put(SDN_UNITS, "nanotesla");
		map.put(SDN_UNITS_CODE, "UMAA");
		map.put(SDN_VALUE_KEY, DataStructure.MAGNETICS_TOTAL_FIELD_2ND_SENSOR);
		p01Parameters.put(DataStructure.MAGNETICS_TOTAL_FIELD_2ND_SENSOR, map);

		// magnetics residual
		map = new HashMap<String, String>();
		map.put(SDN_OBJECT, "MMANZZ01");
		map.put(SDN_SUBJECT, "MMANZZ01");
		map.put(SDN_UNITS, "nanotesla");
		map.put(SDN_UNITS_CODE, "UMAA");
		map.put(SDN_VALUE_KEY, DataStructure.MAGNETICS_RESIDUAL_FIELD);
		p01Parameters.put(DataStructure.MAGNETICS_RESIDUAL_FIELD, map);

		// observed gravity
		String graviLine = headerLines.get(7);
		String gravi = myMGDManager.getHeaderParameterValue(graviLine, "MGD_GRAVITY_INSTRUMENTATION",  MGD77Manager.OutFormat.ODV);

		if(!gravi.equals("")) {

			graviFound=true;
		}
		map = new HashMap<String, String>();
		map.put(SDN_OBJECT, "GRAVFLDX");
		map.put(SDN_SUBJECT, "GRAVFLDX");
		map.put(SDN_UNITS, "milliGals");
		map.put(SDN_UNITS_CODE, "MGAL");
		map.put(SDN_VALUE_KEY, DataStructure.OBSERVED_GRAVITY);
		p01Parameters.put(DataStructure.OBSERVED_GRAVITY, map);

		// EOTVOS_CORRECTION
		map = new HashMap<String, String>();
		map.put(SDN_OBJECT, "EOTVCORR");
		map.put(SDN_SUBJECT, "EOTVCORR");
		map.put(SDN_UNITS, "milliGals");
		map.put(SDN_UNITS_CODE, "MGAL");
		map.put(SDN_VALUE_KEY, DataStructure.EOTVOS_CORRECTION);
		p01Parameters.put(DataStructure.EOTVOS_CORRECTION, map);

		// FREE_AIR_ANOMALY 
		map = new HashMap<String, String>();
		map.put(SDN_OBJECT, "FAGRVANM");
		map.put(SDN_SUBJECT, "FAGRVANM");
		map.put(SDN_UNITS, "milliGals");
		map.put(SDN_UNITS_CODE, "MGAL");
		map.put(SDN_VALUE_KEY, DataStructure.FREE_AIR_ANOMALY);
		p01Parameters.put(DataStructure.FREE_AIR_ANOMALY, map);

	}

	private void fillSDNReferences() throws SDNXLinkException, SDNXLinkBODCException {

		// This separator line is written even when the reference below is skipped.
		pw.println("//");
		SdnXLinkReference ref = new SdnXLinkReference();
		try {
			// A non-numeric EDMO code is only logged, and the reference line is omitted. Only link
			// errors abort the conversion.
			ref.setAsCdi(myMGDManager.getEdmo_code(), localCDI_Id, true);
			pw.println("//"+ ref.toString(true));
		} catch (NumberFormatException e) {
			LOGGER.error("invalid EDMO code " + myMGDManager.getEdmo_code());
		}
		catch (SDNXLinkException e) {
			throw e;
		}
		catch (SDNXLinkBODCException e) {
			throw e;
		}

	}

	/**
	 * Export all mappings in the data header
	 * @throws IOException 
	 */
	private void fillSDNParameterMapping() throws IOException {
		String subject = "XXX";
		String object="YYY";
		String unit = "ZZZ";
		pw.println("//SDN_parameter_mapping");
		for(String key: p01Parameters.keySet()) {
			HashMap<String, String> param = p01Parameters.get(key);
			subject=param.get(SDN_SUBJECT);
			object=param.get(SDN_OBJECT);
			unit=param.get(SDN_UNITS_CODE);
			LOGGER.debug("\t\t\t" + key + " -> " + object);
			// Example output:
			// //<subject>SDN:LOCAL:TRTM2WAY</subject><object>SDN:P01::TRTM2WAY</object><units>SDN:P06::UTBB</units>
			pw.println("//<subject>SDN:LOCAL:" + subject + "</subject><object>SDN:"+ SDN_OBJECT_CODE_TYPE + "::"+ object + "</object><units>SDN:"+ SDN_UNITS_CODE_TYPE + "::"+ unit + "</units>");
		}	
		pw.println("//");
	}

	/**
	 * Fill data header according to ODV flat table.
	 * @throws IOException
	 */
	private void fillColumnHeaders() throws IOException {
		// fixed headers
		pw.print("Cruise" + "\t");
		pw.print("Station" + "\t");
		pw.print("Type" + "\t");
		pw.print("YYYY-MM-DDThh:mm:ss.sss" + "\t");
		pw.print("Longitude [degrees_east]"+ "\t");
		pw.print("Latitude [degrees_north]"+ "\t");
		pw.print("LOCAL_CDI_ID" + "\t");
		pw.print("EDMO_code" + "\t");
		pw.print("Bot. Depth [m]" + "\t");
		// variable parts from the mappings
		for(String key: p01Parameters.keySet()) {
			HashMap<String, String> param = p01Parameters.get(key);
			pw.print(param.get(SDN_SUBJECT) + " ["+param.get(SDN_UNITS)+"]"+ "\t");
			pw.print("QV:SEADATANET" + "\t");
		}
	
		// The row ends with a trailing tab and a bare "\n". Other lines use println, which writes
		// the platform line separator.
		pw.print("\n");
	}

	/**
	 * Close output file.
	 */
	private void close() {
		LOGGER.debug("close ODV file");
		pw.close();
	}

	/**
	 * Write headers in file.
	 * @throws MGDException
	 */
	private void fillHeader(String originatorSoftwareName, String originatorSoftwareVersion) throws MGDException {
		//Write Generated by section
		pw.println("//" + SDNTools.getGeneratedByString( Format.ODV_SDN, "trajectory",
		                                                ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(),
		                                                originatorSoftwareName, originatorSoftwareVersion));
		
		// Write Header Information
		List<String> headerLines = myMGDManager.getHeaderLines();
		Iterator<String> it = headerLines.iterator();
		pw.println("//Header from MGD file ------------------------------------");
		// One header line is consumed per sequence description. A header with fewer lines than
		// sequences ends in NoSuchElementException.
		for(LinkedHashMap<String, Integer[]> seq : this.myMGDManager.getHeader1SequencesDesc().values()) {
			String lineFrom = it.next();
			for(String key: seq.keySet()) {
				// Only MGD_ keys and ACRONYM are copied into the ODV header.
				if(key.startsWith("MGD_") || key.equals("ACRONYM")) {
					pw.println("//"+key+": "+ myMGDManager.getHeaderParameterValue(lineFrom, key, MGD77Manager.OutFormat.ODV));
				}
			}
		}
		pw.println("//---------------------------------------------------------");
		pw.println("//Data Record");
		// add the Bathymetry correction code in the header
		pw.println("//Bathymetry correction code: " + bathyCorrectionCode);
	}

	/**
	 * Write Data in file
	 * @throws MGDException
	 */
	private void fillData() throws MGDException {
		/** in case of error with minsec, initialize to -1 **/
		double minsec = -1;
		int stationNb = 1; /** Station number **/
		BufferedReader br = myMGDManager.getBufferedReader();
		String lineFrom;
		try {
			while ((lineFrom = br.readLine()) != null) {   
				// A blank line ends the data section; any lines after it are not converted.
				if(lineFrom.trim().isEmpty())break;
				String lineTo ="";
				lineTo = myMGDManager.getDataParameterValue(lineFrom,DataStructure.SURVEY_IDENTIFIER, MGD77Manager.OutFormat.ODV) + "\t";
				// The station number is a 1-based record counter, not a value from the file.
				lineTo += stationNb+ "\t";
				stationNb++;
				lineTo += "*" + "\t";  /**Type  **/
				String year = myMGDManager.getDataParameterValue(lineFrom, DataStructure.YEAR, MGD77Manager.OutFormat.ODV);
				String month = myMGDManager.getDataParameterValue(lineFrom, DataStructure.MONTH, MGD77Manager.OutFormat.ODV);
				String day = myMGDManager.getDataParameterValue(lineFrom, DataStructure.DAY, MGD77Manager.OutFormat.ODV);
				String hour = myMGDManager.getDataParameterValue(lineFrom, DataStructure.HOUR, MGD77Manager.OutFormat.ODV);
				String value = myMGDManager.getDataParameterValue(lineFrom, DataStructure.MINUTES, MGD77Manager.OutFormat.ODV);
				/** minutes and seconds **/
				DecimalFormat dfMinutes = new DecimalFormat("00", new DecimalFormatSymbols(Locale.US));
				// The minutes field holds thousandths of a minute. If parsing fails (missing minutes),
				// the error is logged and the time is written to the hour only.
				minsec = -1;
				try{ minsec = Float.valueOf(value)/1000; }catch(Exception e) {LOGGER.error(e.getMessage());}
				boolean noMinutes = minsec < 0;
				if (noMinutes) minsec = 0;
				double minutes = Math.floor(minsec);
				DecimalFormat dfSeconds = new DecimalFormat("00.000", new DecimalFormatSymbols(Locale.US));
				// The fraction of a minute becomes seconds. Example: "30500" gives minsec 30.5, so
				// the time reads 30:30.000.
				double seconds = (minsec - Math.floor(minutes))*60;									
				String dateHour = year + "-" + month + "-" + day + "T" + hour + ":" + dfMinutes.format(minutes) + ":" + dfSeconds.format(seconds);
				String dateHourForOdv = dateHour; //TODO format YYYY-MM-DDThh:mm:ss.sss MILLESIMES ou MICROSECONDES??
				try { 
					String dateTimePattern;
					long plusYears = 0;
					// A two-digit year is parsed with the VERSION_81 pattern and then shifted back
					// one century, so a year that parses into the 2000s lands in the 1900s.
					if(year.length() == 2) {
						dateTimePattern = DataStructure.DATETIME_FORMAT_VERSION_81;
						plusYears = -100;
					} else {
						dateTimePattern = DataStructure.DATETIME_FORMAT_VERSION_98;
					}
					DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateTimePattern);
					ZonedDateTime dateTimeUTC = LocalDateTime.parse(dateHour, dtf).atZone(ZoneOffset.UTC);
					dateTimeUTC = dateTimeUTC.plusYears(plusYears);	
					// The time-zone correction (hours, as MGD77T gives it) is added to the recorded
					// time to give GMT.
					String timeZone = myMGDManager.getDataParameterValue(lineFrom, DataStructure.TIME_ZONE_CORRECTION, MGD77Manager.OutFormat.MGD77T);
					if (!timeZone.isEmpty()) dateTimeUTC = dateTimeUTC.plusMinutes(Math.round(Double.parseDouble(timeZone) * 60));
					dateHourForOdv = dateTimeUTC.format(DateTimeFormatter.ofPattern(DataStructure.DATETIME_FORMAT_VERSION_98));
					if (noMinutes) dateHourForOdv = dateHourForOdv.substring(0, "yyyy-MM-ddTHH".length());
				} catch(Exception e) {LOGGER.error(e.getMessage());};
				lineTo += dateHourForOdv + "\t";
				lineTo += myMGDManager.getDataParameterValue(lineFrom, DataStructure.LONGITUDE,  MGD77Manager.OutFormat.ODV) + "\t";
				lineTo += myMGDManager.getDataParameterValue(lineFrom, DataStructure.LATITUDE,  MGD77Manager.OutFormat.ODV) + "\t";
				// LOCAL_CDI_ID and EDMO code
				lineTo += this.localCDI_Id + "\t";
				lineTo += myMGDManager.getDataParameterValue(lineFrom, "EDMO_CODE", MGD77Manager.OutFormat.ODV) + "\t";
				// BATH
				if (myMGDManager.getDataQualitycode(lineFrom,  DataStructure.BATHYMETRY_CORRECTED_DEPTH, MGD77Manager.OutFormat.ODV).equals("9")) {
					lineTo+= "\t" ;
				}
				else {
					lineTo += myMGDManager.getDataParameterValue(lineFrom, DataStructure.BATHYMETRY_CORRECTED_DEPTH, MGD77Manager.OutFormat.ODV) + "\t";
				}

				// variable parts 
				for(String key: p01Parameters.keySet()) {
					HashMap<String, String> param = p01Parameters.get(key);
					lineTo += myMGDManager.getDataParameterValue(lineFrom, param.get(SDN_VALUE_KEY),  MGD77Manager.OutFormat.ODV) + "\t";
					// add quality code
					lineTo += myMGDManager.getDataQualitycode(lineFrom, key, MGD77Manager.OutFormat.ODV) + "\t";
				}

				pw.println(lineTo);

			}
		} catch (IOException e) {
			throw new MGDException(e.getMessage());
		}
	}


	/**
	 * Convert MGD77 to ODV File.
	 * @throws MGDException
	 */
	public void convert(String originatorSoftwareName, String originatorSoftwareVersion) throws MGDException {
		// Write ODV File	
		try {LOGGER.debug("\t\tfill header");
			// On any step failure the writer is closed, leaving a partial file. The rethrown
			// MGDException carries only a message, not the original cause.
			fillHeader(originatorSoftwareName, originatorSoftwareVersion);
		}
		catch (MGDException e) {LOGGER.error("error in filling file header");close();throw new MGDException("error in filling file header");}
		// Write SDN Ref (2 lines in the header)
		try {LOGGER.debug("\t\tfill SDN references");
		fillSDNReferences();}
		catch (SDNXLinkException e) {LOGGER.error("error in filling SDN references");close();throw new MGDException("error in filling SDN references");}
		catch (SDNXLinkBODCException e) {LOGGER.error("error in filling SDN references");close();throw new MGDException("error in filling SDN references");}
		// Write SDN Parameter Mapping (1/line in the header)
		try {LOGGER.debug("\t\tfill SDN Parameter Mapping");
		fillSDNParameterMapping();}
		catch (IOException e) {LOGGER.error("error in filling SDN parameters mapping");close();throw new MGDException("error in filling SDN parameters mapping");}
		// Write column headers
		try {LOGGER.debug("\t\tfill Column Headers");
		fillColumnHeaders();}
		catch (IOException e) {LOGGER.error("error in filling column headers");close();throw new MGDException("error in filling column headers");}

		// Write data
		LOGGER.debug("\t\tfill data");
		// The order of the steps above is the file layout ODV reads: comments first, then the
		// column header row, then the data.
		try {
		fillData();
		} finally {
		// Close file
		close();
		}
	}
}
