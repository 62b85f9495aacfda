package fr.lorlerex.medatlas.model;

/**
 * A value read from a Medatlas file (data-line values are Strings) with its one-character quality
 * flag.
 */
public class Value {

	private Object value;

	private char qualityValue;

	public Value() {
	}

	public Value(Object value) {
		this.value = value;
	}

	public Value(Object value, char qualityValue) {
		this.value = value;
		this.qualityValue = qualityValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public char getQualityValue() {
		return qualityValue;
	}

	@Override
	public String toString() {
		return value + " " + qualityValue;
	}
}
