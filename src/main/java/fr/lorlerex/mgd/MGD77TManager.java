/*
 * Converts a file read by an MGD77Manager into the tab-separated MGD77T pair: a header file with
 * one label row and one value row, and a data file with a label row and one row per record. The
 * constructor builds the label maps, and setMGD77TOutput must set the directory and base name
 * before convert, which joins them into both paths. convert keeps the manager and opens each
 * output in turn on the shared writer pw, which fillHeader and then fillData write through. Both
 * look values up by key in the manager, so a key here yields a value only if the manager maps the
 * same key.
 */
package fr.lorlerex.mgd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes an MGD77T header file (.h77t) and data file (.m77t) from the header lines and data
 * records of an MGD77Manager.
 */
public class MGD77TManager {
	private static final Logger LOGGER = LogManager.getLogger(MGD77TManager.class);
	/**
	 * Set by setMGD77TOutput; convert joins them with File.separator and a suffix, and a field
	 * still null at that point becomes the text "null" in the path.
	 */
	private String filePath;
	private String fileName;

	private static String MGD77T_HEADER_SUFFIX = ".h77t";
	private static String MGD77T_DATA_SUFFIX = ".m77t";

	/**
	 * Reassigned by convert for each output file, so fillHeader and fillData write correctly only
	 * while convert has it open.
	 */
	PrintWriter pw;

	/**
	 * Set on each convert call; both fills read header lines, data lines and values from it.
	 */
	private MGD77Manager myMGDManager;

	/**
	 * Per header sequence, a manager header key mapped to its MGD77T label, in label order. Keys
	 * count only on an exact text match with the manager's map for the same sequence.
	 */
	protected LinkedHashMap<String, String> header1Seq1Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq2Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq3Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq4Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq5Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq6Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq7Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq8Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq9Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq10Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq11Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq12Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq13Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq14Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq15Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq16Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq17Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq18Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq19Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq20Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq21Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq22Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq23Desc = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> header1Seq24Desc = new LinkedHashMap<String, String>();
	/**
	 * From an MGD77Manager data key to an MGD77T data column label, in column order. Consecutive
	 * keys with the same label make one column, their values joined (DATE, TIME).
	 */
	protected LinkedHashMap<String, String> dataDesc = new LinkedHashMap<String, String>();
	/**
	 * Sequence number 1 to 24 mapped to its header1SeqNDesc map. fillHeader picks the map by the
	 * number the manager reads from each header line; a number with no entry gives null, and the
	 * entrySet call there then throws a NullPointerException.
	 */
	private LinkedHashMap<Integer, LinkedHashMap<String, String>> header1SequencesDesc = new LinkedHashMap<Integer, LinkedHashMap<String, String>>();

	/**
	 * Both label maps are complete once the constructor returns; only the output location is still
	 * needed before convert.
	 */
	public MGD77TManager() {
		LOGGER.info("initialization");
		initHeaderDesc();
		initDataDesc();
	}

	/**
	 * Returns the map itself, not a copy, so a caller's changes alter what fillHeader writes.
	 */
	public LinkedHashMap<Integer, LinkedHashMap<String, String>> getHeader1SequencesDesc() {
		return this.header1SequencesDesc;
	}

	/**
	 * Only stores the two parts; no file is created until convert.
	 */
	public void setMGD77TOutput(String filePath, String fileName) throws IOException {
		this.filePath = filePath;
		this.fileName = fileName;
	}

	/**
	 * Fixed at 4, the same value MGD77V98Manager.getRecordType returns.
	 */
	public int getRecordType() {
		return 4;
	}

