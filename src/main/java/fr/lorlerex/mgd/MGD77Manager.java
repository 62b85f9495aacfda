/*
 * Reads an MGD77 survey file whose lines are split into fields by fixed column spans, and returns
 * field values converted for MGD77T or ODV output. The constructor builds the span tables (24
 * header sequence descriptors and one data descriptor), then checks the first line's record type
 * against the subclass's getRecordType before opening the shared reader. getHeaderLines consumes
 * the first 24 lines of that reader, so callers reading data lines through getBufferedReader must
 * call it first. Each value lookup cuts a substring by span, then checkMGD77TFormat or
 * checkODVFormat turns all-9s values into "" and moves implied decimal points.
 */
package fr.lorlerex.mgd;

import fr.lorlerex.mgd.out.ODVManager;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply getRecordType and may override the protected init methods to change column
 * spans. Those init methods run from this constructor, before any subclass field initialiser.
 */
public abstract class MGD77Manager implements IMGDManager{

	private static final Logger LOGGER = LogManager.getLogger(MGD77Manager.class);
	
	/**
	 * Selects which conversion getHeaderParameterValue, getDataParameterValue and
	 * getDataQualitycode apply to an extracted substring.
	 */
	public enum OutFormat{
		MGD77T,
		ODV,
		}

	/**
	 * Used with matches(), so the whole string must be 9s; isDefault strips signs before matching.
	 */
	private static Pattern DEFAULT_PATTERN = Pattern.compile("9*");	

	/**
	 * Decimal places implied in the data fields that MGD77T writes as explicit decimals.
	 */
	private static final Map<String, Integer> MGD77T_IMPLIED_DECIMALS = Map.ofEntries(
			Map.entry(DataStructure.TIME_ZONE_CORRECTION, 0),
			Map.entry(DataStructure.LATITUDE, 5),
			Map.entry(DataStructure.LONGITUDE, 5),
			Map.entry(DataStructure.BATHYMETRY_2_WAY_TRAVELTIME, 4),
			Map.entry(DataStructure.BATHYMETRY_CORRECTED_DEPTH, 1),
			Map.entry(DataStructure.MAGNETICS_TOTAL_FIELD_1ST_SENSOR, 1),
			Map.entry(DataStructure.MAGNETICS_TOTAL_FIELD_2ND_SENSOR, 1),
			Map.entry(DataStructure.MAGNETICS_RESIDUAL_FIELD, 1),
			Map.entry(DataStructure.MAGNETICS_DIURNAL_CORRECTION, 1),
			Map.entry(DataStructure.DEPTH_OR_ALTITUDE_OF_MAGNETICS_SENSOR, 0),
			Map.entry(DataStructure.OBSERVED_GRAVITY, 1),
			Map.entry(DataStructure.EOTVOS_CORRECTION, 1),
			Map.entry(DataStructure.FREE_AIR_ANOMALY, 1));
	
	/**
	 * Shared key for the free-text span of header sequences 18 to 24, which all use columns 0 to
	 * 78.
	 */
	private String MGD_ADDITIONAL_DOCUMENTATION_LABEL = "MGD_ADDITIONAL_DOCUMENTATION";
	/**
	 * Every header descriptor maps this key to columns 78 to 80, the same span getSequenceNumber
	 * reads.
	 */
	protected String SEQ_NB_LABEL = "---------- sequence number ----------";

	/**
	 * Each descriptor maps a field name to a half-open {start, end} column span passed straight to
	 * substring. Insertion order is kept, so iterating yields the fields left to right.
	 */
	protected LinkedHashMap<String, Integer[]> header1Seq1Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq2Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq3Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq4Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq5Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq6Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq7Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq8Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq9Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq10Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq11Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq12Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq13Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq14Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq15Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq16Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq17Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq18Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq19Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq20Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq21Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq22Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq23Desc = new LinkedHashMap<>();
	protected LinkedHashMap<String, Integer[]> header1Seq24Desc = new LinkedHashMap<>();
	
	/**
	 * Same span convention as the header descriptors, applied to each data line.
	 */
	protected LinkedHashMap<String, Integer[]> dataDesc = new LinkedHashMap<>();
	
