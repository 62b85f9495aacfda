/*
 * Validates the header lines of one Medatlas station block and copies their fixed-position fields
 * into the station held by a StationHandler. A caller passes each header line to the matching
 * check method: first line, date/position line, counts line, parameter lines, global QC line,
 * comment, history, EDMO, local CDI and SDN parameter lines. Each method locates fields through
 * ParseElement definitions from the inherited prop and reports problems through manageError. The
 * station methods return the handler they were given. checkLine3 must run before checkLineGlobal,
 * because the global parameter QC string is compared with the parameter count that checkLine3
 * stores.
 */
package fr.lorlerex.medatlas.validator.metadata;

import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.input.StationHandler;
import fr.lorlerex.medatlas.model.ParseElement;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.medatlas.resources.Intern;
import fr.lorlerex.medatlas.resources.MessagesMedatlas;
import fr.lorlerex.sismer_tools.CoordinateTools;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameterParser;

import java.text.MessageFormat;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

public class StationMetadataValidator extends AbstractMetadataValidator {

    private static final Logger logger = LogManager.getLogger(StationMetadataValidator.class);

    /**
     * One SDN mapping parser per validator, created in the constructor and reused by
     * checkLineSDNParameter for every SDN parameter line.
     */
    SDNMappingParameterParser parser;

    public StationMetadataValidator(boolean strict) {
	this.strict = strict;
	parser = new SDNMappingParameterParser();
    }

    /**
     * Check line 1 :
     * @param line
     * @param sh
     * @return
     * @throws MedatlasReaderException
     */
    public StationHandler checkLine1(String line, StationHandler sh) throws MedatlasReaderException {
	// The absolute line number comes from the handler and is quoted in every error message of this
	// method.
	int lineNb = sh.getAbsoluteStationLine();

	ParseElement reference = prop.getParseElement(Intern.parseElt_station_reference);
	ParseElement dataType = prop.getParseElement(Intern.parseElt_station_datatype);
	ParseElement number = prop.getParseElement(Intern.parseElt_station_number);

	// The line should begin with "*" otherwise the line is invalid
	if (!startWithFirstMedElem(line)) {
	    manageError("Station header, line " + lineNb + " is invalid : line must start with *");
	}

	// reference
	if (!checkLength(reference, line)) {
	    manageError("Station header, line " + lineNb + " is invalid :incorrect reference");
	}

	// The reference, number and data type are kept in local variables and written to the station
	// together at the end of the method.
	String ref = reference.readValue(line);

	checkValueNotEmpty(ref, "reference", lineNb);

	// number
	String numberValue = number.readValue(line);
	checkValueNotEmpty(numberValue, "station number", lineNb);

	// datatype
	checkKeyWord(line, dataType, lineNb);

	if (!checkLength(dataType, line)) {
	    manageError("Station header, line " + lineNb + " is invalid : incorrect datatype");
	}

	String dataTypeValue = dataType.readValue(line);

	// datatype value is mandatory
	checkValueNotEmpty(dataTypeValue, "data type", lineNb);

	// datatype semantics to be checked
	try {
	    // Looks the data type code up in the C77 list; when the vocabulary names a code that
	    // replaces it, the replacement is used for the C77-L05 mapping check and is the value
	    // stored on the station.
	    String replacement = checkBODCTerm(dataTypeValue, "C77", sh.getAbsoluteStationLine());
	    if (replacement != null) {
		dataTypeValue = replacement;
	    }
	} catch (MedatlasReaderException e) {
	    manageError("Station header, line " + lineNb + " is invalid : incorrect datatype");
	}
	// datatype to SDN mapping to be checked

	try {
	    // The returned code is discarded: the call only tests that the data type maps from C77 to
	    // L05. A failure does not stop reading; both exception types log the same message and flag
	    // the handler with setBodcTermError.
	    ExternalResourcesManager.getInstance().getSdnVocabularyManager().getBestVocabMatchCode("L05", "C77", dataTypeValue);
	} catch (VocabularyException e) {
	    logger.error("Invalid datatype : " + dataTypeValue + " was not found in C77-L05 mapping");
	    sh.setBodcTermError();
	} catch (SismerToolsException se) {
	    logger.error("Invalid datatype : " + dataTypeValue + " was not found in C77-L05 mapping");
	    sh.setBodcTermError();
	}

	// The station is filled only after every check on the line has run.
	sh.getStation().setReference(ref);
	sh.getStation().setNumber(numberValue);
	sh.getStation().setDataType(dataTypeValue);

	return sh;
    }

