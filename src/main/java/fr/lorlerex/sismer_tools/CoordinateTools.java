package fr.lorlerex.sismer_tools;

import java.util.Locale;

/**
 * Medatlas coordinates: a hemisphere letter, whole degrees (2 digits for a latitude, 3 for a
 * longitude), a space and decimal minutes, e.g. "N43 12.35" or "E005 21.56".
 */
public class CoordinateTools {

	public enum TYPECOORD {
		LAT, LON
	}

	private CoordinateTools() {
	}

	/**
	 * @return the Medatlas text of a coordinate given in decimal degrees
	 * @throws SismerToolsException when the value is out of range
	 */
	public static String degDecToDegMinSec(TYPECOORD type, double value) throws SismerToolsException {
		double limit = type == TYPECOORD.LAT ? 90 : 180;
		if (Double.isNaN(value) || Math.abs(value) > limit) {
			throw new SismerToolsException("Invalid " + type + " value: " + value);
		}
		char hemisphere;
		if (type == TYPECOORD.LAT) {
			hemisphere = value < 0 ? 'S' : 'N';
		} else {
			hemisphere = value < 0 ? 'W' : 'E';
		}
		// minutes in hundredths, so that rounding to 60.00 carries into the degrees
		long hundredths = Math.round(Math.abs(value) * 6000);
		long degrees = hundredths / 6000;
		double minutes = (hundredths % 6000) / 100.0;
		String degreeFormat = type == TYPECOORD.LAT ? "%02d" : "%03d";
		return hemisphere + String.format(Locale.US, degreeFormat + " %05.2f", degrees, minutes);
	}

	/**
	 * @return the decimal degrees of a Medatlas coordinate text
	 */
	public static Double degMinDecToDegDec(String value) throws SismerToolsException {
		String text = value.trim();
		char hemisphere = Character.toUpperCase(text.charAt(0));
		String[] parts = text.substring(1).trim().split("\\s+");
		if (parts.length != 2 || "NSEW".indexOf(hemisphere) < 0) {
			throw new SismerToolsException("Invalid coordinate: " + value);
		}
		double minutes = Double.parseDouble(parts[1]);
		if (minutes < 0 || minutes >= 60) {
			throw new SismerToolsException("Invalid minutes in coordinate: " + value);
		}
		double degrees = Integer.parseInt(parts[0]) + minutes / 60;
		if (degrees > (hemisphere == 'N' || hemisphere == 'S' ? 90 : 180)) {
			throw new SismerToolsException("Invalid coordinate: " + value);
		}
		return hemisphere == 'S' || hemisphere == 'W' ? -degrees : degrees;
	}
}
