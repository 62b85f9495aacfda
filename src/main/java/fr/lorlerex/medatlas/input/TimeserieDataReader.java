package fr.lorlerex.medatlas.input;

/**
 * Reads the data lines of a Medatlas time-series file.
 */
public class TimeserieDataReader extends DataReader {

	public TimeserieDataReader(String inputFileAbsolutePath) {
		super(inputFileAbsolutePath);
	}
}
