package fr.lorlerex.seadatanet.cfpoint.util;

/**
 * A unit as a variable carries it: its P06 term (code as a URN, e.g. "SDN:P06::UVAA", and label,
 * e.g. "Metres per second") and its units text (e.g. "meter/second").
 */
public class UnitBean {

	private String code;
	private String label;
	private String unit;

	public UnitBean(String code, String label, String unit) {
		this.code = code;
		this.label = label;
		this.unit = unit;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public String getUnit() {
		return unit;
	}

}
