/*
 * Builds a SeaDataNet ODV text file in ISO-8859-1 by copying station data lines from the input
 * held by the reader, keeping only the parameter columns worth writing. write runs fixed steps in
 * order: header comment lines, SDN reference lines, then a pass that builds
 * hasNonDefaultValuesGlobal, then the parameter mapping, the column header and the data lines. The
 * mapping, header and data steps all read hasNonDefaultValuesGlobal, so it must be built before
 * them. They also iterate the same parameter map, so header columns and data columns line up. The
 * output stream is opened in the constructor and closed at the end of write, on success or
 * failure.
 */
package fr.lorlerex.seadatanet.odv.output.odv;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.validator.SpecificParameter;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.output.OdvWriterException;
import fr.lorlerex.seadatanet.odv.output.Writer;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes a single output file per instance; the reader passed to the constructor is stored in the
 * inherited input field and supplies the model, validator, references and the raw input lines.
 */
public class OdvWriter extends Writer {
    private static final Logger logger = LogManager.getLogger(OdvWriter.class);

    /**
     * Buffered ISO-8859-1 stream opened by createOutputFile and closed by write, so an instance
     * cannot write a second time after write returns.
     */
    private java.io.Writer writer;
    private String originatorSoftwareName;
    private String originatorSoftwareVersion;
    /**
     * Keyed by the parameter keys found in the stations' own flag maps; true means the parameter's
     * columns appear in the mapping, header and data lines.
     */
    HashMap<String, Boolean> hasNonDefaultValuesGlobal;

    /**
     * The file is opened before any field is set, so a failure to open leaves no half-built
     * writer.
     */
    public OdvWriter(OdvReader odvReader, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion) throws OdvException {
        createOutputFile(outputFileAbsolutePath);
        this.input = odvReader;
        this.originatorSoftwareName = originatorSoftwareName;
        this.originatorSoftwareVersion = originatorSoftwareVersion;
    }