	protected void initHeaderDesc() {
		// Header - Sequence 1
		this.header1Seq1Desc.put("MGD_SURVEY_IDENTIFIER", "SURVEY_ID");
		this.header1Seq1Desc.put("ACRONYM", "FORMAT_77");
		this.header1Seq1Desc.put("MGD_DATA_CENTER_FILE_NUMBER", "CENTER_ID");
		this.header1Seq1Desc.put("parameters surveyed code", "PARAMS_CO");
		this.header1Seq1Desc.put("MGD_FILE_CREATION_DATE", "DATE_CREAT");
		this.header1Seq1Desc.put("MGD_SOURCE_INSTITUTION", "INST_SRC");
		// Header - Sequence 2
		this.header1Seq2Desc.put("MGD_COUNTRY", "COUNTRY");
		this.header1Seq2Desc.put("MGD_PLATFORM_NAME", "PLATFORM");
		this.header1Seq2Desc.put("MGD_PLATFORM_TYPE_CODE", "PLAT_TYPCO");
		this.header1Seq2Desc.put("MGD_PLATFORM_TYPE", "PLAT_TYP");
		this.header1Seq2Desc.put("MGD_CHIEF_SCIENTIST", "CHIEF");
		// Header - Sequence 3
		this.header1Seq3Desc.put("MGD_PROJECT", "PROJECT");
		this.header1Seq3Desc.put("MGD_FUNDING", "FUNDING");
		// Header - Sequence 4
		this.header1Seq4Desc.put("MGD_SURVEY_DEPARTURE_DATE", "DATE_DEP");
		this.header1Seq4Desc.put("MGD_PORT_OF_DEPARTURE", "PORT_DEP");
		this.header1Seq4Desc.put("MGD_SURVEY_ARRIVAL_DATE", "DATE_ARR");
		this.header1Seq4Desc.put("MGD_PORT_OF_ARRIVAL", "PORT_ARR");
		// Header - Sequence 5
		this.header1Seq5Desc.put("MGD_NAVIGATION_INSTRUMENTATION", "NAV_INSTR");
		this.header1Seq5Desc.put("MGD_GEODETIC_DATUM/POSITION_DETERMINATION_METHOD",
				"POS_INFO");
		// Header - Sequence 6
		this.header1Seq6Desc.put("MGD_BATHYMETRY_INSTRUMENTATION", "BATH_INSTR");
		this.header1Seq6Desc.put("MGD_ADDITIONAL_FORMS_OF_BATHYMETRIC_DATA",
				"BATH_ADD");
		// Header - Sequence 7
		this.header1Seq7Desc.put("MGD_MAGNETICS_INSTRUMENTATION", "MAG_INSTR");
		this.header1Seq7Desc.put("MGD_ADDITIONAL_FORMS_OF_MAGNETICS_DATA", "MAG_ADD");
		// Header - Sequence 8
		this.header1Seq8Desc.put("MGD_GRAVITY_INSTRUMENTATION", "GRAV_INSTR");
		this.header1Seq8Desc.put("MGD_ADDITIONAL_FORMS_OF_GRAVITY_DATA", "GRAV_ADD");
		// Header - Sequence 9
		this.header1Seq9Desc.put("MGD_SEISMIC_INSTRUMENTATION", "SEIS_INSTR");
		this.header1Seq9Desc.put("MGD_FORMATS_OF_SEISMIC_DATA", "SEIS_FRMTS");
		// Header - Sequence 11
		this.header1Seq11Desc.put("MGD_TOPMOST_LATITUDE_OF_SURVEY", "LAT_TOP");
		this.header1Seq11Desc.put("MGD_BOTTOMMOST_LATITUDE", "LAT_BOTTOM");
		this.header1Seq11Desc.put("MGD_LEFTMOST_LONGITUDE", "LON_LEFT");
		this.header1Seq11Desc.put("MGD_RIGHTMOST_LONGITUDE", "LON_RIGHT");

		// Header - Sequence 12
		this.header1Seq12Desc.put("MGD_GENERAL_DIGITIZING_RATE_OF_BATHYMETRY",
				"BATH_DRATE");
		this.header1Seq12Desc.put("MGD_GENERAL_SAMPLING_RATE_OF_BATHYMETRY", "BATH_SRATE");
		this.header1Seq12Desc.put("MGD_ASSUMED_SOUND_VELOCITY", "SOUND_VEL");
		this.header1Seq12Desc.put("MGD_BATHYMETRIC_DATUM_CODE", "VDATUM_CO");
		this.header1Seq12Desc.put("MGD_INTERPOLATION_SCHEME", "BATH_INTRP");
		// Header - Sequence 13
		this.header1Seq13Desc.put("MGD_GENERAL_DIGITIZING_RATE_OF_MAGNETICS",
				"MAG_DRATE");
		this.header1Seq13Desc.put("MGD_GENERAL_SAMPLING_RATE_OF_MAGNETICS", "MAG_SRATE");
		this.header1Seq13Desc.put("MGD_MAGNETIC_SENSOR_TOW_DISTANCE", "MAG_TOWDST");
		this.header1Seq13Desc.put("MGD_SENSOR_DEPTH", "MAG_SNSDEP");
		this.header1Seq13Desc.put("MGD_HORIZONTAL_SENSOR_SEPARATION", "MAG_SNSSEP");
		this.header1Seq13Desc.put("MGD_REFERENCE_FIELD_CODE", "M_REFFL_CO");
		this.header1Seq13Desc.put("MGD_REFERENCE_FIELD", "MAG_REFFLD");
		this.header1Seq13Desc.put("MGD_METHOD_OF_APPLYING_RESIDUAL_FIELD",
				"MAG_RF_MTH");
		// Header - Sequence 14
		this.header1Seq14Desc.put("MGD_GENERAL_DIGITIZING_RATE_OF_GRAVITY",
				"GRAV_DRATE");
		this.header1Seq14Desc.put("MGD_GENERAL_SAMPLING_RATE_OF_GRAVITY", "GRAV_SRATE");
		this.header1Seq14Desc.put("MGD_THEORETICAL_GRAVITY_FORMULA_CODE",
				"G_FORMU_CO");
		this.header1Seq14Desc.put("MGD_THEORETICAL_GRAVITY_FORMULA", "GRAV_FORMU");
		this.header1Seq14Desc.put("MGD_REFERENCE_SYSTEM_code", "G_RFSYS_CO");
		this.header1Seq14Desc.put("MGD_REFERENCE_SYSTEM", "GRAV_RFSYS");
		this.header1Seq14Desc.put("MGD_CORRECTIONS_APPLIED", "GRAV_CORR");
		// Header - Sequence 15
		this.header1Seq15Desc.put("MGD_DEPARTURE_BASE_STATION_GRAVITY", "G_ST_DEP_G");
		this.header1Seq15Desc.put("MGD_DEPARTURE_BASE_STATION_DESCRIPTION",
				"G_ST_DEP");
		this.header1Seq15Desc.put("MGD_ARRIVAL_BASE_STATION_GRAVITY", "G_ST_ARR_G");
		this.header1Seq15Desc.put("MGD_ARRIVAL_BASE_STATION_DESCRIPTION",
				"G_ST_ARR");
		// Header - Sequence 16
		this.header1Seq16Desc.put("number of 10-degrees identifiers", "IDS_10_NUM");
		// Sequence 16 ends on IDS_10DEG and sequence 17 holds only IDS_10DEG, so when a
		// sequence-17 line follows a sequence-16 line, its value joins that column instead of
		// adding a second IDS_10DEG label.
		this.header1Seq16Desc.put("10-degrees identifiers", "IDS_10DEG");
		// Header - Sequence 17
		this.header1Seq17Desc.put("10-degrees identifiers (continued)", "IDS_10DEG");
		// Header - Sequence 18
		this.header1Seq18Desc.put("MGD_ADDITIONAL_DOCUMENTATION", "ADD_DOC");
		// Header - Sequence 19
		this.header1Seq19Desc.put("MGD_ADDITIONAL_DOCUMENTATION", "ADD_DOC");
		// Header - Sequence 20
		this.header1Seq20Desc.put("MGD_ADDITIONAL_DOCUMENTATION", "ADD_DOC");
		// Header - Sequence 21
		this.header1Seq21Desc.put("MGD_ADDITIONAL_DOCUMENTATION", "ADD_DOC");
		// Header - Sequence 22
		this.header1Seq22Desc.put("MGD_ADDITIONAL_DOCUMENTATION", "ADD_DOC");
		// Header - Sequence 23
		this.header1Seq23Desc.put("MGD_ADDITIONAL_DOCUMENTATION", "ADD_DOC");
		// Header - Sequence 24
		this.header1Seq24Desc.put("MGD_ADDITIONAL_DOCUMENTATION", "ADD_DOC");

		this.header1SequencesDesc.put(1, this.header1Seq1Desc);
		this.header1SequencesDesc.put(2, this.header1Seq2Desc);
		this.header1SequencesDesc.put(3, this.header1Seq3Desc);
		this.header1SequencesDesc.put(4, this.header1Seq4Desc);
		this.header1SequencesDesc.put(5, this.header1Seq5Desc);
		this.header1SequencesDesc.put(6, this.header1Seq6Desc);
		this.header1SequencesDesc.put(7, this.header1Seq7Desc);
		this.header1SequencesDesc.put(8, this.header1Seq8Desc);
		this.header1SequencesDesc.put(9, this.header1Seq9Desc);
		// Sequence 10 keeps an empty map, so a sequence-10 header line adds no label and no value.
		this.header1SequencesDesc.put(10, this.header1Seq10Desc);
		this.header1SequencesDesc.put(11, this.header1Seq11Desc);
		this.header1SequencesDesc.put(12, this.header1Seq12Desc);
		this.header1SequencesDesc.put(13, this.header1Seq13Desc);
		this.header1SequencesDesc.put(14, this.header1Seq14Desc);
		this.header1SequencesDesc.put(15, this.header1Seq15Desc);
		this.header1SequencesDesc.put(16, this.header1Seq16Desc);
		this.header1SequencesDesc.put(17, this.header1Seq17Desc);
		// Sequences 18 to 24 all carry ADD_DOC, so their values merge into one column when their
		// lines come one after another.
		this.header1SequencesDesc.put(18, this.header1Seq18Desc);
		this.header1SequencesDesc.put(19, this.header1Seq19Desc);
		this.header1SequencesDesc.put(20, this.header1Seq20Desc);
		this.header1SequencesDesc.put(21, this.header1Seq21Desc);
		this.header1SequencesDesc.put(22, this.header1Seq22Desc);
		this.header1SequencesDesc.put(23, this.header1Seq23Desc);
		this.header1SequencesDesc.put(24, this.header1Seq24Desc);

	}