    /**
     * Returns null for a null or empty code, and null when the code has no replacement. Any
     * exception from the vocabulary lookup is logged with the line number and rethrown as a
     * MedatlasReaderException carrying the original message.
     */
    private String checkBODCTerm(String code, String list, int lineNb) throws MedatlasReaderException {
	String replacement = null;
	if (code != null && !code.isEmpty()) {
	    try {
		replacement = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getReplacedByCode(code, list);
	    } catch (Exception e) {
		logger.error(e.getMessage());
		logger.error("error on data type " + code + " in station header line" + lineNb);
		throw new MedatlasReaderException(e.getMessage());
	    }
	    if (replacement != null) {
		// A replacement is not an error: it is only logged as a warning naming the list, the old
		// code and the new code.
		logger.warn(MessageFormat.format(MessagesMedatlas.bodcReplacementDataType, list, code, replacement));
	    }
	}
	return replacement;
    }

    /**
     * Check line 2
     *
     * @param line
     * @param sh
     * @return
     * @throws MedatlasReaderException
     */
    public StationHandler checkLine2(String line, StationHandler sh) throws MedatlasReaderException {

	int lineNb = sh.getAbsoluteStationLine();

	ParseElement date = prop.getParseElement(Intern.parseElt_station_date);
	ParseElement time = prop.getParseElement(Intern.parseElt_station_time);
	ParseElement latitude = prop.getParseElement(Intern.parseElt_station_latitude);
	ParseElement longitude = prop.getParseElement(Intern.parseElt_station_longitude);
	ParseElement depth = prop.getParseElement(Intern.parseElt_station_depth);
	ParseElement qc = prop.getParseElement(Intern.parseElt_station_qc);

	// All six keywords are checked before any value is read from the line.
	checkKeyWord(line, date, lineNb);
	checkKeyWord(line, time, lineNb);
	checkKeyWord(line, depth, lineNb);
	checkKeyWord(line, latitude, lineNb);
	checkKeyWord(line, longitude, lineNb);
	checkKeyWord(line, qc, lineNb);

	// longitude
	try {
	    // The longitude text is converted from degrees/minutes/decimal to decimal degrees. Any
	    // parsing exception is reported as a longitude read error.
	    sh.getStation().setLongitude(CoordinateTools.degMinDecToDegDec(longitude.readValue(line)));
	} catch (Exception e) {
	    manageError("error reading longitude line" + lineNb);
	}

	// latitude
	try {
	    sh.getStation().setLatitude(CoordinateTools.degMinDecToDegDec(latitude.readValue(line)));
	} catch (Exception e) {
	    manageError("error reading latitude line" + lineNb);
	}

	// depth
	try {
	    // Depth is optional. An empty field leaves the bottom depth unset, a non-integer value
	    // only logs a warning, and any exception while reading the field is ignored.
	    String readdepth = depth.readValue(line);
	    if (!readdepth.isEmpty()) {
		try {
		    sh.getStation().setBottomDepth(Integer.valueOf(readdepth));
		} catch (Exception e) {
		    logger.warn("warning: station depth: " + readdepth + " is not a numeric value. As it is not mandatory, it will be ignored. Station line:  " + lineNb);
		}
	    }
	} catch (Exception e) {
	    // do nothing Depth is not mandatory
	}

	// Date & time
	try {
	    sh = readStationDateTime(sh, line);
	} catch (Exception e1) {
	    manageError("error reading date/time line" + lineNb);
	}

	// QC
	try {
	    // The QC field holds one flag character per value, in the order date/time, latitude,
	    // longitude, bottom depth. A field shorter than four characters makes the array access
	    // throw, and the catch below reports it as a QC read error.
	    String qcFlags = line.substring(qc.getStart(), qc.getEnd());
	    char[] qcArray = qcFlags.toCharArray();

	    checkValueNotEmpty(String.valueOf(qcArray[0]), "date time QC", lineNb);
	    sh.getStation().setDateTimeQC(qcArray[0]);// date/time
	    checkValueNotEmpty(String.valueOf(qcArray[1]), "date latitude QC", lineNb);
	    sh.getStation().setLatitudeQC(qcArray[1]);
	    checkValueNotEmpty(String.valueOf(qcArray[2]), "date longitude QC", lineNb);
	    sh.getStation().setLongitudeQC(qcArray[2]);
	    checkValueNotEmpty(String.valueOf(qcArray[3]), "date bottom depth QC", lineNb);
	    sh.getStation().setBottomDepthQC(qcFlags.toCharArray()[3]);

	} catch (Exception e) {
	    manageError("error reading QC line" + lineNb);
	}
	return sh;
    }

