/*
 * Describes one station as a slice of the data rows: its name, local CDI identifier and EDMO code,
 * the row where its group starts and how many records it holds. It also carries a per-key map of
 * boolean flags supplied from outside. The record count can be given in the constructor or grown
 * one row at a time with incRecord while the rows are read.
 */
package fr.lorlerex.seadatanet.odv.input.model;

import java.util.HashMap;

public class Station {

	private String stationName;

	private String localCDIId;

	/**
	 * Neither constructor sets it, so it stays 0 until setEdmoCode is called.
	 */
	private int edmoCode;

	// ligne de départ du groupe
	private int startData;

	// nombre de record pour le slice
	private int nbRecord;

	/**
	 * Package-private and never initialised here, so it is null until setHasNonDefaultValues is
	 * called; the map is stored and returned by reference.
	 */
	HashMap<String, Boolean> hasNonDefaultValues;

	// ---------------------------------------------------------------------------
	public HashMap<String, Boolean> getHasNonDefaultValues() {
		return hasNonDefaultValues;
	}

	// ---------------------------------------------------------------------------
	public void setHasNonDefaultValues(HashMap<String, Boolean> hasNonDefaultValues) {
		this.hasNonDefaultValues = hasNonDefaultValues;
	}

	// ---------------------------------------------------------------------------
	public Station(String stationName, String localCDIId, int startData, int nbRecord) {
		super();
		this.stationName = stationName;
		this.localCDIId = localCDIId;
		this.startData = startData;
		this.nbRecord = nbRecord;
	}

	// ---------------------------------------------------------------------------
	public Station() {

	}

	// ---------------------------------------------------------------------------
	public String getStationName() {
		return stationName;
	}

	// ---------------------------------------------------------------------------
	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	// ---------------------------------------------------------------------------
	public String getLocalCDIId() {
		return localCDIId;
	}

	// ---------------------------------------------------------------------------
	public void setLocalCDIId(String localCDIId) {
		this.localCDIId = localCDIId;
	}

	// ---------------------------------------------------------------------------
	public int getEdmoCode() {
		return edmoCode;
	}

	// ---------------------------------------------------------------------------
	public void setEdmoCode(int edmoCode) {
		this.edmoCode = edmoCode;
	}

	// ---------------------------------------------------------------------------
	public int getStartData() {
		return startData;
	}

	// ---------------------------------------------------------------------------
	public void setStartData(int startData) {
		this.startData = startData;
	}

	// ---------------------------------------------------------------------------
	public int getNbRecord() {
		return nbRecord;
	}

	// ---------------------------------------------------------------------------
	public void setNbRecord(int nbRecord) {
		this.nbRecord = nbRecord;
	}

	// nb Record start à 0, nb total de record => increment
	// ---------------------------------------------------------------------------
	public void incRecord() {
		// Adds one to whatever count the station already holds, so a station built with nbRecord 0
		// reports 3 after three calls.
		nbRecord++;

	}
}
