package fr.lorlerex.sismer_tools;

/**
 * A dotted version number such as "1.2", compared number by number ("1.10" is after "1.9").
 */
public class Version implements Comparable<Version> {

	private final String version;

	public Version(String version) {
		this.version = version.trim();
	}

	/**
	 * @return the original text
	 */
	public String get() {
		return version;
	}

	@Override
	public int compareTo(Version that) {
		String[] thisParts = this.version.split("\\.");
		String[] thatParts = that.version.split("\\.");
		int length = Math.max(thisParts.length, thatParts.length);
		for (int i = 0; i < length; i++) {
			int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
			int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
			if (thisPart != thatPart) {
				return Integer.compare(thisPart, thatPart);
			}
		}
		return 0;
	}
}
