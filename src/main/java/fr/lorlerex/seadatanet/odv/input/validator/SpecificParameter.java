/*
 * Holds one row of a validator's parameter table: a vocabulary code, a local label, a value type,
 * a unit code, a unit label and a column position. All of these are set through the constructor
 * and can be changed afterwards through setters.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.model.Parameter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpecificParameter {	
	
	private final static Logger logger = LogManager.getLogger(SpecificParameter.class);		

	private String codeLocal;
	private String codeP01;
	private String codeP06;
	private Parameter.ParameterType parameterType;
	private String unitLocalLabel;
	/**
	 * Not unique within a table: alternative codes share one position, as the four sampling-effort
	 * entries at 4 in the sediment table do.
	 */
	private int position;
	
	
	/**
	 * The arguments come in a different order from the fields: new SpecificParameter("SAMPID01",
	 * "SampleID", TEXT, "XXXX", null, 3) stores codeP01 SAMPID01 and codeLocal SampleID. No
	 * argument is checked, and a null unit label is accepted, as the text entries use.
	 */
	public SpecificParameter (String codeP01, String codeLocal, Parameter.ParameterType parameterType, String codeP06, String unitLocalLabel, int position) {
		setCodeP01(codeP01);
		setCodeLocal(codeLocal);
		setParameterType(parameterType);
		setCodeP06(codeP06);
		setUnitLocalLabel(unitLocalLabel);
		setPosition(position);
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
	public String getCodeP06() {
		return codeP06;
	}
	public void setCodeP06(String codeP06) {
		this.codeP06 = codeP06;
	}
	public Parameter.ParameterType getParameterType() {
		return parameterType;
	}
	public void setParameterType(Parameter.ParameterType parameterType) {
		this.parameterType = parameterType;
	}
	public String getUnitLocalLabel() {
		return unitLocalLabel;
	}
	public void setUnitLocalLabel(String unitLocalLabel) {
		this.unitLocalLabel = unitLocalLabel;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	
}
