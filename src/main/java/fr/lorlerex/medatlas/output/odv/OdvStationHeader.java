/*
 * Builds one tab-separated ODV station header row from per-station values that are pushed in
 * through setters. A caller sets the fields, then calls getOdvTranslation with the cruise name,
 * which checks each value and appends it in a fixed column order. The output buffer and several
 * fields persist between calls, so reset must run before the next station. calculType derives the
 * Type column from the input type given at construction, the data type and the record count.
 * getEmptyStationHeader supplies a row made only of tabs.
 */
package fr.lorlerex.medatlas.output.odv;

import fr.lorlerex.medatlas.exceptions.ConverterException;
import fr.lorlerex.medatlas.input.MedatlasValidator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OdvStationHeader {

	private static final Logger logger = LogManager
			.getLogger(OdvStationHeader.class);

	/**
	 * Fixed for the lifetime of the object; only PROFILE makes calculType look at the data type
	 * and record lines.
	 */
	private MedatlasValidator.InputType inputType;

	/**
	 * profile or trajectory or time series
	 */
	public OdvStationHeader(MedatlasValidator.InputType inputType) {
		this.inputType = inputType;
	}

	private String stationNumber;

	private String identifier;

	private String dataType;

	private String dateTimeStation;

	private String latitude;

	private String longitude;

	private String bottomDepth;

	private int recordLines;

	private String edmoCode;

	/**
	 * Holds the row being built; getOdvTranslation appends to it rather than replacing it, so only
	 * reset clears it.
	 */
	private StringBuffer odvTranslation = new StringBuffer();

	/**
	 * Reset values DataType, Latitude, Longitude, BottomDepth, RecordLines,
	 * EdmoCode and the translation buffer
	 */
	public void reset() {
		dataType = null;
		latitude = null;
		longitude = null;
		bottomDepth = null;
		// -1 marks that no count is known; for a profile with an unmatched data type this still
		// counts as under 250 and gives type B.
		recordLines = -1;
		edmoCode = null;
		odvTranslation = new StringBuffer();
	}

	public int getRecordLines() {
		return recordLines;
	}

	public void setRecordLines(int recordLines) {
		this.recordLines = recordLines;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setBottomDepth(String bottomDepth) {
		// A blank or whitespace-only depth is stored as an empty string, which later gives an
		// empty last column; a null argument throws from trim.
		if (bottomDepth.trim().isEmpty()) {
			this.bottomDepth = "";
		} else {
			// Convert 1.417000000000000E+03
			// to 1417.0
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
			// Locale.US keeps a dot as the decimal separator whatever the JVM locale is. The
			// pattern keeps one fraction digit with half-even rounding, so "25" gives "25.0" and
			// "12.34" gives "12.3". Non-numeric text throws NumberFormatException.
			this.bottomDepth = new DecimalFormat("#0.0", symbols)
					.format(Double.parseDouble(bottomDepth));
		}
	}

	public void setEdmoCode(String edmoCode) {
		this.edmoCode = edmoCode;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setDateTimeStation(String dateTimeStation) {
		this.dateTimeStation = dateTimeStation;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	/**
	 * Columns come out as cruise, station, type, date/time, longitude, latitude, identifier, EDMO
	 * code and bottom depth, separated by tabs with no trailing tab. Each column but the last is
	 * checked with trim().isEmpty(), and the first blank one throws ConverterException, leaving
	 * the columns already appended in the buffer. A field never set is null, so trim throws on it.
	 */
	public StringBuffer getOdvTranslation(String cruiseName)
			throws ConverterException {

		logger.debug("-- -- -- -- start getOdvTranslation()");

		if (cruiseName.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: Cruise can not be empty");
		} else {
			odvTranslation.append(cruiseName);
			odvTranslation.append("\t");
		}

		if (stationNumber.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: Station can not be empty");
		} else {
			odvTranslation.append(stationNumber);
			odvTranslation.append("\t");
		}

		// Computed here rather than stored, so it reflects the data type and record lines current
		// at this call.
		String type = calculType();
		if (type.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: Type can not be empty");
		} else {
			odvTranslation.append(type);
			odvTranslation.append("\t");
		}
		if (dateTimeStation.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: Date/Time column (4th column) can not be empty");
		} else {
			odvTranslation.append(dateTimeStation);
			odvTranslation.append("\t");
		}

		if (longitude.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: Longitude can not be empty");
		} else {
			odvTranslation.append(longitude);
			odvTranslation.append("\t");
		}

		if (latitude.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: Latitude can not be empty");
		} else {
			odvTranslation.append(latitude);
			odvTranslation.append("\t");
		}
		if (identifier.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: LOCAL_CDI_ID can not be empty");
		} else {
			odvTranslation.append(identifier);
			odvTranslation.append("\t");
		}
		if (edmoCode.trim().isEmpty()) {
			throw new ConverterException(
					"ODV conversion error: EDMO_code can not be empty");
		} else {
			odvTranslation.append(edmoCode);
			odvTranslation.append("\t");
		}

		// Appended without a check; an empty depth leaves the row ending in a tab.
		odvTranslation.append(bottomDepth);

		// The internal buffer itself is returned; reset swaps in a new one, so a caller's
		// reference keeps its row, but a second call without reset appends another row to the same
		// buffer.
		return odvTranslation;
	}

	/**
	 * If there is no values, we must put tabulations
	 */
	public StringBuffer getEmptyStationHeader() {
		logger.trace("-- -- -- -- start getEmptyStationHeader()");
		// Gives nine tab characters and no text.
		StringBuffer emptyStationHeader = new StringBuffer();
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		emptyStationHeader.append("\t");
		return emptyStationHeader;
	}

	/**
	 * For profiles:<br>
	 * TYPE = «B» if DT = H09<br>
	 * TYPE = «C» if DT ∈ {H10, H13}<br>
	 * otherwise TYPE = «B» if nb of levels (n) < 250, «C» else<br>
	 * For other input types, TYPE = «*»
	 */
	public String calculType() {

		// Data type is matched with String.contains against these literal lists, so "H13" is found
		// in "H10,H13" and gives C.
		String type_B_value = "H09";
		String type_C_value = "H10,H13";

		final String TYPE_B = "B";
		final String TYPE_C = "C";
		final String TYPE_UNDEFINE = "*";

		logger.trace("-- -- -- -- start calculType()");
		String type;

		if (inputType == MedatlasValidator.InputType.PROFILE) {

			if (type_B_value.contains(dataType)) {
				type = TYPE_B;
			} else if (type_C_value.contains(dataType)) {
				type = TYPE_C;
			} else {
				// Example: a profile with data type "H11" and 300 record lines reaches this test
				// and gives C; with 120 lines it gives B.
				if (recordLines < 250) {
					type = TYPE_B;
				} else {
					type = TYPE_C;
				}
			}
		} else {
			type = TYPE_UNDEFINE;
		}

		return type;
	}
}