    /**
     * Read the date and the time from line 2 and set the station date/time
     *
     * @param sh
     * @param line
     * @return
     * @throws Exception
     */
    private StationHandler readStationDateTime(StationHandler sh, String line) throws Exception {

	// *DDMMYYYY HHMM

	// DDMMYYYY
	boolean dateValid = false;
	// HHMM
	boolean timeValid = false;

	// Date and time are read as fixed-width text: DDMMYYYY and HHMM.
	String elementDate = prop.getParseElement(Intern.parseElt_station_date).readValue(line);
	String elementTime = prop.getParseElement(Intern.parseElt_station_time).readValue(line);

	// check date
	if (elementDate.equals("99999999")) {
	    sh.getStation().setDateUnknown(true);
	    logger.warn("Station header, line " + sh.getAbsoluteStationLine() + " : date is unknown");
	    // An unknown date "99999999" becomes "01011970", like an unknown time below, so that the
	    // time is still stored.
	    elementDate = "01011970";
	    dateValid = true;
	} else {
	    dateValid = checkDate("ddMMyyyy", elementDate);
	}
	if (!dateValid) {
	    manageError("Station header, line " + sh.getAbsoluteStationLine() + " : date is invalid");
	}

	// check time
	if (elementTime.equals("9999")) {
	    sh.getStation().setTimeUnknown(true);
	    logger.warn("Station header, line " + sh.getAbsoluteStationLine() + " : time is unknown");
	    elementTime = "0000";
	    timeValid = true;
	} else {
	    // check time
	    timeValid = checkTime("HHmm", elementTime);
	}
	if (!timeValid) {
	    manageError("Station header, line " + sh.getAbsoluteStationLine() + " : time is invalid");
	}

	// store
	try {
	    // Example: date 25121999 and time 1430 give "25121999 1430", parsed as UTC with the
	    // pattern "ddMMyyyy HHmm". With both values unknown, the string is "01011970 0000".
	    String dateTimeString = elementDate + " " + elementTime;
	    String dateTimeFormat = "ddMMyyyy HHmm";

	    sh.getStation().setDateTime(DateTools.getUTCDateStringAsLong(dateTimeString, dateTimeFormat));

	} catch (Exception e) {
	    manageError("Station header, line " + sh.getAbsoluteStationLine() + " : date/time is invalid");
	}

	return sh;
    }

    /**
     * Check line 3
     *
     * @param line
     * @param sh
     * @return
     * @throws MedatlasReaderException
     */
    public StationHandler checkLine3(String line, StationHandler sh) throws MedatlasReaderException {
	int lineNb = sh.getAbsoluteStationLine();

	// These counts default to 0, which is what the station receives when a value fails to parse
	// and manageError returns.
	int nbParamDeclared = 0;
	int nbRecords = 0;

	// nb parameters
	ParseElement nbParam = prop.getParseElement(Intern.parseElt_station_nbparameters);
	ParseElement recordLines = prop.getParseElement(Intern.parseElt_station_recordslines);

	// check keyword
	checkKeyWord(line, nbParam, lineNb);
	checkKeyWord(line, recordLines, lineNb);

	try {
	    nbParamDeclared = Integer.parseInt(prop.getParseElement(Intern.parseElt_station_nbparameters).readValue(line));
	} catch (Exception e) {
	    manageError("Station header, line " + lineNb + " is invalid :number of parameters is not a valid value");
	}

	try {
	    nbRecords = Integer.parseInt(prop.getParseElement(Intern.parseElt_station_recordslines).readValue(line));
	} catch (Exception e) {
	    manageError("Station header, line " + lineNb + " is invalid :number of records is not a valid value");
	}
	sh.getStation().setNbParams(nbParamDeclared);
	sh.getStation().setNbRecords(nbRecords);

	return sh;
    }

