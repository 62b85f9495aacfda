package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.seadatanet.odv.utils.Utils.ValueType;
import fr.lorlerex.sismer_tools.resources.ODVConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ODV input file, read line by line (ISO-8859-1) with the number of the current line; it can
 * go back to an earlier line.
 */
public class ODVFile extends File {

	private static final long serialVersionUID = 1L;

	/**
	 * The 9 metadata columns every data line starts with, in file order. The pattern of the date
	 * column (index 3) is the one read from the last column header row.
	 */
	public static final List<OdvColumn> COLUMNS_HEADER = Collections.unmodifiableList(Arrays.asList(
			new OdvColumn(ODVConstants.COLUMN_HEADER_CRUISE, ValueType.STRING, 0, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_STATION, ValueType.STRING, 0, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_TYPE, ValueType.STRING, 0, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_DATETIME, ValueType.DATE_ISO, 0, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_LONGITUDE, ValueType.DOUBLE, 0, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_LATITUDE, ValueType.DOUBLE, 0, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_LOCAL_CDI_ID, ValueType.STRING, ODVConstants.MAX_LOCAL_CDI_ID_SIZE, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_EDMO_CODE, ValueType.INTEGER, 0, null),
			new OdvColumn(ODVConstants.COLUMN_HEADER_BOTTOMDEPTH, ValueType.DOUBLE, 0, null)));

	private transient BufferedReader reader;
	private String currentLine;
	/** Number of the current line, from 1; 0 before the first line is read */
	private int indiceLine;
	private boolean vocabV1 = false;

	public ODVFile(String path) {
		super(path);
	}

	/**
	 * Opens the file before its first line
	 * 
	 * @throws OdvException if the file does not exist, is no file or cannot be opened
	 */
	public void openFile() throws OdvException {
		if (!exists()) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_INPUTPATH_NOTFOUND, getPath()));
		}
		if (!isFile()) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_INPUTPATH_NOTFILE, getPath()));
		}
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(this), ODVConstants.ENCODING));
		} catch (IOException e) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_INPUT_FILE, getPath()), e);
		}
		currentLine = null;
		indiceLine = 0;
	}

	public void closeFile() throws OdvException {
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		} catch (IOException e) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_FILE_CLOSE, getPath()), e);
		}
	}

	/**
	 * Reads the next line, which becomes the current one
	 * 
	 * @return the line, null at the end of the file
	 * @throws OdvException on a reading error
	 */
	public String getNextLine() throws OdvException {
		try {
			currentLine = reader.readLine();
		} catch (IOException e) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_INPUT_FILE, getPath()), e);
		}
		indiceLine++;
		return currentLine;
	}

	/**
	 * Makes the given line the current one, reopening the file to go backwards
	 * 
	 * @param line line number, from 1
	 * @throws OdvException if the file has no such line
	 */
	public void setFileToPosition(int line) throws OdvException {
		if (line < indiceLine || reader == null) {
			closeFile();
			openFile();
		}
		while (indiceLine < line) {
			if (getNextLine() == null) {
				throw new OdvException("Line " + line + " not found in file " + getPath());
			}
		}
	}

	public String getCurrentLine() {
		return currentLine;
	}

	public int getIndiceLine() {
		return indiceLine;
	}

	/**
	 * @return true if a parameter mapping line uses version 1 of the vocabularies (P011, P061)
	 */
	public boolean isVocabV1() {
		return vocabV1;
	}

	public void setVocabV1(boolean vocabV1) {
		this.vocabV1 = vocabV1;
	}
}
