package fr.lorlerex.seadatanet.odv.output;

import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.model.Station;

import java.util.List;

/**
 * Parent class of the writers of a read ODV file
 */
public abstract class Writer {

	/** The reader of the input file */
	protected OdvReader input;

	/**
	 * Writes the given stations to the output file
	 * 
	 * @param stationsToWrite list of selected stations
	 * @throws OdvException
	 */
	public abstract void write(List<Station> stationsToWrite) throws OdvException;
}
