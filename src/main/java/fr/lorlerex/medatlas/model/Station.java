/*
 * Holds the header values of one station, its parameters and where its data lines lie in the file.
 * Parameters are indexed four ways, by column, by code and by object, and the two addParameter
 * methods keep those maps in step. A parameter added without a column enters only the code-keyed
 * and object-keyed maps, so iterating parametersMap sees only parameters that have a data column.
 * The rest of the class is plain state: position and depth fields are null until set, each QC flag
 * starts at '9', and the counters are driven by their own setter, increment and reset calls.
 */
package fr.lorlerex.medatlas.model;

import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One station of a Medatlas file: its header, its parameters by data column and where its data
 * lines are.
 */
public class Station {

	/** parameters by 0-based data column */
	private TreeMap<Integer, MedatlasParameter> parametersMap = new TreeMap<Integer, MedatlasParameter>();

	/** column of each parameter code; null for an added parameter */
	private LinkedHashMap<String, Integer> parametersIndexesByP09 = new LinkedHashMap<String, Integer>();

	/**
	 * Keyed by the parameter object, so lookups rely on MedatlasParameter's equals and hashCode;
	 * an added parameter maps to null.
	 */
	private LinkedHashMap<MedatlasParameter, Integer> parametersIndexesByParameter = new LinkedHashMap<MedatlasParameter, Integer>();

	/**
	 * The one parameter held per code; a later addParameter with the same code replaces it here.
	 */
	private LinkedHashMap<String, MedatlasParameter> parametersByP09 = new LinkedHashMap<String, MedatlasParameter>();

	/**
	 * Counts data lines through incrementRealDataLinesNb and resetRealDataLinesNb only; it is kept
	 * apart from nbRecords, which holds the header's count.
	 */
	private int nbRecordsReal = 0;

	/**
	 * References in insertion order; addSdnXLinkReference appends without checking for duplicates.
	 */
	private List<SdnXLinkReference> xLinkReferences = new ArrayList<SdnXLinkReference>();

	/** 1-based line of the first station header line */
	private int startPosition = 0;

	/** 1-based line of the first data line */
	private int startDataposition = 0;

	/** RECORD LINES, the closing line of default values included */
	private int nbRecords = 0;

	/**
	 * Only setNbParams changes this; addParameter does not update it, so it need not match the
	 * size of the parameter maps.
	 */
	private int nbParams = 0;

	private String reference = "";

	private String number = "";

	/** C77 code */
	private String dataType = "";

	/** UTC milliseconds */
	private long dateTime = 0;

	/**
	 * The unknown flags are set on their own and do not change dateTime, which stays 0 until
	 * setDateTime is called.
	 */
	private boolean dateUnknown = false;

	private boolean timeUnknown = false;

	/**
	 * Boxed types so that null can mean the value was never set.
	 */
	private Double latitude = null;

	private Double longitude = null;

	private Integer bottomDepth = null;

	/**
	 * Each start-position QC flag begins at '9' and keeps it until its setter is called.
	 */
	private char dateTimeQC = '9';

	private char latitudeQC = '9';

	private char longitudeQC = '9';

	private char bottomDepthQC = '9';

	private String qc = "";

	/** one flag per parameter */
	private String paramsGlobalQc = "";

	private String dcHistory = "";

	private String dmHistory = "";

	/** starts with COMMENT; lines joined by the platform line separator */
	private String comment = "COMMENT";

	private String surfaceSamples = "";

	/**
	 * The e-prefixed fields mirror the start fields above, with the same starting values.
	 */
	private boolean eDateUnknown = false;

	private boolean eTimeUnknown = false;

	/** UTC milliseconds */
	private long eDateTime = 0;

	private Double eLatitude = null;

	private Double eLongitude = null;

	private Integer eDepth = null;

	private char eDateTimeQC = '9';

	private char eLatitudeQC = '9';

	private char eLongitudeQC = '9';

	private char eDepthQC = '9';

	private Value sensorDepth = null;

	/** a Double, NaN when unknown */
	private Value distanceToBottom = null;

	private String duration = "";

	private char durationQC = '9';

	private String samplingRate = "";

	private Double magneticDeclination = null;

	/**
	 * These two start null, unlike the other String fields, which start empty.
	 */
	private String edmoCode = null;

	private String localcdiId = null;

