package fr.lorlerex.sismer_tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public class StringTools {

	private static final Pattern INT_PATTERN = Pattern.compile("\\d+");
	private static final Pattern NUM_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

	private StringTools() {
	}

	/**
	 * @return the first integer written in the text, e.g. "EDMO 486" gives 486, or null when there
	 *         is none
	 */
	public static Integer keepFirstInt(String text) {
		Matcher m = INT_PATTERN.matcher(text);
		return m.find() ? Integer.valueOf(m.group()) : null;
	}

	/**
	 * @return the first number written in the text, e.g. ": 75 " gives "75", or null when there is
	 *         none
	 */
	public static String extractNumStringFromString(String text) {
		Matcher m = NUM_PATTERN.matcher(text);
		return m.find() ? m.group() : null;
	}
}
