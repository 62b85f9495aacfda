package fr.lorlerex.medatlas.input;

/**
 * Reads the data lines of a Medatlas profile file.
 */
public class ProfileDataReader extends DataReader {

	public ProfileDataReader(String inputFileAbsolutePath) {
		super(inputFileAbsolutePath);
	}
}