    /**
     * Check the parameter lines
     *
     * @param line
     * @param lineNb
     * @return
     * @throws MedatlasReaderException
     */
    public MedatlasParameter checkLineParameter(String line, int lineNb) throws MedatlasReaderException {

	// Only the default-value keyword is checked. The code, default value, full name and unit are
	// then each required to be non-blank.
	ParseElement defElement = prop.getParseElement(Intern.parseElt_station_def);
	// Check default value
	checkKeyWord(line, defElement, lineNb);

	// key/code
	String keyCode = prop.getParseElement(Intern.parseElt_station_code).readValue(line);
	checkValueNotEmpty(keyCode, "parameter code", lineNb);

	// default value
	String defaultValue = prop.getParseElement(Intern.parseElt_station_def).readValue(line);
	checkValueNotEmpty(defaultValue, "default value", lineNb);

	// label
	String label = prop.getParseElement(Intern.parseElt_station_full_name).readValue(line);
	checkValueNotEmpty(label, "label", lineNb);

	// unit
	String unit = prop.getParseElement(Intern.parseElt_station_unit).readValue(line);
	checkValueNotEmpty(unit, "unit", lineNb);

	MedatlasParameter param = new MedatlasParameter();
	param.setCode(keyCode);
	param.setDefault(defaultValue);
	param.setFullName(label);

	// fix Unit's invalid parentheses
	unit = fixUnitParentheses(unit);
	param.setmedatlasUnit(unit);

	return param;
    }

    /**
     * Fix the Unit parentheses: append missing closing parentheses,
     * or remove surplus closing parentheses at the end of the unit
     * @param unit
     *
     * @return
     */
    private String fixUnitParentheses(String unit) {
	// Each count is the length lost when that character is removed. For example, "(mg/l" has 1
	// opening and 0 closing parentheses.
	int countOpenParentheses = unit.length() - unit.replace("(", "").length();
	int countcloseParentheses = unit.length() - unit.replace(")", "").length();

	int delta = countOpenParentheses - countcloseParentheses;

	// Example: "(mg/l" has delta 1 and becomes "(mg/l)". "mg/l))" has delta -2 and both trailing
	// parentheses are removed, giving "mg/l".
	if (delta > 0) {
	    // more opening than closing parentheses : add the missing closing parentheses
	    unit += String.join("", Collections.nCopies(delta, ")"));
	} else {
	    if (delta < 0) {
		// more closing than opening parentheses : remove surplus trailing parentheses
		while (unit.endsWith(")") && delta < 0) {
		    unit = unit.substring(0, unit.length() - 1);
		    delta++;
		}
	    }
	}

	return unit;
    }

    /**
     * Check the global QC line
     *
     * @param line
     * @param sh
     * @return
     * @throws MedatlasReaderException
     */
    public StationHandler checkLineGlobal(String line, StationHandler sh) throws MedatlasReaderException {
	int lineNb = sh.getAbsoluteStationLine();

	ParseElement globalQCFlag = prop.getParseElement(Intern.parseElt_station_globalQCFlag);
	ParseElement globalParamsQCFlag = prop.getParseElement(Intern.parseElt_station_globalParamsQCFlag);

	// check keywords
	checkKeyWord(line, globalQCFlag, lineNb);
	// Besides the keyword, the line must be long enough to hold the global QC flag field.
	if (!checkLength(globalQCFlag, line)) {
	    manageError("Station header, line " + lineNb + " is invalid : line shall contain keyword " + globalQCFlag.getKeyWord());
	}
	checkKeyWord(line, globalParamsQCFlag, lineNb);

	// we access these elements by reading the line
	try {
	    String globalQC = prop.getParseElement(Intern.parseElt_station_globalQCFlag).readValue(line);
	    checkValueNotEmpty(globalQC, "global QC flag", lineNb);
	    sh.getStation().setQc(globalQC);
	} catch (Exception e2) {
	    logger.error(e2.getMessage());
	    manageError("error reading global QC flag line " + lineNb);
	}
	try {
	    String globalParamsQC = prop.getParseElement(Intern.parseElt_station_globalParamsQCFlag).readValue(line);
	    checkValueNotEmpty(globalParamsQC, "global parameters QC flags", lineNb);
	    // One flag character is expected per parameter declared in checkLine3. For example, with 3
	    // parameters "111" is accepted and "11" is reported.
	    if (globalParamsQC.length() != sh.getStation().getNbParams()) {
		manageError("global parameters QC flags number does not match parameters number: line " + lineNb);
	    }
	    sh.getStation().setParamsGlobalQc(globalParamsQC);
	} catch (Exception e1) {
	    logger.error(e1.getMessage());
	    manageError("error reading global parameters QC flags line " + lineNb);
	}

	return sh;
    }

