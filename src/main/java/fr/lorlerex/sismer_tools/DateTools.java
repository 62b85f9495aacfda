package fr.lorlerex.sismer_tools;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Date and time helpers.
 *
 * Julian dates are chronological Julian days: fractional days since -4712-01-01T00:00:00Z, which
 * starts at midnight (1970-01-01T00:00:00Z is day 2440588). "ISO patterns" are the SeaDataNet ODV
 * patterns, with the tokens YYYY MM DD hh mm ss sss, e.g. "YYYY-MM-DDThh:mm:ss.sss".
 */
public class DateTools {

	/** Chronological Julian day of 1970-01-01T00:00:00Z */
	private static final double JULIAN_EPOCH_DAY = 2440588.0;

	private static final double MILLIS_PER_DAY = 86400000.0;

	/**
	 * The valid ISO date-time patterns.
	 */
	public enum EnumDateTimeIsoPattern {
		YEAR("YYYY"),
		YEAR_MONTH("YYYY-MM"),
		YEAR_MONTH_DAY("YYYY-MM-DD"),
		YEAR_MONTH_DAY_HOUR("YYYY-MM-DDThh"),
		YEAR_MONTH_DAY_HOUR_MIN("YYYY-MM-DDThh:mm"),
		YEAR_MONTH_DAY_HOUR_MIN_SEC("YYYY-MM-DDThh:mm:ss"),
		YEAR_MONTH_DAY_HOUR_MIN_SEC_FRACTION3("YYYY-MM-DDThh:mm:ss.sss");

		private final String pattern;

		private EnumDateTimeIsoPattern(String pattern) {
			this.pattern = pattern;
		}

		public String getPattern() {
			return pattern;
		}
	}

	/**
	 * Patterns that are not valid but are tolerated: they are written with java date letters, and
	 * are replaced by the valid pattern of the same layout.
	 */
	public enum EnumToleratedDateTimeIsoPattern {
		JAVA_YEAR_MONTH_DAY("yyyy-MM-dd", EnumDateTimeIsoPattern.YEAR_MONTH_DAY),
		JAVA_YEAR_MONTH_DAY_HOUR_MIN("yyyy-MM-ddTHH:mm", EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN),
		JAVA_YEAR_MONTH_DAY_HOUR_MIN_SEC("yyyy-MM-ddTHH:mm:ss", EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_SEC),
		JAVA_YEAR_MONTH_DAY_HOUR_MIN_SEC_FRACTION3("yyyy-MM-ddTHH:mm:ss.SSS", EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_SEC_FRACTION3);

		private final String pattern;
		private final EnumDateTimeIsoPattern fixedPattern;

		private EnumToleratedDateTimeIsoPattern(String pattern, EnumDateTimeIsoPattern fixedPattern) {
			this.pattern = pattern;
			this.fixedPattern = fixedPattern;
		}

		public String getPattern() {
			return pattern;
		}

		public String getFixedPattern() {
			return fixedPattern.getPattern();
		}
	}

	private DateTools() {
	}

	/**
	 * @return the date formatted in the zone of the JVM
	 */
	public static String getLocaleDateAsString(String javaPattern, Date date) {
		return new SimpleDateFormat(javaPattern).format(date);
	}

	public static long julianChronologicalToLongUTC(double julian) {
		return Math.round((julian - JULIAN_EPOCH_DAY) * MILLIS_PER_DAY);
	}

	public static double longUTCToJulianChronological(long millis) {
		return millis / MILLIS_PER_DAY + JULIAN_EPOCH_DAY;
	}

	public static double UTCStringToJulianChronological(String value, String javaPattern) {
		return longUTCToJulianChronological(getUTCDateStringAsLong(value, javaPattern));
	}

	/**
	 * @return the instant formatted in UTC
	 */
	public static String getUTCLongAsString(long millis, String javaPattern) {
		return DateTimeFormatter.ofPattern(javaPattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
	}

	/**
	 * Parses a date read in UTC. Fields the pattern lacks take their lowest value.
	 *
	 * @throws DateTimeParseException when the text does not match the pattern exactly, e.g. when
	 *             it is less precise than the pattern
	 */
	public static long getUTCDateStringAsLong(String value, String javaPattern) {
		return LocalDateTime.parse(value, strictFormatter(javaPattern)).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/**
	 * @return true for an ISO 8601 date, or date-time in UTC, e.g. "2020-01-31" or
	 *         "2020-01-31T10:00:00Z"
	 */
	public static boolean isIsoUtcDate(String value) {
		try {
			LocalDate.parse(value);
			return true;
		} catch (DateTimeParseException e) {
			// not a date alone
		}
		try {
			return getIsoUtcDateTime(value).getOffset().equals(ZoneOffset.UTC);
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/**
	 * @return true for an ISO 8601 duration, e.g. "PT1H" or "P1Y2M10DT2H30M"
	 */
	public static boolean isIsoDuration(String value) {
		return value.matches("P(?=[\\dT])(\\d+Y)?(\\d+M)?(\\d+W)?(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");
	}

	/**
	 * @return true when the value is a valid date of the ISO pattern, e.g. ("202002", "YYYYMM")
	 */
	public static boolean isStringValidDate(String value, String isoPattern) {
		try {
			getUTCDateStringAsLong(value, isoToJavaTime(isoPattern));
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	public static OffsetDateTime getIsoUtcDateTime(String value) {
		return OffsetDateTime.parse(value);
	}

	/**
	 * @return the date formatted with an ISO pattern, in the zone of the date
	 */
	public static String formatDateWithISOPattern(DateTime date, String isoPattern) throws SismerToolsException {
		try {
			return DateTimeFormat.forPattern(isoToJavaTime(isoPattern)).print(date);
		} catch (IllegalArgumentException e) {
			throw new SismerToolsException("Invalid date pattern: " + isoPattern, e);
		}
	}

	/**
	 * @return the valid ISO pattern, also when its date letters are written in lower case (e.g.
	 *         "yyyy-mm-ddThh:mm:ss.sss"), or null when the pattern is not valid
	 */
	public static String getValidIsoPattern(String isoPattern) {
		for (EnumDateTimeIsoPattern valid : EnumDateTimeIsoPattern.values()) {
			if (valid.getPattern().equals(isoPattern) || valid.getPattern().toLowerCase().replace('t', 'T').equals(isoPattern)) {
				return valid.getPattern();
			}
		}
		return null;
	}

	/**
	 * @return the tolerated pattern, or null when the pattern is not tolerated
	 */
	public static EnumToleratedDateTimeIsoPattern getToleratedIsoPattern(String isoPattern) {
		for (EnumToleratedDateTimeIsoPattern tolerated : EnumToleratedDateTimeIsoPattern.values()) {
			if (tolerated.getPattern().equals(isoPattern)) {
				return tolerated;
			}
		}
		return null;
	}

	/**
	 * @return the java pattern of an ISO pattern, e.g. "yyyy-MM-dd'T'HH:mm:ss.SSS" for
	 *         "YYYY-MM-DDThh:mm:ss.sss"
	 */
	public static String isoToJavaTime(String isoPattern) {
		return isoPattern.replace("YYYY", "yyyy").replace("DD", "dd").replace("hh", "HH").replace("sss", "SSS")
				.replace("T", "'T'");
	}

	private static DateTimeFormatter strictFormatter(String javaPattern) {
		return new DateTimeFormatterBuilder().appendPattern(javaPattern.replace('y', 'u'))
				.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1).parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
				.parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter().withResolverStyle(ResolverStyle.STRICT);
	}
}
