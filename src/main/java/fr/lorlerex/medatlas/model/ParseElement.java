package fr.lorlerex.medatlas.model;

/**
 * One fixed-position field of a Medatlas header line, built from a ParseElements bundle entry
 * whose value is "keyword;start;end": the keyword that labels the field ("" for none) and the
 * 0-based bounds of the value, end excluded; an empty end means "to the end of the line".
 */
public class ParseElement {

	private String key;

	private String keyWord;

	private int start;

	/** -1: up to the end of the line */
	private int end;

	/**
	 * @param key the bundle key
	 * @param bundleValue "keyword;start;end"
	 */
	public ParseElement(String key, String bundleValue) {
		this.key = key;
		String[] parts = bundleValue.split(";", -1);
		keyWord = parts[0];
		start = Integer.parseInt(parts[1].trim());
		end = parts[2].trim().isEmpty() ? -1 : Integer.parseInt(parts[2].trim());
	}

	/**
	 * @return the trimmed value of the field in the line, the part that the line holds when it is
	 *         too short for the field ("" if it ends before the field)
	 */
	public String readValue(String line) {
		int to = end < 0 ? line.length() : Math.min(end, line.length());
		return start < to ? line.substring(start, to).trim() : "";
	}

	public int getStart() {
		return start;
	}

	/**
	 * @return the end of the field, or -1 when the field runs to the end of the line
	 */
	public int getEnd() {
		return end;
	}

	public String getKeyWord() {
		return keyWord;
	}

	@Override
	public String toString() {
		return key;
	}
}