	/**
	 * Insertion order is the data file's column order, and the three quality-code keys come from
	 * MGD77V81Manager. Example: YEAR, MONTH and DAY share DATE, so parts "1985", "06" and "15"
	 * become the single DATE value "19850615".
	 */
	protected void initDataDesc() {
		this.dataDesc.put(DataStructure.SURVEY_IDENTIFIER, "SURVEY_ID");
		this.dataDesc.put(DataStructure.TIME_ZONE_CORRECTION, "TIMEZONE");
		this.dataDesc.put(DataStructure.YEAR, "DATE");
		this.dataDesc.put(DataStructure.MONTH, "DATE");
		this.dataDesc.put(DataStructure.DAY, "DATE");
		this.dataDesc.put(DataStructure.HOUR, "TIME");
		this.dataDesc.put(DataStructure.MINUTES, "TIME");
		this.dataDesc.put(DataStructure.LATITUDE, "LAT");
		this.dataDesc.put(DataStructure.LONGITUDE, "LON");
		this.dataDesc.put(DataStructure.POSITION_TYPE_CODE, "POS_TYPE");
		this.dataDesc.put(DataStructure.QUALITY_CODE_FOR_NAVIGATION, "NAV_QUALCO");
		this.dataDesc.put(DataStructure.BATHYMETRY_2_WAY_TRAVELTIME, "BAT_TTIME");
		this.dataDesc.put(DataStructure.BATHYMETRY_CORRECTED_DEPTH, "CORR_DEPTH");
		this.dataDesc.put(DataStructure.BATHYMETRIC_CORRECTION_CODE, "BAT_CPCO");
		this.dataDesc.put(DataStructure.BATHYMETRIC_TYPE_CODE, "BAT_TYPCO");
		this.dataDesc.put(MGD77V81Manager.QUALITY_CODE_FOR_BATHYMETRY, "BAT_QUALCO");
		this.dataDesc.put(DataStructure.MAGNETICS_TOTAL_FIELD_1ST_SENSOR, "MAG_TOT");
		this.dataDesc.put(DataStructure.MAGNETICS_TOTAL_FIELD_2ND_SENSOR, "MAG_TOT2");
		this.dataDesc.put(DataStructure.MAGNETICS_RESIDUAL_FIELD, "MAG_RES");
		this.dataDesc.put(DataStructure.SENSOR_FOR_RESIDUAL_FIELD, "MAG_RESSEN");
		this.dataDesc.put(DataStructure.MAGNETICS_DIURNAL_CORRECTION, "MAG_DICORR");
		this.dataDesc.put(DataStructure.DEPTH_OR_ALTITUDE_OF_MAGNETICS_SENSOR, "MAG_SDEPTH");
		this.dataDesc.put(MGD77V81Manager.QUALITY_CODE_FOR_MAGNETICS, "MAG_QUALCO");
		this.dataDesc.put(DataStructure.OBSERVED_GRAVITY, "GRA_OBS");
		this.dataDesc.put(DataStructure.EOTVOS_CORRECTION, "EOTVOS");
		this.dataDesc.put(DataStructure.FREE_AIR_ANOMALY, "FREEAIR");
		this.dataDesc.put(MGD77V81Manager.QUALITY_CODE_FOR_GRAVITY, "GRA_QUALCO");
		this.dataDesc.put(DataStructure.SEISMIC_LINE_NUMBER, "LINEID");
		this.dataDesc.put(DataStructure.SEISMIC_SHOT_POINT_NUMBER, "POINTID");
	}

