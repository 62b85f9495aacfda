package fr.lorlerex.seadatanet.odv.input.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stations of an ODV file sharing one Cruise value, in file order; the model keys the
 * cruises by that value.
 */
public class Cruise {

	private List<Station> stations = new ArrayList<Station>();

	public Collection<Station> getStations() {
		return stations;
	}

	public void addStation(Station station) {
		stations.add(station);
	}
}
