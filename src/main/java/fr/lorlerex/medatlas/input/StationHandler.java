package fr.lorlerex.medatlas.input;

import fr.lorlerex.medatlas.model.Station;

/**
 * The station being read, the line being checked and whether a BODC term of it is wrong.
 */
public class StationHandler {

	private Station station;

	private int absoluteStationLine;

	private boolean bodcTermError = false;

	public StationHandler(Station station) {
		this.station = station;
	}

	public Station getStation() {
		return station;
	}

	/**
	 * @return the 1-based file line being checked
	 */
	public int getAbsoluteStationLine() {
		return absoluteStationLine;
	}

	public void setAbsoluteStationLine(int absoluteStationLine) {
		this.absoluteStationLine = absoluteStationLine;
	}

	public void setBodcTermError() {
		bodcTermError = true;
	}

	public boolean isBodcTermError() {
		return bodcTermError;
	}
}
