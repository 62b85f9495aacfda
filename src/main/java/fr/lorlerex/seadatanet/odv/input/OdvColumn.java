package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.utils.Utils.ValueType;

/**
 * One of the metadata columns every ODV data line starts with.
 */
public class OdvColumn {

	private final String name;
	private final ValueType type;
	/** 0 means no limit */
	private final int maxSize;
	/** A parsed value equal to it is stored as missing; null for none */
	private final Object defaultValue;
	/** Header text read from the file; for the date column, the ISO date pattern */
	private String pattern;

	public OdvColumn(String name, ValueType type, int maxSize, Object defaultValue) {
		this.name = name;
		this.type = type;
		this.maxSize = maxSize;
		this.defaultValue = defaultValue;
		this.pattern = name;
	}

	public String getName() {
		return name;
	}

	public ValueType getType() {
		return type;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
