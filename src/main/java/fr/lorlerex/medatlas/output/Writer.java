package fr.lorlerex.medatlas.output;

import fr.lorlerex.medatlas.exceptions.MedatlasWriterException;
import fr.lorlerex.medatlas.input.MedatlasInputFileManager;
import fr.lorlerex.medatlas.model.Station;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parent class for all kind of output formats
 * 
 */
public abstract class Writer {

    /** Log4j instance */
    private static final Logger logger = LogManager.getLogger(Writer.class);

    /** The input file's manager */
    protected MedatlasInputFileManager input;

    /** The output file's absolute path */
    protected String outputFileAbsolutePath;

    /**
     * Writes the given stations to the output file
     * 
     * @param stationsToWrite list of selected station objects
     * @throws MedatlasWriterException
     */

    public abstract void write(List<Station> stationsToWrite) throws MedatlasWriterException;

}