    /**
     * Check the comment line
     *
     * @param line
     * @param sh
     * @return
     * @throws MedatlasReaderException
     */
    public StationHandler checkCommentFirstLine(String line, StationHandler sh) throws MedatlasReaderException {

	ParseElement commentKeyword = prop.getParseElement(Intern.parseElt_station_comment);
	checkKeyWord(line, commentKeyword, sh.getAbsoluteStationLine());

	// set comment in STation Header
	try {
	    // The first character of the line is dropped and the platform line separator is appended,
	    // so later text starts on a new line.
	    sh.getStation().setComment(line.substring(1) + System.getProperty("line.separator"));
	} catch (Exception e) {
	    manageError("error reading Comment first line " + sh.getAbsoluteStationLine());
	}
	return sh;
    }

    public StationHandler checkDCHistoryFirstLine(String line, StationHandler sh) throws MedatlasReaderException {
	int lineNb = sh.getAbsoluteStationLine();
	ParseElement dcHistoryKeyword = prop.getParseElement(Intern.parseElt_station_dcHistoryKeyword);
	checkKeyWord(line, dcHistoryKeyword, lineNb);

	try {
	    // The history text is the value located after the DC history keyword.
	    sh.getStation().setDcHistory(dcHistoryKeyword.readValue(line));
	} catch (Exception e) {
	    manageError("error reading DC History line " + lineNb);
	}
	return sh;
    }

    public StationHandler checkDCHistorySecondLine(String line, StationHandler sh) throws MedatlasReaderException {
	int lineNb = sh.getAbsoluteStationLine();
	try {
	    // A continuation line drops its first character and is appended to the history already
	    // stored, after a line separator. The first-line method must therefore run first.
	    String dcHistory = line.substring(1);
	    sh.getStation().setDcHistory(sh.getStation().getDcHistory() + System.getProperty("line.separator") + dcHistory);
	} catch (Exception e) {
	    manageError("error reading DC History second line : " + lineNb);
	}
	return sh;
    }

    public StationHandler checkDMHistoryFirstLine(String line, StationHandler sh) throws MedatlasReaderException {
	int lineNb = sh.getAbsoluteStationLine();
	ParseElement dmHistoryKeyword = prop.getParseElement(Intern.parseElt_station_dmHistoryKeyword);
	ParseElement dmHistoryKeywordTruncated = prop.getParseElement(Intern.parseElt_station_dmHistoryKeyword_truncated);
	// Either the full keyword or its truncated form is accepted. The value is then read with
	// whichever element matched, so the field position follows the form found.
	ParseElement matchElement = checkKeyWord(line, dmHistoryKeyword, dmHistoryKeywordTruncated, lineNb);

	try {
	    // If neither keyword form matched, matchElement is null; the resulting exception is caught
	    // and reported as a DM history read error.
	    sh.getStation().setDmHistory(matchElement.readValue(line));
	} catch (Exception e) {
	    manageError("error reading DM History line " + lineNb);
	}
	return sh;
    }

    public StationHandler checkDMHistorySecondLine(String line, StationHandler sh) throws MedatlasReaderException {
	int lineNb = sh.getAbsoluteStationLine();
	try {
	    // Same continuation rule as DC history: drop the first character and append after a line
	    // separator.
	    String dmHistory = line.substring(1);
	    sh.getStation().setDmHistory(sh.getStation().getDmHistory() + System.getProperty("line.separator") + dmHistory);
	} catch (Exception e) {
	    manageError("error reading DM History second line : " + lineNb);
	}
	return sh;
    }

