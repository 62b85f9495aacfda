/*
 * Describes one data column: its local code, P01 parameter code and label, P06 unit code and
 * label, value type, instrument and fall-rate codes, and the longest text value seen so far. It is
 * filled either from an SDNMappingParameter or through setters, and is then queried to classify
 * the column. The depth, height and pressure tests compare the codes against fixed strings and the
 * height-code enum. The AHGT, ASLV and MBAN tests ask the shared vocabulary manager whether the
 * P01 code maps to a given P02 code.
 */
package fr.lorlerex.seadatanet.odv.input.model;

import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

public class Parameter {

	private static final Logger logger = LogManager.getLogger(Parameter.class);

	public enum ParameterType {
		NUMERIC, TEXT
	}

	private String uniqueName;

	private String codeLocal;

	private String codeP01;
	private String labelP01;

	private String codeP06;
	private String labelP06;

	private ParameterType parameterType;

	/**
	 * Longest text length recorded for the column; -1 means no length has been recorded yet, and
	 * updateMaxString40Length only ever raises it.
	 */
	private int maxString40Length = -1;

	/**
	 * These start as empty strings rather than null, so a Parameter built with the no-argument
	 * constructor returns "" for these codes.
	 */
	private String instrument_L22_code = "";
	private String fall_rate_L33_code = "";

	// ---------------------------------------------------------------------------
	public String getInstrument_L22_code() {
		return instrument_L22_code;
	}

	// ---------------------------------------------------------------------------
	public void setInstrument_L22_code(String instrument_L22_code) {
		this.instrument_L22_code = instrument_L22_code;
	}

	// ---------------------------------------------------------------------------
	public String getFall_rate_L33_code() {
		return fall_rate_L33_code;
	}

	// ---------------------------------------------------------------------------
	public void setFall_rate_L33_code(String fall_rate_L33_code) {
		this.fall_rate_L33_code = fall_rate_L33_code;
	}

	public Parameter() {
	}

	/**
	 * Takes the P01 code from the mapping's object, the P06 code from its unit and the local code
	 * from its subject; the labels, unique name and type stay null until they are set.
	 */
	public Parameter(SDNMappingParameter sdnMappingParam) {
		this.codeP01 = sdnMappingParam.getObject();
		this.codeP06 = sdnMappingParam.getUnit();
		this.codeLocal = sdnMappingParam.getSubject();
		this.instrument_L22_code = sdnMappingParam.getInstrument();
		this.fall_rate_L33_code = sdnMappingParam.getFall_rate();
	}

	public ParameterType getParameterType() {
		return parameterType;
	}

	public void setParameterType(ParameterType parameterType) {
		this.parameterType = parameterType;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getCodeLocal() {
		return codeLocal;
	}

	public void setCodeLocal(String codeLocal) {
		this.codeLocal = codeLocal;
	}

	public String getCodeP01() {
		return codeP01;
	}

	public void setCodeP01(String codeP01) {
		this.codeP01 = codeP01;
	}

	public String getLabelP01() {
		return labelP01;
	}

	public void setLabelP01(String labelP01) {
		this.labelP01 = labelP01;
	}

	public String getCodeP06() {
		return codeP06;
	}

	public void setCodeP06(String codeP06) {
		this.codeP06 = codeP06;
	}

	public String getLabelP06() {
		return labelP06;
	}

	public void setLabelP06(String labelP06) {
		this.labelP06 = labelP06;
	}

	/**
	 * Builds a URN by prefixing the bare code with the matching semantic header constant; the
	 * subject and object URNs follow the same pattern.
	 */
	public String getUnitURN() {
		return SDNMappingParameter.SEMANTIC_HEADER_SDN_P06 + codeP06;
	}

	public String getSubjectURN() {
		return SDNMappingParameter.SEMANTIC_HEADER_SDN_LOCAL + codeLocal;
	}

	public String getObjectURN() {
		return SDNMappingParameter.SEMANTIC_HEADER_SDN_P01 + codeP01;

	}

	/**
	 * True when the P01 code equals the name of any P01_HEIGHT_CODES constant; a null code never
	 * matches, since equals(null) is false.
	 */
	private boolean isP01HeightCode() {
		for (SdnVocabularyManager.P01_HEIGHT_CODES code : SdnVocabularyManager.P01_HEIGHT_CODES.values()) {
			if (code.toString().equals(codeP01)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth and height share the same unit test (unit ULAA, or P01 COREDIST with unit ULCM) and
	 * differ only in whether the P01 code is a height code, so a column can satisfy at most one of
	 * the two. This calls equals on codeP06, so the unit code must be set first.
	 */
	public boolean isDepth() {
		if (!isP01HeightCode()) {
			if (codeP06.equals("ULAA")) {
				return true;
			}

			if (codeP01.equals("COREDIST") && codeP06.equals("ULCM")) {
				return true;
			}

		}
		return false;
	}

	// ---------------------------------------------------------------------------
	public boolean isHeight() {
		if (isP01HeightCode()) {
			if (codeP06.equals("ULAA")) {
				return true;
			}

			if (codeP01.equals("COREDIST") && codeP06.equals("ULCM")) {
				return true;
			}

		}
		return false;
	}

	// ---------------------------------------------------------------------------
	public boolean isPress() {
		return codeP06.equals("UPDB");
	}

	// ---------------------------------------------------------------------------
	public boolean isAHGT() throws VocabularyException {
		return ExternalResourcesManager.getInstance().getSdnVocabularyManager()
				.isP01mappedToP02(codeP01, "AHGT");
	}

	// ---------------------------------------------------------------------------
	public boolean isASLV() throws VocabularyException {
		return ExternalResourcesManager.getInstance().getSdnVocabularyManager()
				.isP01mappedToP02(codeP01, "ASLV");
	}

	// ---------------------------------------------------------------------------
	public boolean isMBAN() throws VocabularyException {
		return ExternalResourcesManager.getInstance().getSdnVocabularyManager()
				.isP01mappedToP02(codeP01, "MBAN");
	}

	// ---------------------------------------------------------------------------
	public boolean isDate() {
		// Only these two P01 codes mark a date column; the unit code is not consulted.
		if (codeP01.equals("CJDY1101") || codeP01.equals("DTUT8601")) {
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------
	public void updateMaxString40Length(int length) {
		if (length > maxString40Length) {
			maxString40Length = length;
		}
	}

	// ---------------------------------------------------------------------------
	public int getMaxString40Length() {
		return maxString40Length;
	}

	// ---------------------------------------------------------------------------
	public void reinitMaxString40Length() {
		maxString40Length = -1;

	}

	/**
	 * Local unit label, kept apart from the P06 label and set only through its setter.
	 */
	private String unitLocalLabel;

	// ---------------------------------------------------------------------------
	public void setUnitLocalLabel(String unit) {
		unitLocalLabel = unit;
	}

	// ---------------------------------------------------------------------------
	public String getUnitLocalLabel() {
		return unitLocalLabel;
	}

}