	// Key : sequenceNumber // Value : sequence descriptor
	private LinkedHashMap<Integer,LinkedHashMap<String,Integer[]>> header1SequencesDesc = new LinkedHashMap<>();

	/**
	 * Cache filled once by getHeaderLines; an empty list means the header has not been read yet.
	 */
	private List<String> headerLines = new ArrayList<>(24);
	private String mgdFilepath;
	private int edmo_code;

	/**
	 * Shared reader on the input file, left at the first line by setMgdInput and advanced by
	 * getHeaderLines and by any caller of getBufferedReader.
	 */
	BufferedReader br;
	
	/**
	 * The descriptors must be filled before setMgdInput, which reads the record type span from
	 * header1Seq1Desc. An MGDException from setMgdInput is rethrown unchanged, while an
	 * IOException is wrapped.
	 */
	public MGD77Manager(String inputFilePath, int edmo_code) throws MGDException{
		this.edmo_code = edmo_code;
		initHeaderDesc();
		initDataDesc();
		
		try {
			setMgdInput(inputFilePath);
		} catch (MGDException e) {
			throw (e);
		} catch (IOException e) {
			throw new MGDException(e);
		}
	}

	/**
	 * Hands this manager to an ODVManager, which reads through it and writes the ODV file. The
	 * returned list always holds one record, linking localCDI_Id to odvFilePath with the ODV_SDN
	 * format.
	 */
	public List<CouplingRecord> print(String odvFilePath, String localCDI_Id, String originatorSoftwareName, String originatorSoftwareVersion) throws MGDException {
		List<CouplingRecord> couplingRecords = new ArrayList<>();
		ODVManager odvMgr = new ODVManager(this);
		odvMgr.setOdvOutput(odvFilePath, localCDI_Id);
		odvMgr.convert(originatorSoftwareName, originatorSoftwareVersion);
		
		CouplingRecord cr = new CouplingRecord(localCDI_Id, 1, Format.ODV_SDN, odvFilePath);
		couplingRecords.add(cr);
		return couplingRecords;
	}

	/**
	 * The digit expected in column 0 of the first line; setMgdInput compares it while the
	 * constructor runs.
	 */
	public abstract int getRecordType();
	
	/**
	 * Keys 1 to 24 in order, so iterating the values visits sequences in file order; the live map
	 * is returned.
	 */
	public LinkedHashMap<Integer, LinkedHashMap<String, Integer[]>> getHeader1SequencesDesc(){
		return header1SequencesDesc;
	}
	
	/**
	 * Callers share one read position with getHeaderLines, so each line read here is not seen by
	 * the other.
	 */
	public BufferedReader getBufferedReader() { 
		return br; 
	}
	
	public LinkedHashMap<String, Integer[]> getDataDesc(){ return dataDesc; }
	