	/**
	 * Puts a parameter at its data column.
	 */
	public void addParameter(int index, MedatlasParameter param) {
		parametersMap.put(index, param);
		// If the same code is put at two columns, the code-keyed maps keep only the later column.
		parametersIndexesByP09.put(param.getCode(), index);
		parametersIndexesByParameter.put(param, index);
		parametersByP09.put(param.getCode(), param);
	}

	/**
	 * Adds a parameter with no data column; it replaces a parameter added before with the same
	 * code.
	 */
	public void addParameter(MedatlasParameter param) {
		// Dropping the previous object's entry keeps a stale key out of
		// parametersIndexesByParameter; parametersMap is left untouched.
		MedatlasParameter old = parametersByP09.get(param.getCode());
		if (old != null) {
			parametersIndexesByParameter.remove(old);
		}
		// For example, after TEMP at column 3, adding an AddedParameter TEMP makes
		// getParameterIndex("TEMP") return null, while getParametersMap().get(3) still returns the
		// first TEMP. Replacing an existing key keeps its place in the LinkedHashMap's order.
		parametersIndexesByP09.put(param.getCode(), null);
		parametersIndexesByParameter.put(param, null);
		parametersByP09.put(param.getCode(), param);
	}

	/**
	 * Each map getter returns the field itself, so changes made by a caller change this station.
	 */
	public Map<Integer, MedatlasParameter> getParametersMap() {
		return parametersMap;
	}

	public Map<String, Integer> getParametersIndexesByP09() {
		return parametersIndexesByP09;
	}

	public Map<MedatlasParameter, Integer> getParametersIndexesByParameter() {
		return parametersIndexesByParameter;
	}

	/**
	 * @return the data column of the parameter, null for an unknown or added one
	 */
	public Integer getParameterIndex(String code) {
		// Gives null both for a code never added and for an added one; use containsKey on
		// getParametersIndexesByP09 to tell them apart.
		return parametersIndexesByP09.get(code);
	}

	/**
	 * @return the parameter of that code, null if unknown
	 */
	public MedatlasParameter getParamFromP09(String code) {
		return parametersByP09.get(code);
	}

	/**
	 * @return the vertical reference of a profile: the first column that is PRES, DEPH or DPSF,
	 *         null if none
	 */
	public MedatlasParameter getZReference() {
		// The TreeMap iterates in ascending column order, so the lowest matching column wins. For
		// example, DEPH at column 0 and PRES at column 2 give DEPH.
		for (MedatlasParameter param : parametersMap.values()) {
			// Parameters added without a column are not in parametersMap, so they can never be the
			// vertical reference.
			if (param.getCode().equals("PRES") || param.getCode().equals("DEPH") || param.getCode().equals("DPSF")) {
				return param;
			}
		}
		return null;
	}

	public int getNbRecordsReal() {
		return nbRecordsReal;
	}

	public void incrementRealDataLinesNb() {
		nbRecordsReal++;
	}

	/**
	 * Sets the count back to 0 so that a station's data lines can be counted again.
	 */
	public void resetRealDataLinesNb() {
		nbRecordsReal = 0;
	}

	/**
	 * Returns the list itself, so adding to it has the same effect as addSdnXLinkReference.
	 */
	public List<SdnXLinkReference> getXLinkReferences() {
		return xLinkReferences;
	}

