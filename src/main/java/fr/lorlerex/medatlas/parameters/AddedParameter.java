package fr.lorlerex.medatlas.parameters;

import fr.lorlerex.medatlas.model.Value;

/**
 * A parameter with no data column: one value for the whole station, written on every record.
 */
public class AddedParameter extends MedatlasParameter {

	private Value value;

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}
}
