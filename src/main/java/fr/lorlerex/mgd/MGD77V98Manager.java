/*
 * Adapts MGD77Manager to the V98 record layout. Each init override runs the parent's version, then
 * sets two-element Integer arrays for keys whose places differ from V81: four-digit years,
 * eight-wide survey dates and survey bounds. Both format checks only delegate.
 */
package fr.lorlerex.mgd;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MGD77V98Manager extends MGD77Manager {
	private static final Logger LOGGER = LogManager
			.getLogger(MGD77V98Manager.class);

	public MGD77V98Manager(String inputFilePath, int edmo_code)
			throws MGDException {
		super(inputFilePath, edmo_code);
	}

	@Override
	public int getRecordType() {
		// Returns 4, the same value MGD77TManager.getRecordType returns.
		return 4;
	}

	@Override
	protected void initHeader1Seq1Desc() {
		super.initHeader1Seq1Desc();
		this.header1Seq1Desc.put("MGD_FILE_CREATION_DATE", new Integer[] { 31,
				39 });
		this.header1Seq1Desc.put("MGD_SOURCE_INSTITUTION", new Integer[] { 39,
				78 });
	}

	@Override
	protected void initHeader1Seq4Desc() {
		super.initHeader1Seq4Desc();
		this.header1Seq4Desc.put("MGD_SURVEY_DEPARTURE_DATE", new Integer[] {
				0, 8 });
		this.header1Seq4Desc.put("MGD_PORT_OF_DEPARTURE", new Integer[] { 8, 40 });
		this.header1Seq4Desc.put("MGD_SURVEY_ARRIVAL_DATE", new Integer[] { 40,
				48 });
		this.header1Seq4Desc.put("MGD_PORT_OF_ARRIVAL", new Integer[] { 48, 78 });
	}

	@Override
	protected void initHeader1Seq11Desc() {
		super.initHeader1Seq11Desc();
		this.header1Seq11Desc.put("format description (continued)",
				new Integer[] { 0, 17 });
		// Adds the four survey-bound keys, which MGD77TManager reads for its sequence-11 columns.
		this.header1Seq11Desc.put("MGD_TOPMOST_LATITUDE_OF_SURVEY",
				new Integer[] { 40, 43 });
		this.header1Seq11Desc.put("MGD_BOTTOMMOST_LATITUDE",
				new Integer[] { 43, 46 });
		this.header1Seq11Desc.put("MGD_LEFTMOST_LONGITUDE",
				new Integer[] { 46, 50 });
		this.header1Seq11Desc.put("MGD_RIGHTMOST_LONGITUDE",
				new Integer[] { 50, 54 });

	}

	@Override
	protected void initDataDesc() {
		super.initDataDesc();
		// Time zone {9,12} is three wide and year {12,16} four wide, against five and two in V81;
		// no century prefix is added here.
		this.dataDesc.put(DataStructure.TIME_ZONE_CORRECTION, new Integer[] { 9,	12 });	
		this.dataDesc.put(DataStructure.YEAR, new Integer[] { 12, 16 });
		// Line number {108,113} and shot point {113,119} fill the span that V81 splits between its
		// shot point and three quality codes; no quality-code keys are added.
		this.dataDesc.put(DataStructure.SEISMIC_LINE_NUMBER, new Integer[] { 108, 113 });
		this.dataDesc.put(DataStructure.SEISMIC_SHOT_POINT_NUMBER, new Integer[] { 113, 119 });
	}

	@Override
	protected String checkMGD77TFormat(String value, String key) {
		return super.checkMGD77TFormat(value, key);
	}

	@Override
	protected String checkODVFormat(String value, String key)
			throws MGDException {
		return super.checkODVFormat(value, key);
	}

}
