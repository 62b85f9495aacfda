/*
 * Shared string constants for separators, line endings and the NetCDF extension, given without its
 * leading dot so callers join it with PT; interface fields are implicitly public, static and
 * final.
 */
package fr.lorlerex.seadatanet.odv.utils;

/**
 * Constants shared by the converter tools
 *
 */
public interface Global {
	
	public static final String EMPTY = "";
	public static final String SPACE = " ";
	public static final String COMMA = ",";
	public static final String PIPE = "|";
	public static final String PT = ".";
	public static final String UNDERSCORE = "_";
	public static final String RN = "\r\n";
	public static final String RC = "\n";
	public static final String TAB = "\t";
	public static final String OPEN_SQUARE_BRACKETS = "[";
	public static final String CLOSE_SQUARE_BRACKETS = "]";
	
	public static final String NETCDFEXT = "nc";
	
}