	public void addSdnXLinkReference(SdnXLinkReference ref) {
		xLinkReferences.add(ref);
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getStartDataposition() {
		return startDataposition;
	}

	public void setStartDataposition(int startDataposition) {
		this.startDataposition = startDataposition;
	}

	public int getNbRecords() {
		return nbRecords;
	}

	public void setNbRecords(int nbRecords) {
		this.nbRecords = nbRecords;
	}

	public int getNbParams() {
		return nbParams;
	}

	public void setNbParams(int nbParams) {
		this.nbParams = nbParams;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	public boolean isDateUnknown() {
		return dateUnknown;
	}

	public void setDateUnknown(boolean dateUnknown) {
		this.dateUnknown = dateUnknown;
	}

	public boolean isTimeUnknown() {
		return timeUnknown;
	}

	public void setTimeUnknown(boolean timeUnknown) {
		this.timeUnknown = timeUnknown;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getBottomDepth() {
		return bottomDepth;
	}

	public void setBottomDepth(Integer bottomDepth) {
		this.bottomDepth = bottomDepth;
	}

	public char getDateTimeQC() {
		return dateTimeQC;
	}

	public void setDateTimeQC(char dateTimeQC) {
		this.dateTimeQC = dateTimeQC;
	}

	public char getLatitudeQC() {
		return latitudeQC;
	}

	public void setLatitudeQC(char latitudeQC) {
		this.latitudeQC = latitudeQC;
	}

	public char getLongitudeQC() {
		return longitudeQC;
	}

	public void setLongitudeQC(char longitudeQC) {
		this.longitudeQC = longitudeQC;
	}

	public char getBottomDepthQC() {
		return bottomDepthQC;
	}

	public void setBottomDepthQC(char bottomDepthQC) {
		this.bottomDepthQC = bottomDepthQC;
	}

	public String getQc() {
		return qc;
	}

	public void setQc(String qc) {
		this.qc = qc;
	}

	public String getParamsGlobalQc() {
		return paramsGlobalQc;
	}

	public void setParamsGlobalQc(String paramsGlobalQc) {
		this.paramsGlobalQc = paramsGlobalQc;
	}

	public String getDcHistory() {
		return dcHistory;
	}

	public void setDcHistory(String dcHistory) {
		this.dcHistory = dcHistory;
	}

	public String getDmHistory() {
		return dmHistory;
	}

	public void setDmHistory(String dmHistory) {
		this.dmHistory = dmHistory;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Stores the text exactly as given; the COMMENT prefix of the starting value remains only if
	 * the caller includes it.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getSurfaceSamples() {
		return surfaceSamples;
	}

	public void setSurfaceSamples(String surfaceSamples) {
		this.surfaceSamples = surfaceSamples;
	}

	public boolean iseDateUnknown() {
		return eDateUnknown;
	}

	public void seteDateUnknown(boolean eDateUnknown) {
		this.eDateUnknown = eDateUnknown;
	}

	public boolean iseTimeUnknown() {
		return eTimeUnknown;
	}

	public void seteTimeUnknown(boolean eTimeUnknown) {
		this.eTimeUnknown = eTimeUnknown;
	}

	public long getEDateTime() {
		return eDateTime;
	}

	public void setEDateTime(long eDateTime) {
		this.eDateTime = eDateTime;
	}

	public Double getELatitude() {
		return eLatitude;
	}

	public void setELatitude(Double eLatitude) {
		this.eLatitude = eLatitude;
	}

	public Double getELongitude() {
		return eLongitude;
	}

	public void setELongitude(Double eLongitude) {
		this.eLongitude = eLongitude;
	}

	public Integer getEDepth() {
		return eDepth;
	}

	public void setEDepth(Integer eDepth) {
		this.eDepth = eDepth;
	}

	public char getEDateTimeQC() {
		return eDateTimeQC;
	}

	public void setEDateTimeQC(char eDateTimeQC) {
		this.eDateTimeQC = eDateTimeQC;
	}

	public char getELatitudeQC() {
		return eLatitudeQC;
	}

	public void setELatitudeQC(char eLatitudeQC) {
		this.eLatitudeQC = eLatitudeQC;
	}

	public char getELongitudeQC() {
		return eLongitudeQC;
	}

	public void setELongitudeQC(char eLongitudeQC) {
		this.eLongitudeQC = eLongitudeQC;
	}

	public char getEDepthQC() {
		return eDepthQC;
	}

	public void setEDepthQC(char eDepthQC) {
		this.eDepthQC = eDepthQC;
	}

	public Value getSensorDepth() {
		return sensorDepth;
	}

	/**
	 * Null until set, like distanceToBottom.
	 */
	public void setSensorDepth(Value sensorDepth) {
		this.sensorDepth = sensorDepth;
	}

	public Value getDistanceToBottom() {
		return distanceToBottom;
	}

	public void setDistanceToBottom(Value distanceToBottom) {
		this.distanceToBottom = distanceToBottom;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public char getDurationQC() {
		return durationQC;
	}

	public void setDurationQC(char durationQC) {
		this.durationQC = durationQC;
	}

	public String getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(String samplingRate) {
		this.samplingRate = samplingRate;
	}

	public Double getMagneticDeclination() {
		return magneticDeclination;
	}

	public void setMagneticDeclination(Double magneticDeclination) {
		this.magneticDeclination = magneticDeclination;
	}

	public String getEdmoCode() {
		return edmoCode;
	}

	public void setEdmoCode(String edmoCode) {
		this.edmoCode = edmoCode;
	}

	public String getLocalcdiId() {
		return localcdiId;
	}

	public void setLocalcdiId(String localcdiId) {
		this.localcdiId = localcdiId;
	}

}
