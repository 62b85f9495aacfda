package fr.lorlerex.sismer_tools;

import java.util.Locale;

/**
 * Vertical coordinate computations.
 */
public class ZTools {

	private ZTools() {
	}

	/**
	 * Depth in metres from the sea pressure in decibars and the latitude, by the UNESCO 1983
	 * formula (Fofonoff and Millard).
	 *
	 * @param pressure pressure in decibars, empty when unknown
	 * @param latitude latitude in decimal degrees
	 * @return the depth with two decimals, or an empty string when the pressure is empty
	 */
	public static String computeDepth(String pressure, Double latitude) {
		if (pressure.trim().isEmpty()) {
			return "";
		}
		double p = Double.parseDouble(pressure.trim());
		double x = Math.pow(Math.sin(Math.toRadians(latitude)), 2);
		double gravity = 9.780318 * (1.0 + (5.2788e-3 + 2.36e-5 * x) * x) + 1.092e-6 * p;
		double depth = ((((-1.82e-15 * p + 2.279e-10) * p - 2.2512e-5) * p + 9.72659) * p) / gravity;
		return String.format(Locale.US, "%.2f", depth);
	}
}
