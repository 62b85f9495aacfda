package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for exports that select instances by local CDI id. indexes and stationsToWrite are filled
 * together.
 */
public abstract class Writer {

    private static final Logger logger = LogManager.getLogger(Writer.class);

    protected CFReader input;
    protected int[] indexes;
    protected List<String> stationsToWrite;

    /**
     * write the netCDF file from the CFReader object
     */
    public void write(List<String> cdiList) throws CFPointException {
        // A null list means every CDI id in the input file.
        cdiList = computeStationsToWriteAndGetIndexes(cdiList);
        if (getIndexes().length == 0) {
            throw new CFPointException("None of the requested Local CDI Ids has been found in the CF file " + input.getInputFile().getLocation());
        }
        if (cdiList != null) {
            // Ids that were not found are dropped with a warning. Only the stations found, parallel
            // to indexes, are passed to readAllReferences.
            if (getIndexes().length < cdiList.size()) {
                logger.warn("Some of the requested local_cdi_id has not been found in the input file. They will be ignored");
            }
        }
        try {
            this.input.readAllReferences(indexes, stationsToWrite);
        } catch (Exception e) {
            throw new CFPointException(e.getMessage() + " " + input.getInputFile().getLocation());
        }
    }

    /**
     * get the station and the Local CDI Id index for the required local cdi
     * ids (see stationsToWrite)
     */
    private List<String> computeStationsToWriteAndGetIndexes(List<String> cdiList) {
        if (cdiList == null) {
            cdiList = input.getDataModel().getInputFileCdiIdList();
        }
        getLocalCdiIdIndexes(cdiList);
        return cdiList;
    }

    /**
     * Replaces earlier results. Ids returning -1 are skipped. indexes and stationsToWrite stay
     * parallel in request order, and a duplicate id appears twice.
     */
    public List<String> getLocalCdiIdIndexes(List<String> cdiList) {
        stationsToWrite = new ArrayList<String>();
        List<Integer> indexesList = new ArrayList<Integer>();
        for (String cdiId : cdiList) {
            int index = input.getNCCDIIdIndex(cdiId, input.getDataModel().getCfCdiIds());

            if (index != -1) {
                indexesList.add(index);
                stationsToWrite.add(cdiId);
            }
        }
        indexes = new int[indexesList.size()];
        for (int i = 0; i < indexesList.size(); i++) {
            indexes[i] = indexesList.get(i);
        }
        return stationsToWrite;
    }

    /**
     * get the Local CDI Id indexes
     */
    public int[] getIndexes() {
        return indexes;
    }

    /**
     * get the list of Local CDI Ids found in the input file and to be exported
     */
    public List<String> getStationsToWrite() {
        return stationsToWrite;
    }
}