	/**
	 * Opens the file once only to peek at the first line, closes it, and then reopens it, so that
	 * br starts again at line one. Only column 0 is parsed: a line starting with "5" gives 5, and
	 * if getRecordType returns another value, construction fails with MGDException. An empty file
	 * makes readLine return null, and a non-digit in column 0 makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private void setMgdInput(String filepath) throws MGDException, IOException{
		mgdFilepath = filepath;
		br = new BufferedReader( new FileReader(mgdFilepath));
		String line = br.readLine();
		br.close();
		int recordType = Integer.valueOf(line.substring(header1Seq1Desc.get("record type")[0],header1Seq1Desc.get("record type")[1]));
		if(recordType !=getRecordType()){
			LOGGER.error("bad record type: readed record="+recordType+" expected record ="+getRecordType());
			throw new MGDException("bad record type: readed record="+recordType+" expected record ="+getRecordType());
		}
		br = new BufferedReader( new FileReader(mgdFilepath));
	}
	
	public String getFilePath(){ return mgdFilepath; }
	
	/**
	 * Fills the 24 sequence descriptors first, then registers them under their sequence numbers.
	 * getHeaderParameterValue finds a line's descriptor through that number, and getHeaderLines
	 * reads one line per entry.
	 */
	protected void initHeaderDesc(){
		initHeader1Seq1Desc();
		initHeader1Seq2Desc();
		initHeader1Seq3Desc();
		initHeader1Seq4Desc();
		initHeader1Seq5Desc();
		initHeader1Seq6Desc();
		initHeader1Seq7Desc();
		initHeader1Seq8Desc();
		initHeader1Seq9Desc();
		initHeader1Seq10Desc();
		initHeader1Seq11Desc();
		initHeader1Seq12Desc();
		initHeader1Seq13Desc();
		initHeader1Seq14Desc();
		initHeader1Seq15Desc();
		initHeader1Seq16Desc();
		initHeader1Seq17Desc();
		initHeader1Seq18Desc();
		initHeader1Seq19Desc();
		initHeader1Seq20Desc();
		initHeader1Seq21Desc();
		initHeader1Seq22Desc();
		initHeader1Seq23Desc();
		initHeader1Seq24Desc();
		
		header1SequencesDesc.put(1, header1Seq1Desc);
		header1SequencesDesc.put(2, header1Seq2Desc);
		header1SequencesDesc.put(3, header1Seq3Desc);
		header1SequencesDesc.put(4, header1Seq4Desc);
		header1SequencesDesc.put(5, header1Seq5Desc);
		header1SequencesDesc.put(6, header1Seq6Desc);
		header1SequencesDesc.put(7, header1Seq7Desc);
		header1SequencesDesc.put(8, header1Seq8Desc);
		header1SequencesDesc.put(9, header1Seq9Desc);
		header1SequencesDesc.put(10, header1Seq10Desc);
		header1SequencesDesc.put(11, header1Seq11Desc);
		header1SequencesDesc.put(12, header1Seq12Desc);
		header1SequencesDesc.put(13, header1Seq13Desc);
		header1SequencesDesc.put(14, header1Seq14Desc);
		header1SequencesDesc.put(15, header1Seq15Desc);
		header1SequencesDesc.put(16, header1Seq16Desc);
		header1SequencesDesc.put(17, header1Seq17Desc);
		header1SequencesDesc.put(18, header1Seq18Desc);
		header1SequencesDesc.put(19, header1Seq19Desc);
		header1SequencesDesc.put(20, header1Seq20Desc);
		header1SequencesDesc.put(21, header1Seq21Desc);
		header1SequencesDesc.put(22, header1Seq22Desc);
		header1SequencesDesc.put(23, header1Seq23Desc);
		header1SequencesDesc.put(24, header1Seq24Desc);
	}

	/**
	 * Sequences 18 to 24 share one layout: a single 78-column text field followed by the sequence
	 * number.
	 */
	protected void initHeader1Seq24Desc() {
		header1Seq24Desc.put(MGD_ADDITIONAL_DOCUMENTATION_LABEL, new Integer[]{0,78});
		header1Seq24Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}
	
	protected void initHeader1Seq23Desc() {
		header1Seq23Desc.put(MGD_ADDITIONAL_DOCUMENTATION_LABEL, new Integer[]{0,78});
		header1Seq23Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}
	
	protected void initHeader1Seq22Desc() {
		header1Seq22Desc.put(MGD_ADDITIONAL_DOCUMENTATION_LABEL, new Integer[]{0,78});
		header1Seq22Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}
	
	protected void initHeader1Seq21Desc() {
		header1Seq21Desc.put(MGD_ADDITIONAL_DOCUMENTATION_LABEL, new Integer[]{0,78});
		header1Seq21Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}
	