	/**
	 * The header file is written first, then the data file. An IOException on either stops the
	 * conversion and reaches the caller, as do the exceptions of fillHeader and fillData.
	 */
	public void convert(MGD77Manager mgdManager) throws Exception {
		// Stored before either file is opened, since both fills read from it.
		this.myMGDManager = mgdManager;
		LOGGER.info("conversion");
		try {
			LOGGER.info("Create Header File: " + this.filePath + File.separator
					+ this.fileName + MGD77T_HEADER_SUFFIX);
			// FileWriter creates or overwrites the file; PrintWriter methods do not throw
			// IOException, so an IOException caught here comes from opening the file, for example
			// when the directory does not exist.
			pw = new PrintWriter(new FileWriter(this.filePath + File.separator
					+ this.fileName + MGD77T_HEADER_SUFFIX));
			this.fillHeader();
			// Closing flushes the two header rows before pw is pointed at the data file.
			pw.close();
		} catch (IOException e) {
			System.out.println("error in filling file header");
			throw e;
		}
		try {
			LOGGER.info("Create Data file: " + this.filePath + File.separator
					+ this.fileName + MGD77T_DATA_SUFFIX);
			pw = new PrintWriter(new FileWriter(this.filePath + File.separator
					+ this.fileName + MGD77T_DATA_SUFFIX));
			// Besides opening the file, fillData can throw IOException while reading input lines.
			this.fillData();
			pw.close();
		} catch (IOException e) {
			throw e;
		}

	}

