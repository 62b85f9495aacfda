/*
 * Reads a station's lines from a Medatlas text file through one shared BufferedReader. The
 * first-line methods skip forward to a station's start or data-start line, reopening the file when
 * the reader is already past it. The next-line methods then continue from that shared position.
 * Data lines become Value objects paired with QC flag characters.
 */
package fr.lorlerex.medatlas.input;

import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.medatlas.resources.MessagesMedatlas;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataReader {

	private static final Logger logger = LogManager.getLogger(DataReader.class);
	private BufferedReader bufferedReader = null;
	private String inputFileAbsolutePath;
	/** next line Index of file to read */
	private int numLine = 1;
	private int startDataLine = 0;
	private boolean firstime = true;

	/**
	 * If the file cannot be opened, the stack trace is printed and bufferedReader stays null until
	 * a later init succeeds.
	 */
	public DataReader(String inputFileAbsolutePath) {
		this.inputFileAbsolutePath = inputFileAbsolutePath;
		try {
			init();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	public void init() throws FileNotFoundException {
		bufferedReader = new BufferedReader(new FileReader(inputFileAbsolutePath));
		
	}
	
	public int getCurrentStationLine() {		
		return numLine;
	}
	
	/**
	 * parse le data line from the text file, en utilisant le séparateur = espace
	 * rend des valeurs individuelles, puis le drapeau sur toutes les valeurs.
	 * @param readedLine
	 * @return
	 */
	private List<Value> parseValues(String readedLine) {
		// Runs of spaces yield empty tokens, skipped below; split drops trailing empty strings, so
		// the last token is the flag string. Example: "10.5  3.2 12" gives 10.5 with flag '1' and
		// 3.2 with flag '2'.
		String[] splitLine = readedLine.split(" ");
		char[] qcFlags=splitLine[splitLine.length-1].toCharArray();
		
		List<Value> valueList = new ArrayList<Value>();
		int flagCpt=0;
		for(int i = 0; i< splitLine.length-1; i++) {
			if(!splitLine[i].isEmpty()){
				// The flag string needs at least one character per non-empty value, or this index
				// fails.
				valueList.add(new Value(splitLine[i], qcFlags[flagCpt]));
				flagCpt++;
				}
		}
		return valueList;
	}


	public Value getParameterValue(List<Value> parsedValues, int indexParam) {
		return parsedValues.get(indexParam);
	}
	
	public String getStationMetadataFirstLine(Station st) throws Exception {
		String readedLine = null;
		try {
				/**
				 * cas ou l'on veut relire le Buffer du debut: ex le bloc de metadata
				 * depasse le startData, donc on referme le file et on relit depuis le debut, 
				 */
				if(numLine > st.getStartPosition()) {
					closeBuffer();
					init();
					numLine = 1;
				}
				while(numLine <= st.getStartPosition() && (readedLine = bufferedReader.readLine()) != null) {
					numLine++;
				}

			return readedLine;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public String getToStationDataFirstLine(Station st) throws Exception {
		String readedLine = null;
		try {
				/**
				 * cas ou l'on veut relire le Buffer du debut: ex le bloc de metadata
				 * depasse le startData, donc on referme le file et on relit depuis le debut, 
				 */
				if(numLine > st.getStartDataposition()) {
					closeBuffer();
					init();
					numLine = 1;
				}
				// Same positioning as getStationMetadataFirstLine, but the returned line is the
				// first data line.
				while(numLine <= st.getStartDataposition() && (readedLine = bufferedReader.readLine()) != null) {
					numLine++;
				}

			return readedLine;
		} catch (Exception e) {
			throw e;
		}

	}

	
	public List<Value> getStationDataFirstLineAsList(Station st) throws Exception {
		String readedLine = null;
		try {
				if(numLine > st.getStartDataposition()) {
					closeBuffer();
					init();
					numLine = 1;
				}
				while(numLine <= st.getStartDataposition() && (readedLine = bufferedReader.readLine()) != null) {
					numLine++;
				}

		} catch (Exception e) {
			throw e;
		}
		// Counted before parsing; a null line from a short file makes parseValues fail.
		st.incrementRealDataLinesNb();

		return parseValues(readedLine);
	}

	public void closeBuffer() throws MedatlasReaderException {
		try {
			if(bufferedReader != null) {
				bufferedReader.close();
			}
		} catch (IOException ioe) {
			throw new MedatlasReaderException(MessagesMedatlas.error_file_close, ioe);
		}
	}
	
	private String parsedValuesToString(List<Value> parsedValues) {
		String res = "";
		for(Value val : parsedValues) {
			res += val.getValue()+" ";
		}
		return res;
	}
	
	private String defaultValuesToString(Station st) {
		String res = "";
		for(Map.Entry<Integer, MedatlasParameter> param : st.getParametersMap().entrySet()) {
			res += param.getValue().getDefault()+" ";
		}
		return res;
	}
	
	private String defaultValuesExceptFirstToString(Station st) {
		String res = "";
		boolean first = true;
		for(Map.Entry<Integer, MedatlasParameter> param : st.getParametersMap().entrySet()) {
			if(first) {
				res += ".*";
				first = false;
			} else {		
				res += param.getValue().getDefault()+" ";
			}
		}
		return res;
	}
	
	public List<Value> getStationNextDataLineAsList(Station st) throws IOException, Exception {
		String readedLine = null;
		// Builds ".*" for the map's first parameter, then each other default plus a space, e.g.
		// ".*-9 -99 ", to match values joined the same way.
		Pattern patternAllDefaultExceptFirst = Pattern.compile(defaultValuesExceptFirstToString(st));
		while ((readedLine = bufferedReader.readLine()) != null) {
			numLine++;
			if(numLine > st.getStartDataposition()) {								
				// Returns null once getNbRecordsReal() + 1 reaches getNbRecords(): with 5 records,
				// that happens when the real count is 4.
				if(st.getNbRecordsReal() +1 < st.getNbRecords()) {
					if(!readedLine.trim().isEmpty()) {
						List<Value> parsedValues = parseValues(readedLine);
							Matcher matcher = patternAllDefaultExceptFirst.matcher(parsedValuesToString(parsedValues));					
							if(matcher.matches()) {
								// Only a warning: the line is still counted and returned. numLine
								// - 1 is the number of the line just read.
								logger.warn("line "+(numLine-1) + ": all measured parameters except reference parameter are default values.");
							}
						st.incrementRealDataLinesNb();
						return parsedValues;
					} else {
						logger.warn("line "+(numLine-1)+": A blank line has been found.");
					}
				}else {
					return null;
				}
			}
		}

		return null;
	}

	public String getStationNextDataLine(Station st) throws IOException, Exception {
		String readedLine = null;

		while ((readedLine = bufferedReader.readLine()) != null) {
			numLine++;
			if(numLine > st.getStartDataposition()) {								
				if(numLine <= st.getStartDataposition() + st.getNbRecords() ) {
					return readedLine;
				} else {
					return null;
				}
			}
		}

		return null;
	}

	public static void main(String[] args) {
		char digit = '2';
		byte digitByte = (byte) digit;
		Integer.valueOf(digitByte);
	}
}