    /**
     * FileOutputStream creates or truncates the target; both failures are logged and rethrown as
     * OdvException carrying only the message.
     */
    private void createOutputFile(String outputFileAbsolutePath) throws OdvException {
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFileAbsolutePath), "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
            throw new OdvException(e.getMessage());
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage());
            throw new OdvException(e.getMessage());
        }
    }

    @Override
    public void write(List<Station> stationsToWrite) throws OdvException {
        try {
            writeComments();
            writeSDNReferences(stationsToWrite);

            // Must run before writeSDNMapping, writeColumnsHeader and writeStations, which all
            // read the map it fills.
            detectAllDefaultValuesParameters(stationsToWrite);
            writeSDNMapping();

            writeColumnsHeader();
            writeStations(stationsToWrite);
        } catch (Exception e1) {
            logger.error(e1.getMessage());
            try {
                writer.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            throw new OdvException(e1);
        }
        try {
            writer.close();
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new OdvException(e);
        }
    }

    /**
     * Merges the per-station flags into one global flag per parameter: stations with {TEMP:false}
     * and {TEMP:true} give TEMP true, while two stations with {TEMP:false} give false, unless TEMP
     * is a specific parameter or matches the z parameter's P01 code.
     */
    private void detectAllDefaultValuesParameters(List<Station> stationsToWrite) throws Exception {
        hasNonDefaultValuesGlobal = new HashMap<>();
        // specific parameters are always written
        HashMap<String, SpecificParameter> specificParams = input.getValidator().getSpecifValidator().getSpecificParams();

        for (Station station : stationsToWrite) {
            for (Map.Entry<String, Boolean> param : station.getHasNonDefaultValues().entrySet()) {
                // Registers the key as false first, so a parameter that is default everywhere
                // still has an entry.
                if (!hasNonDefaultValuesGlobal.containsKey(param.getKey())) {
                    hasNonDefaultValuesGlobal.put(param.getKey(), false);
                }
                if (param.getValue() || specificParams.containsKey(param.getKey())) {
                    hasNonDefaultValuesGlobal.put(param.getKey(), true);
                }
                // The z parameter is forced on, comparing the station key against its P01 code.
                if (input.getModel().getzParameter() != null && param.getKey().equals(input.getModel().getzParameter().getCodeP01())) {
                    hasNonDefaultValuesGlobal.put(param.getKey(), true);
                }
            }
        }
    }

    private void writeComments() throws IOException {
        // An NA input type is passed as an empty string to the generated-by text.
        String inputType = "";
        if (input.getModel().getInputType() != InputType.NA) {
            inputType = input.getModel().getInputType().toString();
        }
        writer.write("//" + SDNTools.getGeneratedByString(Format.ODV_SDN, inputType, input.getModel().getVariant().toString(), originatorSoftwareName, originatorSoftwareVersion));
        writer.write(System.getProperty("line.separator"));

        // Input comments are split on the platform line separator; empty lines and any earlier
        // generated-by line are skipped, so only the new generated-by line leads the file.
        for (String commentLine : input.getModel().getComments().split(System.getProperty("line.separator"))) {
            if (!commentLine.isEmpty() && !SDNTools.isGeneratedByStringLine(commentLine) ) {
                writer.write("//" + commentLine);
                writer.write(System.getProperty("line.separator"));
            }
        }
    }

    /**
     * Writes the global references stored under "ALL", then, per station, the references stored
     * under its EDMO code, the scope separator and its local CDI id, keeping each CDI id to a
     * single CDI reference through cdisList.
     */
    private void writeSDNReferences(List<Station> stationsToWrite) throws IOException {
        // write references common to all stations
        for (SdnXLinkReference ref : input.getMapCdiRefs().get("ALL")) {
            writer.write("//" + ref.toString(true));
            writer.write(System.getProperty("line.separator"));
        }
        // CDI already written
        List<String> cdisList = new ArrayList<>();
        for (Station st : stationsToWrite) {
            boolean cdiFound = false;
            // The EDMO code is looked up by the station's local CDI id and parsed as an integer
            // when CDI references are checked or built.
            String edmo = input.getMapCDIsEdmos().get(st.getLocalCDIId());
            List<SdnXLinkReference> references = input.getMapCdiRefs().get(edmo + SdnXLinkReference.scopeSeparator + st.getLocalCDIId());
            if (references != null) {
                for (SdnXLinkReference ref : references) {
                    boolean add = false;
                    // The station's own CDI reference is written the first time its id is met; CSR
                    // and source references are written every time.
                    if (ref.isCdiReference(Integer.valueOf(edmo), st.getLocalCDIId())) {
                        if (cdisList.contains(st.getLocalCDIId())) {
                            // cdi already written for station
                            cdiFound = true;
                            add = false;// don't write it again
                        } else {
                            add = true;
                        }
                        cdisList.add(st.getLocalCDIId());
                    } else if (ref.isCsrReference()) {
                        add = true;
                    } else {
                        // source_reference : always write
                        add = true;
                    }
                    if (add) {
                        writer.write("//" + ref.toString(true));
                        writer.write(System.getProperty("line.separator"));
                    }
                }
            }
            // When no repeated CDI reference was met, the station is skipped if its id is already
            // listed, otherwise a matching global reference counts as written, and only failing
            // both is a new CDI reference generated.
            if (!cdiFound) {
                SdnXLinkReference cdiRef = new SdnXLinkReference();
                try {
                    if (cdisList.contains(st.getLocalCDIId())) {
                        // cdi already written for station
                        // dont write it
                        continue;
                    } else {
                        for (SdnXLinkReference allStationRef : input.getMapCdiRefs().get("ALL")) {
                            // check if already written at a
                            // global level previously
                            if (allStationRef.isCdiReference(Integer.valueOf(edmo), st.getLocalCDIId())) {
                                cdiFound = true;
                                cdisList.add(st.getLocalCDIId());
                                break;
                            }
                        }
                        if (!cdiFound) {
                            // generate new reference
                            cdiRef.setAsCdi(Integer.valueOf(edmo), st.getLocalCDIId(), true);
                            writer.write("//" + cdiRef.toString(true));
                            writer.write(System.getProperty("line.separator"));
                            cdisList.add(st.getLocalCDIId());
                        }
                    }
                } catch (NumberFormatException e) {
                    logger.warn("invalid edmo code : " + edmo);
                } catch (SDNXLinkException e) {
                    logger.warn("error while generating CDI reference " + e.getMessage());
                } catch (SDNXLinkBODCException e) {
                    logger.warn("error while generating CDI reference " + e.getMessage());
                }
            }
        }
    }

    private void writeSDNMapping() throws IOException {
        // The section opens with this marker and ends with an empty comment line, one mapping line
        // per written parameter in between.
        writer.write("//SDN_parameter_mapping" + System.getProperty("line.separator"));
        SDNMappingParameter sdnParam;
        for (Integer indiceParam : input.getModel().getParameters().keySet()) {
            Parameter aParam = input.getModel().getParameters().get(indiceParam);
            if (hasNonDefaultValuesGlobal.get(aParam.getUniqueName())) {
                // Each mapping line joins the local code with the P01, L22, L33 and P06 codes of
                // the parameter.
                sdnParam = new SDNMappingParameter(aParam.getCodeLocal(), aParam.getCodeP01(), aParam.getInstrument_L22_code(), aParam.getFall_rate_L33_code(), aParam.getCodeP06());
                writer.write("//" + sdnParam.toString() + System.getProperty("line.separator"));
            }
        }
        writer.write("//" + System.getProperty("line.separator"));
    }

    private void writeColumnsHeader() throws IOException {
        // write metadata columns definition
        writer.write("Cruise");
        writer.write("\t");
        writer.write("Station");
        writer.write("\t");
        writer.write("Type");
        writer.write("\t");
        writer.write(ODVFile.COLUMNS_HEADER.get(3).getPattern());
        writer.write("\t");
        writer.write("Longitude [degrees_east]");
        writer.write("\t");
        writer.write("Latitude [degrees_north]");
        writer.write("\t");
        writer.write("LOCAL_CDI_ID");
        writer.write("\t");
        writer.write("EDMO_code");
        writer.write("\t");
        writer.write("Bot. Depth [m]");

        // parameters
        for (Integer indiceParam : input.getModel().getParameters().keySet()) {
            Parameter param = input.getModel().getParameters().get(indiceParam);
            // test if parameter have non default values
            if (hasNonDefaultValuesGlobal.get(param.getUniqueName())) {
                writer.write("\t");
                writer.write(param.getCodeLocal());

                // text parameters are written as INDEXED_TEXT
                if (param.getParameterType() == Parameter.ParameterType.TEXT && !param.getCodeP06().equals("TISO")) {
                    writer.write(":");
                    writer.write("INDEXED_TEXT");
                    // warning only, it does not interrupt the writing
                    if (!(param.getUnitLocalLabel() == null)) {
                        logger.warn("The column '" + param.getCodeLocal() + "' is in TEXT format, so it shouldn't have a unit in brackets. Unit replaced by INDEXED_TEXT.");
                    }
                } else {
                    if (param.getUnitLocalLabel() != null) {
                        // local unit in brackets
                        writer.write(" ");
                        writer.write('[');
                        writer.write(param.getUnitLocalLabel());
                        writer.write(']');
                    }
                }
                writer.write("\t");
                writer.write("QV:SEADATANET");
            }
        }
        writer.write(System.getProperty("line.separator"));
    }

    /**
     * For each station, positions the input at the station's first data line and copies its
     * records, rebuilding each line with only the written parameter columns.
     */
    private void writeStations(List<Station> stationsToWrite) throws OdvWriterException {
        String line;
        for (Station currentStation : stationsToWrite) {
            logger.trace(currentStation.getLocalCDIId() + " : START DATA >> " + currentStation.getStartData());

            // go to the first data line of the station
            try {
                input.getInputFile().setFileToPosition(currentStation.getStartData());
            } catch (OdvException e1) {
                throw new OdvWriterException("error while searching line for station " + currentStation.getLocalCDIId());
            }
            // write
            while (input.getInputFile().getIndiceLine() < (currentStation.getStartData() + currentStation.getNbRecord())) {
                // metadata columns are mandatory on every line of a trajectory,
                // otherwise only on the first line of the station
                boolean isMandatory = input.getModel().getInputType() == InputType.TRAJECTORY
                        || input.getInputFile().getIndiceLine() == currentStation.getStartData();
                try {
                    // Nine metadata columns plus a value and a quality column per parameter, e.g.
                    // 4 parameters give 17 expected columns.
                    int nbValuesExpected = ((input.getModel().getParameters().size() * 2) + 9);
                    String[] splitedLine = input.getInputFile().getCurrentLine().split("\t");
                    String[] splitedLineTruncated = null;
                    // drop extra columns
                    if (splitedLine.length > nbValuesExpected) {
                        // keep expected length
                        splitedLineTruncated = new String[nbValuesExpected];
                        for (int i = 0; i < nbValuesExpected; i++) {
                            splitedLineTruncated[i] = splitedLine[i];
                        }
                    } else {
                        splitedLineTruncated = splitedLine;
                    }
                    line = "";
                    // The metadata is copied unchanged with a tab after each column, so the first
                    // parameter needs no leading tab.
                    for (int i = 0; i < 9; i++) {
                        line += splitedLineTruncated[i];
                        // Only the first eight metadata columns are checked; the ninth, bottom
                        // depth, may be empty even on a mandatory line.
                        if (isMandatory && i < 8 && splitedLineTruncated[i].trim().isEmpty()) {
                            throw new OdvWriterException("Column " + ODVFile.COLUMNS_HEADER.get(i).getName() + " can not be empty " + currentStation.getLocalCDIId());
                        }
                        line += "\t";
                    }
                    // cnt moves by two for every parameter, written or not, so the source index
                    // stays aligned: skipping the first parameter and writing the second copies
                    // columns 11 and 12.
                    int cnt = 0;
                    boolean add = false;
                    for (Integer indiceParam : input.getModel().getParameters().keySet()) {
                        Parameter param = input.getModel().getParameters().get(indiceParam);
                        // only parameters with non default values are written
                        if (hasNonDefaultValuesGlobal.get(param.getUniqueName())) {
                            if (add) {
                                line += "\t";
                            }
                            line += splitedLineTruncated[9 + cnt];
                            line += "\t";
                            line += splitedLineTruncated[9 + cnt + 1];
                            add = true;
                        }
                        cnt += 2;
                    }
                    writer.write(line);
                    writer.write(System.getProperty("line.separator"));
                    // Advances the input so the next loop test reads the following line index.
                    input.getInputFile().getNextLine();
                } catch (OdvException e) {
                    throw new OdvWriterException("error while reading data line for station " + currentStation.getLocalCDIId());
                } catch (IOException e) {
                    throw new OdvWriterException("error while reading file " + input.getInputFile().getAbsolutePath());
                }
            }
        }
    }

}
