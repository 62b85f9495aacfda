/*
 * Writes the selected stations of a CF point input as an ODV spreadsheet. The constructor opens
 * the output file, and write() closes it when it ends, so each instance writes one file once.
 * write() first calls super.write, then reads the inherited indexes and stationsToWrite, which are
 * aligned by position. It builds the columns before any line is written, so a missing Z variable
 * fails before any output. Rows are then written station by station through value() and index(),
 * which map (station, record) onto arrays dimensioned INSTANCE first.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * Writes the selected stations of a CF point input (profiles, time series or trajectories) as a
 * SeaDataNet ODV spreadsheet: the generated-by comment, the SDN references, the parameter mapping,
 * the column header, then the data rows. The first parameter column is the Z variable, preceded
 * for time series by time_ISO8601. Data variables holding only fill values for the selected
 * stations are left out. Deprecated vocabulary terms are replaced as in CFWriter.
 */
public class ODVWriter extends Writer {

	private static final Logger logger = LogManager.getLogger(ODVWriter.class);
	/** The date column header: the ISO pattern of the date values written. */
	private static final String DATE_COLUMN = "yyyy-mm-ddThh:mm:ss.sss";

	/**
	 * Opened by the constructor and closed in write()'s finally block, so a later write() call
	 * finds it closed.
	 */
	private java.io.Writer writer;
	private String originatorSoftwareName;
	private String originatorSoftwareVersion;

	/**
	 * One parameter column and its quality column.
	 */
	private static class Column {
		String label;
		String unit;
		Variable var;
		Array values;
		/**
		 * Flags read from the first variable named in ancillary_variables; null when there is
		 * none, and each flag is then written as "0".
		 */
		Array qc;
		/**
		 * Set only for the time-series date column, whose julian-day values are written as ISO
		 * dates.
		 */
		boolean isoTime;
		SDNMappingParameter mapping;
	}