	protected void initHeader1Seq20Desc() {
		header1Seq20Desc.put(MGD_ADDITIONAL_DOCUMENTATION_LABEL, new Integer[]{0,78});
		header1Seq20Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq19Desc() {
		header1Seq19Desc.put(MGD_ADDITIONAL_DOCUMENTATION_LABEL, new Integer[]{0,78});
		header1Seq19Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq18Desc() {
		header1Seq18Desc.put(MGD_ADDITIONAL_DOCUMENTATION_LABEL, new Integer[]{0,78});
		header1Seq18Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq17Desc() {
		// This span ends at column 75, so columns 75 to 78 of sequence 17 are not extracted.
		header1Seq17Desc.put("10-degrees identifiers (continued)", new Integer[]{0,75});
		header1Seq17Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq16Desc() {
		// Column 2 falls between the count and the identifier list and is not extracted.
		header1Seq16Desc.put("number of 10-degrees identifiers", new Integer[]{0,2});
		header1Seq16Desc.put("10-degrees identifiers", new Integer[]{3,78});		
		header1Seq16Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq15Desc() {
		header1Seq15Desc.put("MGD_DEPARTURE_BASE_STATION_GRAVITY", new Integer[]{0,7});
		header1Seq15Desc.put("MGD_DEPARTURE_BASE_STATION_DESCRIPTION", new Integer[]{7,40});
		header1Seq15Desc.put("MGD_ARRIVAL_BASE_STATION_GRAVITY", new Integer[]{40,47});
		header1Seq15Desc.put("MGD_ARRIVAL_BASE_STATION_DESCRIPTION", new Integer[]{47,78});
		header1Seq15Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq14Desc() {
		header1Seq14Desc.put("MGD_GENERAL_DIGITIZING_RATE_OF_GRAVITY", new Integer[]{0,3});
		header1Seq14Desc.put("MGD_GENERAL_SAMPLING_RATE_OF_GRAVITY", new Integer[]{3,5});
		header1Seq14Desc.put("MGD_THEORETICAL_GRAVITY_FORMULA_CODE", new Integer[]{5,6});
		header1Seq14Desc.put("MGD_THEORETICAL_GRAVITY_FORMULA", new Integer[]{6,23});
		header1Seq14Desc.put("MGD_REFERENCE_SYSTEM_code", new Integer[]{23,24});
		header1Seq14Desc.put("MGD_REFERENCE_SYSTEM", new Integer[]{24,40});
		header1Seq14Desc.put("MGD_CORRECTIONS_APPLIED", new Integer[]{40,78});
		header1Seq14Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq13Desc() {
		header1Seq13Desc.put("MGD_GENERAL_DIGITIZING_RATE_OF_MAGNETICS", new Integer[]{0,3});
		header1Seq13Desc.put("MGD_GENERAL_SAMPLING_RATE_OF_MAGNETICS", new Integer[]{3,5});
		header1Seq13Desc.put("MGD_MAGNETIC_SENSOR_TOW_DISTANCE", new Integer[]{5,9});
		header1Seq13Desc.put("MGD_SENSOR_DEPTH", new Integer[]{9,14});
		header1Seq13Desc.put("MGD_HORIZONTAL_SENSOR_SEPARATION", new Integer[]{14,17});
		header1Seq13Desc.put("MGD_REFERENCE_FIELD_CODE", new Integer[]{17,19});
		header1Seq13Desc.put("MGD_REFERENCE_FIELD", new Integer[]{19,31});
		header1Seq13Desc.put("MGD_METHOD_OF_APPLYING_RESIDUAL_FIELD", new Integer[]{31,78});	
		header1Seq13Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq12Desc() {
		header1Seq12Desc.put("MGD_GENERAL_DIGITIZING_RATE_OF_BATHYMETRY", new Integer[]{0,3});
		header1Seq12Desc.put("MGD_GENERAL_SAMPLING_RATE_OF_BATHYMETRY", new Integer[]{3,15});
		header1Seq12Desc.put("MGD_ASSUMED_SOUND_VELOCITY", new Integer[]{15,20});
		header1Seq12Desc.put("MGD_BATHYMETRIC_DATUM_CODE", new Integer[]{20,22});
		header1Seq12Desc.put("MGD_INTERPOLATION_SCHEME", new Integer[]{22,78});	
		header1Seq12Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	/**
	 * Sequences 4 and 11 describe only the sequence number, so any other key asked for on such a
	 * line is returned as the key itself.
	 */
	protected void initHeader1Seq11Desc() {
		header1Seq11Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq10Desc() {
		header1Seq10Desc.put("format type", new Integer[]{0,1});
		header1Seq10Desc.put("format description", new Integer[]{1,75});
		header1Seq10Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});		
	}

	protected void initHeader1Seq9Desc() {
		header1Seq9Desc.put("MGD_SEISMIC_INSTRUMENTATION", new Integer[]{0,40});
		header1Seq9Desc.put("MGD_FORMATS_OF_SEISMIC_DATA", new Integer[]{40,78});
		header1Seq9Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq8Desc() {
		header1Seq8Desc.put("MGD_GRAVITY_INSTRUMENTATION", new Integer[]{0,40});
		header1Seq8Desc.put("MGD_ADDITIONAL_FORMS_OF_GRAVITY_DATA", new Integer[]{40,78});
		header1Seq8Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq7Desc() {
		header1Seq7Desc.put("MGD_MAGNETICS_INSTRUMENTATION", new Integer[]{0,40});
		header1Seq7Desc.put("MGD_ADDITIONAL_FORMS_OF_MAGNETICS_DATA", new Integer[]{40,78});
		header1Seq7Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq6Desc() {
		header1Seq6Desc.put("MGD_BATHYMETRY_INSTRUMENTATION", new Integer[]{0,40});
		header1Seq6Desc.put("MGD_ADDITIONAL_FORMS_OF_BATHYMETRIC_DATA", new Integer[]{40,78});
		header1Seq6Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	protected void initHeader1Seq5Desc() {
		header1Seq5Desc.put("MGD_NAVIGATION_INSTRUMENTATION", new Integer[]{0,40});
		header1Seq5Desc.put("MGD_GEODETIC_DATUM/POSITION_DETERMINATION_METHOD", new Integer[]{40,78});
		header1Seq5Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
		
	}

	protected void initHeader1Seq4Desc() {
		header1Seq4Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	private void initHeader1Seq3Desc() {
		header1Seq3Desc.put("MGD_PROJECT", new Integer[]{0,58});
		header1Seq3Desc.put("MGD_FUNDING", new Integer[]{58,78});
		header1Seq3Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	private void initHeader1Seq2Desc() {
		header1Seq2Desc.put("MGD_COUNTRY", new Integer[]{0,18});
		header1Seq2Desc.put("MGD_PLATFORM_NAME", new Integer[]{18,39});
		header1Seq2Desc.put("MGD_PLATFORM_TYPE_CODE", new Integer[]{39,40});
		header1Seq2Desc.put("MGD_PLATFORM_TYPE", new Integer[]{40,46});
		header1Seq2Desc.put("MGD_CHIEF_SCIENTIST", new Integer[]{46,78});
		header1Seq2Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}

	/**
	 * Columns 22 to 26 and 31 to 78 of the first line have no key and are never extracted. The
	 * "record type" span is what setMgdInput uses for its check.
	 */
	protected void initHeader1Seq1Desc() {
		header1Seq1Desc.put("record type", new Integer[]{0,1});
		header1Seq1Desc.put("MGD_SURVEY_IDENTIFIER", new Integer[]{1,9});
		header1Seq1Desc.put("ACRONYM", new Integer[]{9,14});
		header1Seq1Desc.put("MGD_DATA_CENTER_FILE_NUMBER", new Integer[]{14,22});
		header1Seq1Desc.put("parameters surveyed code", new Integer[]{26,31});
		header1Seq1Desc.put(SEQ_NB_LABEL, new Integer[]{78,80});
	}
	
	/**
	 * Columns 9 to 16 and 108 to 119 have no key here, so no data lookup returns them. Keys
	 * present here are the ones checkMGD77TFormat treats as data fields.
	 */
	protected void initDataDesc(){
		dataDesc.put(DataStructure.DATA_RECORD_TYPE, new Integer[]{0,1});
		dataDesc.put(DataStructure.SURVEY_IDENTIFIER, new Integer[]{1,9});
		dataDesc.put(DataStructure.MONTH, new Integer[]{16,18});
		dataDesc.put(DataStructure.DAY, new Integer[]{18,20});
		dataDesc.put(DataStructure.HOUR, new Integer[]{20,22});
		dataDesc.put(DataStructure.MINUTES, new Integer[]{22,27});
		dataDesc.put(DataStructure.LATITUDE, new Integer[]{27,35});
		dataDesc.put(DataStructure.LONGITUDE, new Integer[]{35,44});
		dataDesc.put(DataStructure.POSITION_TYPE_CODE, new Integer[]{44,45});
		dataDesc.put(DataStructure.BATHYMETRY_2_WAY_TRAVELTIME, new Integer[]{45,51});
		dataDesc.put(DataStructure.BATHYMETRY_CORRECTED_DEPTH, new Integer[]{51,57});
		dataDesc.put(DataStructure.BATHYMETRIC_CORRECTION_CODE, new Integer[]{57,59});
		dataDesc.put(DataStructure.BATHYMETRIC_TYPE_CODE, new Integer[]{59,60});
		dataDesc.put(DataStructure.MAGNETICS_TOTAL_FIELD_1ST_SENSOR, new Integer[]{60,66});
		dataDesc.put(DataStructure.MAGNETICS_TOTAL_FIELD_2ND_SENSOR, new Integer[]{66,72});
		dataDesc.put(DataStructure.MAGNETICS_RESIDUAL_FIELD, new Integer[]{72,78});
		dataDesc.put(DataStructure.SENSOR_FOR_RESIDUAL_FIELD, new Integer[]{78,79});
		dataDesc.put(DataStructure.MAGNETICS_DIURNAL_CORRECTION, new Integer[]{79,84});
		dataDesc.put(DataStructure.DEPTH_OR_ALTITUDE_OF_MAGNETICS_SENSOR, new Integer[]{84,90});
		dataDesc.put(DataStructure.OBSERVED_GRAVITY, new Integer[]{90,97});
		dataDesc.put(DataStructure.EOTVOS_CORRECTION, new Integer[]{97,103});
		dataDesc.put(DataStructure.FREE_AIR_ANOMALY, new Integer[]{103,108});
		dataDesc.put(DataStructure.QUALITY_CODE_FOR_NAVIGATION, new Integer[]{119,120});
	}
	
	public String getHeaderForAbstract(){
		return "toto";     
	}
	
	/**
	 * Reads one line per sequence descriptor, so 24 lines, from the shared reader. This happens
	 * only on the first call; later calls return the cached list without touching the reader. If
	 * the file has fewer lines, readLine adds null entries.
	 */
	public List<String> getHeaderLines() throws MGDException {
		
		if(headerLines.size()==0){
			BufferedReader br = getBufferedReader();
			if(br==null){
				LOGGER.error("input buffer reader is null "+mgdFilepath);
				throw new MGDException("input buffer reader is null "+mgdFilepath);
			}
			// The loop variable only counts the descriptors; its value is not used.
			for(@SuppressWarnings("unused") LinkedHashMap<String, Integer[]> seq : getHeader1SequencesDesc().values()) {			
				try {
					headerLines.add(br.readLine());
				} catch (IOException e) {
					throw new MGDException(e.getMessage());
				}
			}			
		}
		return headerLines;
	}
	
/**
 * Uses a reader of its own, so the shared reader's position is unaffected. The value is taken from
 * the first data line only.
 */
public Integer getBathymetricCorrectionCode(OutFormat format) throws MGDException {
		
		Integer code = null;
		try (BufferedReader reader = new BufferedReader( new FileReader(mgdFilepath))) {
			
			// skip the header
			for(int i=0; i<24; i++){
				// Skips exactly 24 lines, matching the 24 header sequences.
				reader.readLine();
			}
			
			String firstDataLine = reader.readLine();
		
			String value = getDataParameterValue(firstDataLine, DataStructure.BATHYMETRIC_CORRECTION_CODE, format);
			// An all-9s code has already become "" in both formats, so it also reaches this branch
			// and yields 99.
			if(value.trim().isEmpty()){
				LOGGER.warn("empty BATHYMETRIC_CORRECTION_CODE");
				value = "99";
			}
			code = new Integer(value);
		} catch (FileNotFoundException e) {
			throw new MGDException(e.getMessage());
		} catch (IOException e) {
			throw new MGDException(e.getMessage());
		}
		return code;
	}

/**
 * Closes only the shared reader; getBathymetricCorrectionCode opens and closes its own reader. An
 * IOException here is printed and not rethrown.
 */
public void close(){
	LOGGER.info("close MGD file");
	try {
		br.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

/**
 * Parses columns 78 to 80, so "07" gives 7. Non-digits there throw NumberFormatException.
 */
public Integer getSequenceNumber(String lineFrom){
	String value =  lineFrom.substring(78,80);
	return new Integer(value);
}

/**
 * The line's own sequence number chooses the descriptor. For example, a line ending in "02" with
 * key "MGD_COUNTRY" yields columns 0 to 18, trimmed. A sequence number outside 1 to 24 finds no
 * descriptor and fails on the next lookup.
 */
public String getHeaderParameterValue(String lineFrom, String key, OutFormat format) throws MGDException {
	String value = null;

	Integer sequenceNumber = getSequenceNumber(lineFrom);
	LinkedHashMap<String, Integer[]> headerSequence = getHeader1SequencesDesc().get(sequenceNumber); 
	Integer[] index = headerSequence.get(key);

	// Format conversion runs only when the key is found in this sequence's descriptor.
	if (index!=null){
		value = lineFrom.substring(index[0],index[1]);
		switch (format) {
		case MGD77T:
			value = checkMGD77TFormat(value, key).trim();
			break;
		case ODV:
			value = checkODVFormat(value, key).trim();
			break;

		default:
			break;
		}
	}
	else{
		// An unknown key is returned as the key itself, with no format conversion, unlike
		// getDataParameterValue.
		value = key;
	}
	return value;
}

/**
 * Unlike the header path, an unknown key is still passed through the format conversion. With ODV,
 * the key "EDMO_CODE" therefore becomes the configured edmo_code, and with MGD77T the key
 * "ACRONYM" becomes "MGD77T".
 */
public String getDataParameterValue(String lineFrom, String key, OutFormat format) throws MGDException {
	String value = null;
	Integer[] index = getDataDesc().get(key);
	if (index!=null){
		
		value = lineFrom.substring(index[0],index[1]);
	} else{
		value = key;
	}


	switch (format) {
	case MGD77T:
		value = checkMGD77TFormat(value, key).trim();
		break;
	case ODV:
		value = checkODVFormat(value, key).trim();
		break;

	default:
		break;
	}

	return value;
}

/**
 * Starts at "0". It becomes "9" when the converted value is empty, including an all-9s field. For
 * BATHYMETRY_CORRECTED_DEPTH only, it becomes "8" when BATHYMETRIC_TYPE_CODE on the same line
 * reads "3".
 */
public String getDataQualitycode(String lineFrom, String key, OutFormat format) throws MGDException {
	String qualitycode = "0";
	String value =  getDataParameterValue(lineFrom, key, format);
	if (value.equals("")){
		qualitycode = "9";
	}else{
		// "9" takes priority: a missing depth returns "9" without looking at the type code.
		if(key.equals (DataStructure.BATHYMETRY_CORRECTED_DEPTH)){
			String bathyCode = getDataParameterValue(lineFrom, DataStructure.BATHYMETRIC_TYPE_CODE, format);
			if (bathyCode.equals("3")){
				qualitycode = "8";
			}
		}
	}
	return qualitycode;
}

/**
 * For MGD77T output, the record type is always rewritten to "4" and the acronym to "MGD77T",
 * whatever the input holds. A data field made only of 9s is missing and becomes "". Implied
 * decimals of data fields are made explicit ("+4812345" becomes "48.12345") and the minutes
 * become two-digit decimal minutes ("05250" becomes "05.25"), to follow the hour in TIME.
 */
protected String checkMGD77TFormat(String value, String key){
	// Checked before the data-field rules, so these two keys are rewritten even though they are
	// header keys.
	if (key.equals ("record type")){
		value = "4";
	}
	if (key.equals ("ACRONYM")){
		value = "MGD77T";
	}
	// Header values skip the rest, so header fields keep their spacing until the caller trims.
	if (dataDesc.containsKey(key)) {
		value = value.trim();
		if (isDefault(value)) {
			value = "";
		} else if (MGD77T_IMPLIED_DECIMALS.containsKey(key)) {
			// Only keys also in dataDesc reach this map. For example, depth "012340" with 1
			// decimal gives 1234.0, which stripTrailingZeros and toPlainString turn into "1234".
			// Gravity "-00123" gives "-12.3".
			value = new BigDecimal(value).movePointLeft(MGD77T_IMPLIED_DECIMALS.get(key)).stripTrailingZeros().toPlainString();
		} else if (key.equals(DataStructure.MINUTES)) {
			// Three implied decimals: "30000" gives 30.000, which is stripped to "30". "00000"
			// gives "0", which the next line pads to "00".
			BigDecimal minutes = new BigDecimal(value).movePointLeft(3).stripTrailingZeros();
			value = (minutes.compareTo(BigDecimal.TEN) < 0 ? "0" : "") + minutes.toPlainString();
		}
	}
	return value;
}

protected String checkODVFormat(String value, String key) throws MGDException{
	// Positions are stored scaled by 100000. For example, "+4512345" becomes "+45.12345" and
	// "-1234567" becomes "-12.34567". A missing position (all 9s) is left for the blanking below.
	if ((key.equals (DataStructure.LONGITUDE)||key.equals (DataStructure.LATITUDE)) && !isDefault(value)){
		// The sign character is kept because the parsed number can lose it. "-0000000" parses to
		// -0.0, which passes the >= 0 test below and is written "-0.0".
		String sign = value.substring(0,1);
		Double position = Double.valueOf(value) / 100000;
		if (position >= 0){
			if (sign.equals("-")) 		value = "-" + Math.abs(position);
			else 						value = "+" + Math.abs(position);
		}else{
			// Double.toString supplies the minus sign for negative positions.
			value = position.toString();
		}

	}else if(key.equals("EDMO_CODE")){
		// Any EDMO_CODE value is replaced, whatever the input line holds.
		value =String.valueOf(edmo_code);
	}
	
	// Values made only of 9s, ignoring any + or - signs, are blanked to "".
	if(!isDefault(value)){
	if(key.equals (DataStructure.BATHYMETRY_CORRECTED_DEPTH)||
			key.equals (DataStructure.MAGNETICS_TOTAL_FIELD_1ST_SENSOR)||
			key.equals (DataStructure.MAGNETICS_TOTAL_FIELD_2ND_SENSOR)||
			key.equals (DataStructure.MAGNETICS_RESIDUAL_FIELD)||
			key.equals (DataStructure.OBSERVED_GRAVITY)||
			key.equals (DataStructure.EOTVOS_CORRECTION)||
			key.equals (DataStructure.FREE_AIR_ANOMALY)){
		// A run of six asterisks fails the whole conversion instead of being parsed.
		if (value.equals("******")){
			throw new MGDException("bad value for "+key+" : "+value);
		}
		// One implied decimal: "012345" becomes 1234.5 and "-00123" becomes -12.3.
		Double unity = Double.valueOf(value) / 10;
		value = unity.toString();
	}
	else if (key.equals (DataStructure.BATHYMETRY_2_WAY_TRAVELTIME)){
		// Four implied decimals: "012345" becomes 1.2345.
		Double seconds = Double.valueOf(value) / 10000;
		value = seconds.toString();
	}
	}else{
		value ="";
	}
	
	return value;
}

	/**
	 * Removes every + and - before matching, so "+999999" and "-9999" both count as default and
	 * "9909" does not.
	 */
	private boolean isDefault(String value) {
		value = value.replace("+", "");
		value =  value.replace("-", "");
		Matcher m = DEFAULT_PATTERN.matcher(value);
		return m.matches();
	}

	public int getEdmo_code() {
		return edmo_code;
	}
}