	/**
	 * Both rows are built over all header lines before anything is written, so the .h77t file
	 * holds exactly two lines, each column ending in a tab.
	 */
	private void fillHeader() throws Exception {
		String lineToLabel = "";
		String lineToValue = "";
		// currentLabel carries over from one header line to the next, so a column opened by the
		// last label of one sequence stays open for a matching first label of the following
		// sequence.
		String currentLabel = "";
		List<String> headerLines = this.myMGDManager.getHeaderLines();
		Iterator headerLineIt = headerLines.iterator();
		while (headerLineIt.hasNext()) {
			String lineFrom = (String) headerLineIt.next();
			Integer sequenceNumber = this.myMGDManager.getSequenceNumber(lineFrom);
			LinkedHashMap<String, String> sequence = this.getHeader1SequencesDesc()
					.get(sequenceNumber);
			Iterator sequencePartIt = sequence.entrySet().iterator();
			while (sequencePartIt.hasNext()) {
				Map.Entry<String, String> sequencePart = (Map.Entry<String, String>) sequencePartIt
						.next();
				String label = sequencePart.getValue();
				// A key the manager does not map (the survey bounds in V81) gives an empty value.
				String value = this.myMGDManager.getHeader1SequencesDesc().get(sequenceNumber)
						.containsKey(sequencePart.getKey()) ? this.myMGDManager.getHeaderParameterValue(lineFrom,
						sequencePart.getKey(), MGD77Manager.OutFormat.MGD77T) : "";
				// Labels are compared by reference. Repeats are caught only because every label is
				// a string literal from initHeaderDesc, and equal literals are one instance.
				// Example: a sequence-18 value "a" followed by a sequence-19 value "b" gives the
				// label row "ADD_DOC\t" and the value row "a b\t".
				if (currentLabel != label) {
					// A new label opens a column even when its value is empty, so each label keeps
					// its place in the value row.
					lineToLabel += label + "\t";
					currentLabel = label;
					lineToValue += value + "\t";
				} else if (!value.isEmpty()) {
					// A continuation value joins the open column, separated by a space, before its tab.
					lineToValue = lineToValue.substring(0, lineToValue.length() - 1);
					// An empty continuation value adds nothing, because of the else-if above. When
					// the open column is still empty, removing its tab leaves the previous
					// column's tab at the end, so no space is added: "a\t\t" plus "b" becomes
					// "a\tb\t".
					lineToValue += (lineToValue.endsWith("\t") ? "" : " ") + value + "\t";
				}
			}
			System.out.println("SEQ: " + sequenceNumber);
		}
		System.out.println("LABEL:" + lineToLabel);
		System.out.println("VALUE:" + lineToValue);
		pw.println(lineToLabel);
		pw.println(lineToValue);
	}