	/**
	 * The output file is opened here, so constructing the writer already creates or empties it.
	 */
	public ODVWriter(CFReader input, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion) throws CFPointException {
		this.input = input;
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFileAbsolutePath), ODVConstants.ENCODING));
		} catch (IOException e) {
			logger.error("error opening output file");
			throw new CFPointException("error opening output file", e);
		}
	}

	@Override
	public void write(List<String> cdiList) throws CFPointException {
		try {
			// Must run first: the station loops below read indexes and stationsToWrite.
			super.write(cdiList);
			CFModel model = input.getModel();
			if (!model.isProfile() && !model.isTimeSeries() && !model.isTrajectory()) {
				throw new CFPointException("A CF point file of feature type " + model.getFeature_type() + " can not be written as ODV");
			}
			// Computed before anything is written, so a failure here leaves the freshly opened
			// file empty.
			List<Column> columns = getColumns();
			writeLine("//" + SDNTools.getGeneratedByString(Format.ODV_SDN, model.getFeature_type().toString(), ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(),
					originatorSoftwareName, originatorSoftwareVersion));
			writeReferences();
			writeLine("//" + ODVConstants.SEMANTIC_HEADER_SDN_PARAMETER_MAPPING);
			for (Column column : columns) {
				writeLine("//" + column.mapping);
			}
			writeLine("//");
			writeColumnsHeader(columns);
			for (int stNb = 0; stNb < indexes.length; stNb++) {
				writeStation(stNb, columns);
			}
		} catch (CFPointException e) {
			logger.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			// Other failures (I/O, casts, missing variables) are wrapped with only their class
			// name as the message.
			throw new CFPointException(e.getClass().getName(), e);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}
	}

	private void writeLine(String line) throws IOException {
		writer.write(line);
		// Uses the platform's line separator, so output differs between operating systems.
		writer.write(System.getProperty("line.separator"));
	}

	/**
	 * The existing then the added references of each station, each written once.
	 */
	private void writeReferences() throws IOException {
		// A LinkedHashSet keeps first-seen order while writing a reference shared by several
		// stations only once.
		Set<String> lines = new LinkedHashSet<String>();
		for (int stNb = 0; stNb < indexes.length; stNb++) {
			// Copied into a new list because the default List.of() is immutable and addAll must
			// not change the model's own list.
			List<SdnXLinkReference> refs = new ArrayList<SdnXLinkReference>(input.getDataModel().getReferences_existing().getOrDefault(stNb, List.of()));
			refs.addAll(input.getDataModel().getReferences_added().getOrDefault(stNb, List.of()));
			for (SdnXLinkReference ref : refs) {
				lines.add("//" + ref.toString(true));
			}
		}
		for (String line : lines) {
			writeLine(line);
		}
	}

	/**
	 * time_ISO8601 for time series, the Z variable, then the data variables holding data for the
	 * selected stations, in file order.
	 */
	private List<Column> getColumns() throws Exception {
		CFModel model = input.getModel();
		List<Column> columns = new ArrayList<Column>();
		if (model.isTimeSeries()) {
			Column time = newColumn(input.getInputFile().findVariable(ParameterNames.TIME));
			time.isoTime = true;
			time.label = ODVConstants.SDN_MAPPING_SUBJECT_TIMESERIES_PRIMVAR_DATE_ISO;
			time.unit = DateTools.EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_SEC_FRACTION3.getPattern();
			time.mapping = new SDNMappingParameter(time.label, SdnVocabularyManager.P01_DTUT8601_ISODATE, null, null, SdnVocabularyManager.P06_TISO);
			columns.add(time);
		}
		if (model.getzVar() == null) {
			throw new CFPointException("No Z variable in the CF file");
		}
		// The Z column always comes right after the optional time column, whether or not it holds
		// data.
		columns.add(newColumn(model.getzVar()));
		for (Variable var : model.getGeophysicalVars().values()) {
			// Geophysical variables holding only fill values for the selected stations get no
			// column.
			if (input.isVariableContainData(var, indexes)) {
				columns.add(newColumn(var));
			}
		}
		return columns;
	}

	private Column newColumn(Variable var) throws IOException {
		CFModel model = input.getModel();
		Column column = new Column();
		column.var = var;
		// Reads the whole variable for every station; rows later pick their cells out of this
		// array.
		column.values = var.read();
		Attribute ancillary = var.findAttribute(ParameterNames.ANCILLARY_VARIABLE);
		// ancillary_variables may list several names separated by spaces; only the first is taken,
		// e.g. "TEMP_QC OTHER" gives TEMP_QC.
		if (ancillary != null && input.getInputFile().findVariable(ancillary.getStringValue().trim().split(" ")[0]) != null) {
			column.qc = input.getInputFile().findVariable(ancillary.getStringValue().trim().split(" ")[0]).read();
		}
		String p01 = code(var, ParameterNames.SDN_PARAMETER_URN);
		// A variable named after its own P01 code is labelled with the term to use, so a
		// deprecated code is shown as its replacement; other variables keep their short name.
		column.label = var.getShortName().equals(p01) ? model.getTermToUse("P01", p01) : var.getShortName();
		column.unit = var.findAttribute(ParameterNames.UNIT) != null ? var.findAttribute(ParameterNames.UNIT).getStringValue() : null;
		// Each code goes through getTermToUse, so the mapping line carries replacements recorded
		// for deprecated terms.
		column.mapping = new SDNMappingParameter(column.label, model.getTermToUse("P01", p01), model.getTermToUse("L22", code(var, ParameterNames.SDN_INSTRUMENT_URN)),
				model.getTermToUse("L33", code(var, ParameterNames.SDN_FALLRATE_URN)), model.getTermToUse("P06", code(var, ParameterNames.SDN_UOM_URN)));
		return column;
	}

	/**
	 * @return the vocabulary code held by the attribute, without its prefix, or null
	 */
	private String code(Variable var, String attName) {
		Attribute att = var.findAttribute(attName);
		return att == null || att.getStringValue() == null ? null : SDNTools.getCodeWithoutSdnPrefix(att.getStringValue());
	}

	private void writeColumnsHeader(List<Column> columns) throws IOException {
		StringBuilder header = new StringBuilder();
		// Nine fixed metadata columns; writeStation fills exactly nine cells, or nine blanks,
		// before the parameters.
		header.append(String.join(ODVConstants.SEPARATOR, ODVConstants.COLUMN_HEADER_CRUISE, ODVConstants.COLUMN_HEADER_STATION, ODVConstants.COLUMN_HEADER_TYPE, DATE_COLUMN,
				ODVConstants.COLUMN_HEADER_LONGITUDE + " " + ODVConstants.COLUMN_HEADER_LONGITUDE_UNITS, ODVConstants.COLUMN_HEADER_LATITUDE + " " + ODVConstants.COLUMN_HEADER_LATITUDE_UNITS,
				ODVConstants.COLUMN_HEADER_LOCAL_CDI_ID, ODVConstants.COLUMN_HEADER_EDMO_CODE, ODVConstants.COLUMN_HEADER_BOTTOMDEPTH + " " + ODVConstants.COLUMN_HEADER_BOTTOMDEPTH_UNITS));
		for (Column column : columns) {
			header.append(ODVConstants.SEPARATOR).append(column.label);
			// Text columns are marked as indexed text and never get a unit.
			if (column.var.getDataType() == DataType.CHAR) {
				header.append(ODVConstants.DBL_PT).append(ODVConstants.INDEXED_TEXT);
			} else if (column.unit != null) {
				header.append(" [").append(column.unit).append("]");
			}
			// Every parameter column is followed by its quality column, matching the value/flag
			// pairs in writeStation.
			header.append(ODVConstants.SEPARATOR).append(ODVConstants.QV_SEADATANET);
		}
		writeLine(header.toString());
	}

	/**
	 * One row per record whose primary value (Z for profiles, TIME otherwise) is not a fill value.
	 * The station metadata fill the first row, or every row of a trajectory.
	 */
	private void writeStation(int stNb, List<Column> columns) throws Exception {
		CFModel model = input.getModel();
		int station = indexes[stNb];
		Variable timeVar = input.getInputFile().findVariable(ParameterNames.TIME);
		// Profiles are driven by Z and other types by TIME; the primary variable is re-read for
		// each station.
		Column primary = newColumn(model.isProfile() ? model.getzVar() : timeVar);
		// The record count is the variable's second dimension, e.g. TIME(INSTANCE, MAXT) of shape
		// [3, 100] gives 100 records; a one-dimensional variable gives one record.
		int nbRecords = primary.var.getRank() > 1 ? primary.var.getShape()[1] : 1;
		List<Integer> records = new ArrayList<Integer>();
		for (int record = 0; record < nbRecords; record++) {
			/**
			 * A record whose primary value is a fill value or NaN is skipped and gets no row.
			 */
			if (value(primary.var, primary.values, station, record) != null) {
				records.add(record);
			}
		}
		Array time = timeVar.read();
		Array longitude = input.getInputFile().findVariable(ParameterNames.LONGITUDE).read();
		Array latitude = input.getInputFile().findVariable(ParameterNames.LATITUDE).read();
		Variable botDepthVar = input.getInputFile().findVariable(ParameterNames.SDN_BOT_DEPTH);
		// Signed, with six decimals and a dot in every locale, e.g. 48.1 gives "+48.100000" and
		// -4.5 gives "-4.500000".
		DecimalFormat dfLat = new DecimalFormat("+#0.000000;-#0.000000", new DecimalFormatSymbols(Locale.US));
		DecimalFormat dfLon = new DecimalFormat("+##0.000000;-##0.000000", new DecimalFormatSymbols(Locale.US));
		boolean first = true;
		for (int record : records) {
			List<String> cells = new ArrayList<String>();
			if (first || model.isTrajectory()) {
				Object botDepth = botDepthVar == null ? null : value(botDepthVar, botDepthVar.read(), station, record);
				cells.add(text(ParameterNames.SDN_CRUISE, station));
				cells.add(text(ParameterNames.SDN_STATION, station));
				// A profile with fewer than 250 kept records is typed B, one with 250 or more C;
				// other feature types get "*".
				cells.add(model.isProfile() ? (records.size() < 250 ? "B" : "C") : "*");
				cells.add(isoDate(value(timeVar, time, station, record)));
				cells.add(dfLon.format(value(input.getInputFile().findVariable(ParameterNames.LONGITUDE), longitude, station, record)));
				cells.add(dfLat.format(value(input.getInputFile().findVariable(ParameterNames.LATITUDE), latitude, station, record)));
				cells.add(stationsToWrite.get(stNb));
				cells.add(String.valueOf(input.getDataModel().getCfEdmos().getInt(station)));
				// A missing SDN_BOT_DEPTH variable or a fill value falls back to the ODV default;
				// otherwise one decimal, e.g. 123.45 gives "123.5".
				cells.add(botDepth == null ? ODVConstants.DEFAULT_BOTTOM_DEPTH : new DecimalFormat("#0.0", new DecimalFormatSymbols(Locale.US)).format(botDepth));
			} else {
				// Continuation rows of profiles and time series leave the nine metadata cells
				// empty.
				for (int i = 0; i < 9; i++) {
					cells.add("");
				}
			}
			first = false;
			for (Column column : columns) {
				Object value = value(column.var, column.values, station, record);
				// Flags are stored as bytes holding characters, so the byte is cast to char, e.g.
				// 49 gives "1".
				String flag = column.qc == null ? "0" : String.valueOf((char) column.qc.getByte(index(column.qc, station, record)));
				// A fill value or a missing-value flag writes the fill value with the missing
				// flag, whatever the stored value.
				if (value == null || flag.equals(ODVConstants.QV_SEADATANET_MISSING_VALUE)) {
					cells.add(ODVConstants.FILL_VALUE);
					cells.add(ODVConstants.QV_SEADATANET_MISSING_VALUE);
				} else {
					cells.add(column.isoTime ? isoDate(value) : value.toString());
					cells.add(flag);
				}
			}
			writeLine(String.join(ODVConstants.SEPARATOR, cells));
		}
	}

	private String text(String varName, int station) throws IOException {
		Variable var = input.getInputFile().findVariable(varName);
		// Station-level text such as cruise or station name is always read at record 0; a missing
		// variable gives an empty cell.
		return var == null ? "" : String.valueOf(value(var, var.read(), station, 0));
	}

	private String isoDate(Object julianDays) {
		// Values are julian days, converted to UTC milliseconds and then formatted in the ODV date
		// pattern.
		return DateTools.getUTCLongAsString(DateTools.julianChronologicalToLongUTC(((Number) julianDays).doubleValue()), ODVConstants.DATETIME_ODV_FORMAT);
	}

	/**
	 * The index of the station and record in an array dimensioned by INSTANCE and possibly a
	 * record dimension, ending with the string length for text.
	 */
	private Index index(Array array, int station, int record) {
		Index index = array.getIndex();
		int[] position = new int[array.getRank()];
		// Station goes in the first dimension and record in the second; further positions, such as
		// a string length, stay at 0.
		if (position.length > 0) {
			position[0] = station;
		}
		if (position.length > 1) {
			position[1] = record;
		}
		return index.set(position);
	}

	/**
	 * @return the value of the station and record (the station's only value when the variable has
	 *         no record dimension), or null for a fill value or an empty text
	 */
	private Object value(Variable var, Array values, int station, int record) {
		if (var.getDataType() == DataType.CHAR) {
			// Text of rank above 2 is (INSTANCE, record, string) and is read per record; otherwise
			// there is one string per station.
			String text = var.getRank() > 2 ? ((ArrayChar) values).getString(index(values, station, record)) : ((ArrayChar) values).getString(station);
			return text.trim().isEmpty() ? null : text.trim();
		}
		// Variables without a record dimension are read at record 0, so every record of a station
		// gets the same value.
		Object value = values.getObject(index(values, station, var.getRank() > 1 ? record : 0));
		Attribute fill = var.findAttribute(ParameterNames.FILLVALUE);
		// && binds before ||, so a NaN counts as missing even when the variable has no _FillValue;
		// comparison is done as doubles.
		if (fill != null && fill.getNumericValue() != null && ((Number) value).doubleValue() == fill.getNumericValue().doubleValue()
				|| Double.isNaN(((Number) value).doubleValue())) {
			return null;
		}
		return value;
	}
}
