/*
 * Adapts MGD77Manager to the V81 record layout. Each init override first runs the parent's
 * version, then replaces or adds entries that map a key to a two-element Integer array.
 * checkMGD77TFormat applies the parent's formatting and then widens the year and scales the
 * time-zone correction.
 */
package fr.lorlerex.mgd;

import java.math.BigDecimal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MGD77V81Manager extends MGD77Manager {

	public MGD77V81Manager(String inputFilePath, int edmo_code)
			throws MGDException {
		super(inputFilePath, edmo_code);
	}

	private static final Logger LOGGER = LogManager
			.getLogger(MGD77V81Manager.class);

	public static String SIGN_FOR_TIME_ZONE_CORRECTION = "SIGN_FOR_TIME_ZONE_CORRECTION";
	/**
	 * MGD77TManager.initDataDesc uses these keys for its quality-code columns, and only this class
	 * maps them in its initDataDesc.
	 */
	public static String QUALITY_CODE_FOR_GRAVITY = "QUALITY_CODE_FOR_GRAVITY";
	public static String QUALITY_CODE_FOR_MAGNETICS = "QUALITY_CODE_FOR_MAGNETICS";
	public static String QUALITY_CODE_FOR_BATHYMETRY = "QUALITY_CODE_FOR_BATHYMETRY";

	@Override
	public int getRecordType() {
		// Returns 1, whereas MGD77V98Manager returns 4.
		return 1;
	}

	@Override
	protected void initHeader1Seq1Desc() {
		super.initHeader1Seq1Desc();
		// The creation-date pair {31,37} is six wide, where V98 uses {31,39}, eight wide; the
		// source institution starts where the date ends.
		this.header1Seq1Desc.put("number of type1 headers", new Integer[] { 22,
				23 });
		this.header1Seq1Desc.put("number of type2 headers", new Integer[] { 23,
				24 });
		this.header1Seq1Desc.put("number of data parameters", new Integer[] {
				24, 26 });
		this.header1Seq1Desc.put("MGD_FILE_CREATION_DATE", new Integer[] { 31,
				37 });
		this.header1Seq1Desc.put("MGD_SOURCE_INSTITUTION", new Integer[] { 37,
				78 });
	}

	@Override
	protected void initHeader1Seq4Desc() {
		super.initHeader1Seq4Desc();
		// Both survey dates are six wide here ({0,6}, {40,46}), against eight in V98.
		this.header1Seq4Desc.put("MGD_SURVEY_DEPARTURE_DATE", new Integer[] {
				0, 6 });
		this.header1Seq4Desc.put("MGD_PORT_OF_DEPARTURE", new Integer[] { 6,
				40 });
		this.header1Seq4Desc.put("MGD_SURVEY_ARRIVAL_DATE", new Integer[] {
				40, 46 });
		this.header1Seq4Desc.put("MGD_PORT_OF_ARRIVAL", new Integer[] { 46, 78 });
	}

	@Override
	protected void initHeader1Seq11Desc() {
		super.initHeader1Seq11Desc();
		// Unlike V98, no survey-bound keys are added for sequence 11.
		this.header1Seq11Desc.put("format description (continued)",
				new Integer[] { 0, 17 });
	}

	@Override
	protected void initDataDesc() {
		super.initDataDesc();
		// Time zone {9,14} is five wide and year {14,16} two wide, the widths checkMGD77TFormat
		// expects.
		this.dataDesc.put(DataStructure.TIME_ZONE_CORRECTION, new Integer[] { 9,	14 });
		this.dataDesc.put(DataStructure.YEAR, new Integer[] { 14, 16 });
		// The shot point ends at 116, leaving the three one-wide quality codes at 116 to 119.
		this.dataDesc.put(DataStructure.SEISMIC_SHOT_POINT_NUMBER, new Integer[] { 108, 116 });
		this.dataDesc.put(QUALITY_CODE_FOR_GRAVITY, new Integer[] { 116, 117 });
		this.dataDesc.put(QUALITY_CODE_FOR_MAGNETICS, new Integer[] { 117, 118 });
		this.dataDesc.put(QUALITY_CODE_FOR_BATHYMETRY, new Integer[] { 118, 119 });
	}

	@Override
	protected String checkMGD77TFormat(String value, String key) {
		value = super.checkMGD77TFormat(value, key);
		// The two-digit year is of the 1900s, and the 5-character time-zone correction holds
		// hundredths of hours ("-0500" is -5 hours).
		if (!value.isEmpty() && key.equals(DataStructure.YEAR)) {
			value = "19" + value;
		}
		if (!value.isEmpty() && key.equals(DataStructure.TIME_ZONE_CORRECTION)) {
			// The value must parse as a number. "+0530" becomes 530, then 5.30 after the shift,
			// then "5.3" once trailing zeros are stripped.
			value = new BigDecimal(value).movePointLeft(2).stripTrailingZeros().toPlainString();
		}
		return value;
	}

	@Override
	protected String checkODVFormat(String value, String key)
			throws MGDException {
		return super.checkODVFormat(value, key);
	}

}
