package fr.lorlerex.medatlas.input;

/**
 * Reads the data lines of a Medatlas trajectory file.
 */
public class TrajectoryDataReader extends DataReader {

	public TrajectoryDataReader(String inputFileAbsolutePath) {
		super(inputFileAbsolutePath);
	}
}
