/*
 * Holds one parameter's descriptive values as mutable strings that subclasses fill in through
 * setters: local code, P01 code and name, default, full name, units, and instrument and fall-rate
 * codes. The constructor calls initValues, so the main string fields start empty rather than null.
 * Three methods build SDN-prefixed URNs from these fields and from list names read from Intern.
 */
package fr.lorlerex.medatlas.parameters;

import fr.lorlerex.medatlas.resources.Intern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * MedatlasParameter class. This class is a generic class which may be subclassed by particular MedatlasParameter (Messages,
 * etc ...) Its caracteristics are : Code SDP, Name, Default values, Unit, etc. This class may be subclassed
 */

public class MedatlasParameter {

	private static final Logger logger = LogManager.getLogger(MedatlasParameter.class);

	protected String _code;

	protected String _codeP01;

	protected String _nameP01;

	protected String _default;

	protected String _fullName;

	protected String _medatlasUnit;

	protected String _unit;

	protected String _unitCode;

	/**
	 * Initialised at declaration rather than in initValues, so initValues clears neither this nor
	 * the fall-rate code.
	 */
	private String instrument_L22_code="";

	private String fall_rate_L33_code="";

	public String getInstrument_L22_code() {
		return instrument_L22_code;
	}

	public void setInstrument_L22_code(String instrument_L22_code) {
		this.instrument_L22_code = instrument_L22_code;
	}

	public String getFall_rate_L33_code() {
		return fall_rate_L33_code;
	}

	public void setFall_rate_L33_code(String fall_rate_L33_code) {
		this.fall_rate_L33_code = fall_rate_L33_code;
	}

	/**
	 * Default constructor of the class MedatlasParameter.
	 */
	public MedatlasParameter() {
		initValues();
	}

	/**
	 * Initialize all parameters to default.
	 */
	public void initValues() {
		// _medatlasUnit is not set here and stays null until setmedatlasUnit is called.
		_code = "";
		_default = "";
		_fullName = "";
		_unit = "";
		_unitCode = "";

		_codeP01 = "";
		_nameP01 = "";
	}

	public String getCode() {
		return _code;
	}

	public void setCode(String code) {
		_code = code;
	}

	public String getCodeP01() {
		return _codeP01;
	}

	public void setNameP01(String nameP01) {
		_nameP01 = nameP01;
	}

	public String getNameP01() {
		return _nameP01;
	}

	/**
	 * The declared VocabularyException is never thrown here, but callers must still handle it, as
	 * SensorDepthParam does.
	 */
	public void setCodeP01(String codeP01) throws VocabularyException {
		_codeP01 = codeP01;
	}

	public String getDefault() {
		return _default;
	}

	public void setDefault(String defaultValue) {
		_default = defaultValue;
	}

	public String getFullName() {
		return _fullName;
	}

	public void setFullName(String fullName) {
		_fullName = fullName;
	}

	public String getUnit() {
		return _unit;
	}

	public void setUnit(String unit) {
		_unit = unit;
	}

	public String getUnitCode() {
		return _unitCode;
	}

	/**
	 * Set the unit code (P06)
	 */
	public void setUnitCode(String unitCode) throws VocabularyException {
		_unitCode = unitCode;
	}


	//FIXME : Rename to  getUnitCodeUrn
	public String getUnitURN() {

		// Produces "SDN:" + P06 list name + "::" + unit code, with an empty segment between the
		// two colons; for unit code ULAA the result ends in "::ULAA".
		StringBuffer urnSyntaxe = new StringBuffer();
		urnSyntaxe.append("SDN");
		urnSyntaxe.append(":");
		urnSyntaxe.append(Intern.vocabList_P06);
		urnSyntaxe.append(":");
		urnSyntaxe.append(":");
		urnSyntaxe.append(this.getUnitCode());
		return urnSyntaxe.toString();
	}


	public String getSubjectURN() {

		StringBuffer urnSyntaxe = new StringBuffer();
		urnSyntaxe.append("SDN");
		urnSyntaxe.append(":");
		// Unlike the other two URNs, this one has a single colon before the code, giving "SDN:" +
		// subject list + ":" + code, for example ending in ":DEPTH".
		urnSyntaxe.append(Intern.file_mapping_subject);
		urnSyntaxe.append(":");
		urnSyntaxe.append(this.getCode());
		return urnSyntaxe.toString();
	}

	public String getObjectURN() {

		StringBuffer urnSyntaxe = new StringBuffer();
		urnSyntaxe.append("SDN");
		urnSyntaxe.append(":");
		// Uses the same double-colon layout as getUnitURN and ends in the P01 code, for example
		// "::ADEPZZ01".
		urnSyntaxe.append(Intern.vocabList_P01);
		urnSyntaxe.append(":");
		urnSyntaxe.append(":");
		urnSyntaxe.append(this.getCodeP01());
		return urnSyntaxe.toString();
	}

	/**
	 * @return the _medatlasUnit
	 */
	public String getMedatlasUnit() {
		return _medatlasUnit;
	}

	/**
	 * @param unit
	 *            the _medatlasUnit to set
	 */
	public void setmedatlasUnit(String unit) {
		_medatlasUnit = unit;
	}

	@Override
	public String toString() {
		// Gives the P01 code then the local code, for example "ADEPZZ01 DEPTH" for a
		// SensorDepthParam; with default values it is a single space.
		return this._codeP01 + " " + this._code;
	}

}
