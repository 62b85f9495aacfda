/*
 * Pairs one data value, held as a plain Object, with its quality flag byte; the setter boxes a
 * primitive byte, and the default constructor leaves both fields null.
 */
package fr.lorlerex.seadatanet.odv.input.model;

public class Value {

	private Object value;
	private Byte qualityValue;

	public Value() {

	}

	public Value(Object value, Byte qualityValue) {
		super();
		this.value = value;
		this.qualityValue = qualityValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Byte getQualityValue() {
		return qualityValue;
	}

	public void setQualityValue(byte qualityValue) {
		this.qualityValue = qualityValue;
	}

}