	/**
	 * Writes the row of data column labels, then one row per data record: the manager's reader is
	 * read after the header, up to the end of the file or a blank line. A column is empty when one
	 * of its keys is missing or not mapped by the manager (the quality codes in V98, the line
	 * number in V81).
	 */
	private void fillData() throws MGDException, IOException {
		// Label to its keys, with labels kept in the order they first appear in dataDesc.
		LinkedHashMap<String, List<String>> columns = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, String> part : this.dataDesc.entrySet()) {
			// Grouping is by label alone, so keys with the same label join the column at that
			// label's first position even when not adjacent; parts keep dataDesc order.
			columns.computeIfAbsent(part.getValue(), label -> new ArrayList<String>()).add(part.getKey());
		}
		// Labels are joined by tabs with no trailing tab, unlike the header rows.
		pw.println(String.join("\t", columns.keySet()));
		// The header is read once, which leaves the shared reader at the first data record.
		this.myMGDManager.getHeaderLines();
		BufferedReader br = this.myMGDManager.getBufferedReader();
		String lineFrom;
		// A line of only whitespace also ends the data, and no records after it are written.
		while ((lineFrom = br.readLine()) != null && !lineFrom.trim().isEmpty()) {
			List<String> row = new ArrayList<String>();
			for (List<String> keys : columns.values()) {
				String value = "";
				for (String key : keys) {
					String part = this.myMGDManager.getDataDesc().containsKey(key) ? this.myMGDManager
							.getDataParameterValue(lineFrom, key, MGD77Manager.OutFormat.MGD77T) : "";
					// An empty part also blanks the whole column, so a DATE with a blank day is
					// written empty rather than as year and month alone.
					if (part.isEmpty()) {
						value = "";
						break;
					}
					value += part;
				}
				row.add(value);
			}
			// Every row has one field per label, in the same tab layout as the label row.
			pw.println(String.join("\t", row));
		}
	}

}