    public StationHandler checkEdmo(String line, StationHandler sh) throws MedatlasReaderException {
	int lineNb = sh.getAbsoluteStationLine();

	ParseElement edmo = prop.getParseElement(Intern.parseElt_station_edmocode);
	// Emptiness is tested on the trimmed value, but the untrimmed field is what gets stored.
	if (edmo.readValue(line).trim().isEmpty()) {
	    manageError("Station header, line " + lineNb + " is invalid : EDMO code is empty");
	} else {
	    sh.getStation().setEdmoCode(edmo.readValue(line));
	}

	return sh;
    }

    public StationHandler checkLocalCDI(String line, StationHandler sh) throws MedatlasReaderException {

	int lineNb = sh.getAbsoluteStationLine();

	ParseElement localCDI = prop.getParseElement(Intern.parseElt_station_localcdiid);
	// Same rule as the EDMO code: blank after trimming is an error, otherwise the raw field is
	// stored.
	if (localCDI.readValue(line).trim().isEmpty()) {
	    manageError("Station header, line " + lineNb + " is invalid : LOCAL_CDI_ID is empty");
	} else {
	    sh.getStation().setLocalcdiId(localCDI.readValue(line));
	}
	return sh;
    }

    public boolean checkSurfaceSampleKeyword(String line) {
	boolean returnValue = true;
	ParseElement surfaceSampleKeyword = prop.getParseElement(Intern.parseElt_station_surface);
	// Only reports whether the surface keyword is present; a missing keyword raises no error here.
	if (!containsKeyword(surfaceSampleKeyword, line)) {
	    returnValue = false;
	}
	return returnValue;
    }

    public boolean checkSurfaceSample(String line) {
	boolean returnValue = true;

	return true;
    }

    /**
     * Check that an attribute element is present in the input string
     * If not an error is reported
     * @param line
     * @param element
     * @param lineNb
     * @throws MedatlasReaderException
     */
    private boolean checkKeyWord(String line, ParseElement element, int lineNb) throws MedatlasReaderException {
	// Returns false after the error has been reported, so a caller can also test the result.
	if (!containsKeyword(element, line)) {
	    String msg = "Station header, line " + lineNb + " is invalid : line shall contain keyword "
		    + element.getKeyWord();
	    manageError(msg);
	    return false;
	}
	return true;
    }

    private ParseElement checkKeyWord(String line, ParseElement element, ParseElement elementTolerated, int lineNb)
	    throws MedatlasReaderException {
	// Tries the required element and then the tolerated one. The message names only the required
	// keyword, and null is returned when neither is present.
	ParseElement matchingEle = containsKeyword(element, elementTolerated, line);
	if (matchingEle == null) {
	    String msg = "Station header, line " + lineNb + " is invalid : line shall contain keyword "
		    + element.getKeyWord();
	    manageError(msg);
	    return null;
	}
	return matchingEle;
    }

    /**
     * Check that a field is not empty
     * @param value
     * @param label
     * @param lineNb
     * @throws MedatlasReaderException
     */
    private void checkValueNotEmpty(String value, String label, int lineNb) throws MedatlasReaderException {

	// The value is trimmed first, so a field of spaces counts as empty.
	if (value.trim().isEmpty()) {
	    String msg = "Station header, line " + lineNb + " is invalid :" + label + " is empty";
	    manageError(msg);
	}
    }

    public SDNMappingParameter checkLineSDNParameter(String line, int absoluteStationLine)
	    throws MedatlasReaderException {

	SDNMappingParameter readParam = null;
	try {
	    // Parsing the line is delegated to the shared SDN mapping parser.
	    readParam = parser.parseLine(line);
	} catch (SismerToolsException e) {
	    // The logged message carries the line number, while manageError receives the parser's own
	    // message; null is returned if manageError returns.
	    String msg = "Station header, line " + absoluteStationLine + " is invalid : bad SDN parameter declaration";
	    logger.error(msg);
	    manageError(e.getMessage());
	}
	return readParam;
    }
}
