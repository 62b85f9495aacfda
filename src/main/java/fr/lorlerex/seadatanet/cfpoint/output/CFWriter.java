/*
 * Builds a netCDF-3 CF point file that holds only the selected stations of a CFReader's input
 * file. The constructor creates the output file in define mode. write then merges each station's
 * SDN references, finds the text data variables, and defines the dimensions, the variables and the
 * global attributes. It ends define mode and copies the values station by station. The dimension
 * manager, the INSTANCE dimension and the map of written dimensions are shared fields.
 * createDimensions must run before createVariables, and every definition must come before
 * outputFile.create().
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager.dim_ID;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.seadatanet.cfpoint.util.CFPointUtils;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitConversionManager;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnXLinkVariable;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Writes a CF point netCDF file containing the selected stations of a CFReader input.
 */
public class CFWriter extends Writer {

    private static final Logger logger = LogManager.getLogger(CFWriter.class);
    /**
     * Created by the constructor and in define mode until write calls create(); dimensions,
     * variables and attributes can only be added before that call.
     */
    private NetcdfFileWriter outputFile;
    /**
     * Built in createDimensions and read by getNewDimensions and getSDNXlinkDimensions, so it must
     * exist before any variable is defined.
     */
    private SdnDimensionManager dimsMgr;
    /**
     * The INSTANCE dimension as owned by the output file, one entry per selected station
     * (indexes.length).
     */
    private Dimension instance;
    /**
     * Written as the global title, replacing whatever title the input carries.
     */
    private String titleComplement;
    /**
     * Used only when a variable's P06 unit term has a replacement, to load the unit conversion
     * table.
     */
    private String unitsTranslationFileName;
    /** The dimensions written to the output file, by name. */
    private Map<String, Dimension> outputDims = new HashMap<String, Dimension>();

    /**
     * The title text is built from the input's feature type before the file is opened, so a
     * failure to create the file still surfaces as a CFPointException from the constructor.
     */
    public CFWriter(CFReader input, String outputFilePath, String originatorSoftwareName, String originatorSoftwareVersion, String unitsTranslationFileName) throws CFPointException {
        this.input = input;
        this.titleComplement = SDNTools.getGeneratedByString(
                Format.CFPOINT,
                input.getModel().getFeature_type().toString(),
                ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(),
                originatorSoftwareName,
                originatorSoftwareVersion);
        this.unitsTranslationFileName = unitsTranslationFileName;
        checkOutputFile(outputFilePath);
        createOutputFile(outputFilePath);
    }

    private void createOutputFile(String outputFilePath) throws CFPointException {
        try {
            // The netcdf3 version produces a classic-format file; the writer stays in define mode
            // until create() is called.
            outputFile = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, outputFilePath);
        } catch (IOException e) {
            logger.error("error opening output file");
            throw new CFPointException("error opening output file", e);
        }
    }

    private void checkOutputFile(String outputFilePath) throws CFPointException {
    }

    /**
     * Runs the whole export; the indexes from getIndexes() hold the input row of each selected
     * station and are used as such by every read below.
     */
    @Override
    public void write(List<String> cdiList) throws CFPointException {
        super.write(cdiList);
        
        try {
            //merge existing and added SDN references per station
            HashMap<Integer, List<SdnXLinkReference>> references = new HashMap<Integer, List<SdnXLinkReference>>();
            for (Map.Entry<Integer, List<SdnXLinkReference>> entry : input.getDataModel().getReferences_existing().entrySet()) {
                if (!references.containsKey(entry.getKey())) {
                    references.put(entry.getKey(), new ArrayList<SdnXLinkReference>());
                }
                for (SdnXLinkReference ref : entry.getValue()) {
                    references.get(entry.getKey()).add(ref);
                }
            }
            for (Map.Entry<Integer, List<SdnXLinkReference>> entry : input.getDataModel().getReferences_added().entrySet()) {
                if (!references.containsKey(entry.getKey())) {
                    references.put(entry.getKey(), new ArrayList<SdnXLinkReference>());
                }
                for (SdnXLinkReference ref : entry.getValue()) {
                    references.get(entry.getKey()).add(ref);
                }
            }
            // Computed once and passed to both dimension and variable creation, so the STRING_DATA
            // dimension and the variables that use it are sized from the same list.
            ArrayList<Variable> stringVars = detectStringDataVariables();
            //create dimensions
            createDimensions(references, getIndexes(), cdiList, stringVars);
            //create variables
            createVariables(references, getIndexes(), stringVars);
            //write global attributes
            writeGlobalAttributes();
            // Ends define mode; writeData can only write values after this, and nothing can be
            // defined any more.
            outputFile.create();
            //write variables data
            writeData(getIndexes(), references);
        } catch (Exception e) {
            // Any failure while building the file is logged with the output location, the output
            // is closed, and the failure is rethrown.
            logger.error(e.getMessage());
            logger.error("OUTPUT FILE HAS NOT BEEN CREATED: " + outputFile.getNetcdfFile().getLocation());
            try {
                outputFile.close();
            } catch (IOException ioe) {
                logger.error(ioe.getMessage());
            }
            // The exception class name becomes the message; the original exception is kept as the
            // cause.
            throw new CFPointException(e.getClass().getName(), e);
        }
        // Reached only on success; the failure path closes the file itself before rethrowing.
        closeOutput();
    }

    /**
     * detect in the input file String data which have to be written
     *
     * @return the string data variables depending on INSTANCE and MAXZ or MAXT
     */
    public ArrayList<Variable> detectStringDataVariables() {
        // A variable counts as text data only when it has INSTANCE, a dimension whose name starts
        // with STRING, and MAXZ or MAXT. The flags are reset for each variable. For example,
        // SDN_LOCAL_CDI_ID over INSTANCE and a STRING dimension has no MAXZ or MAXT, so it is not
        // included.
        boolean instanceFound = false;
        boolean maxZFound = false;
        boolean maxTFound = false;
        boolean stringXFound = false;
        ArrayList<Variable> stringVars = new ArrayList<Variable>();
        for (Variable var : input.getInputFile().getVariables()) {
            instanceFound = false;
            maxZFound = false;
            maxTFound = false;
            stringXFound = false;
            for (Dimension dim : var.getDimensions()) {
                if (dim.getName().equals(ParameterNames.INSTANCE)) {
                    instanceFound = true;
                }
                if (dim.getName().equals(ParameterNames.MAXZ)) {
                    maxZFound = true;
                }
                if (dim.getName().equals(ParameterNames.MAXT)) {
                    maxTFound = true;
                }
                if (dim.getName().startsWith("STRING")) {
                    stringXFound = true;
                }
            }
            if (stringXFound && instanceFound && (maxTFound || maxZFound)) {
                stringVars.add(var);
            }
        }
        return stringVars;
    }

    /**
     * Walks the input variables in file order and defines one output variable for each one that is
     * kept. Renames are applied to the input Variable objects themselves through setName. Because
     * of that, writeData later finds each output variable under varIn.getName().
     */
    private void createVariables(HashMap<Integer, List<SdnXLinkReference>> references, int[] indexes, ArrayList<Variable> stringVars) throws CFPointException, SismerToolsException {
        List<Variable> vars = input.getInputFile().getVariables();
        // Set while handling SDN_LOCAL_CDI_ID and consumed at the end of the same iteration, so
        // SDN_XLINK is defined directly after it in the output.
        boolean nextIsSDNXLink = false;

        for (Variable var : vars) {
            boolean isVarP01ToBeRenamed = false;
            boolean isBodcP01ToBeReplaced = false;
            boolean isBodcP06ToBeReplaced = false;
            boolean isBodcL22ToBeReplaced = false;
            boolean isBodcL33ToBeReplaced = false;
            boolean isBodcC17ToBeReplaced = false;
            // Variables with no data for the selected stations are left out entirely, text data
            // holding only empty strings too. SDN_REFERENCE and SDN_XLINK are never copied.
            if (input.isVariableContainData(var, indexes) && !var.getName().equals(ParameterNames.SDN_REFERENCE) && !var.getName().equals(ParameterNames.SDN_XLINK)
                    && !(stringVars.contains(var) && getStringDataDimMaxLength(Arrays.asList(var), indexes) == 0)) {
                if (var.getName().equals(ParameterNames.SDN_LOCAL_CDI_ID)) {
                    nextIsSDNXLink = true;
                }
                // Computed before any rename because getNewDimensions tests the variable's current
                // name for the metadata and SDN_XLINK cases.
                List<Dimension> newDims = getNewDimensions(var, stringVars);
                String varName = var.getName();
                Attribute attrP01 = var.findAttribute(ParameterNames.SDN_PARAMETER_URN);
                // The variable is renamed only when its own name equals the P01 code in its
                // parameter URN once the SDN prefix is stripped. A variable whose name differs
                // from that code keeps its name even though a replacement exists.
                isVarP01ToBeRenamed = (input.getModel().getReplacementTerm("P01", var.getName()) != null);
                if (isVarP01ToBeRenamed && var.getName().equals(SDNTools.getCodeWithoutSdnPrefix(attrP01.getStringValue()))) {
                    varName = input.getModel().getReplacementTerm("P01", var.getName());
                    var.setName(varName);
                }

                // A QC variable is renamed after the replacement of the name in front of the
                // suffix. For example, "ABC" followed by the suffix becomes "XYZ" followed by the
                // suffix when the P01 term ABC is replaced by XYZ, which keeps it paired with its
                // renamed parent.
                if (var.getName().endsWith(ParameterNames.SUFFIXE_QC)) {
                    String prefix = var.getName().substring(0, var.getName().indexOf(ParameterNames.SUFFIXE_QC));
                    if (input.getModel().getReplacementTerm("P01", prefix) != null) {
                        varName = input.getModel().getReplacementTerm("P01", prefix) + ParameterNames.SUFFIXE_QC;
                        var.setName(varName);
                    }
                }
                outputFile.addVariable(varName, var.getDataType(), newDims);
                // Decided from the URN's code rather than from the variable name, so the parameter
                // attributes can be replaced even when the variable itself was not renamed.
                if (attrP01 != null) {
                    isBodcP01ToBeReplaced = (input.getModel().getReplacementTerm("P01", SDNTools.getCodeWithoutSdnPrefix(attrP01.getStringValue()))) != null;
                }

                String replacementP06 = null;
                Attribute attrP06 = var.findAttribute(ParameterNames.SDN_UOM_URN);
                if (attrP06 != null) {
                    replacementP06 = input.getModel().getReplacementTerm("P06", SDNTools.getCodeWithoutSdnPrefix(attrP06.getStringValue()));
                    if (replacementP06 != null) {
                        isBodcP06ToBeReplaced = true;
                    }
                }

                String replacementL22 = null;
                Attribute attrL22 = var.findAttribute(ParameterNames.SDN_INSTRUMENT_URN);
                if (attrL22 != null) {
                    replacementL22 = input.getModel().getReplacementTerm("L22", SDNTools.getCodeWithoutSdnPrefix(attrL22.getStringValue()));
                    if (replacementL22 != null) {
                        isBodcL22ToBeReplaced = true;
                    }
                }

                String replacementL33 = null;
                Attribute attrL33 = var.findAttribute(ParameterNames.SDN_FALLRATE_URN);
                if (attrL33 != null) {
                    replacementL33 = input.getModel().getReplacementTerm("L33", SDNTools.getCodeWithoutSdnPrefix(attrL33.getStringValue()));
                    if (replacementL33 != null) {
                        isBodcL33ToBeReplaced = true;
                    }
                }

                String replacementC17 = null;
                // For C17, any exception from the lookup is only logged. replacementC17 then stays
                // null and the ship attributes are copied unchanged.
                Attribute attrC17 = var.findAttribute("shipcode");
                if (attrC17 != null) {
                    try {
                        replacementC17 = input.getModel().getReplacementTerm("C17", SDNTools.getCodeWithoutSdnPrefix(attrC17.getStringValue()));
                    } catch (Exception e) {
                        logger.warn("The ship code attribute in variable " + var.getName() + " is not a valid C17 BODC term");
                    }
                    if (replacementC17 != null) {
                        isBodcC17ToBeReplaced = true;
                    }
                }

                // Loaded only when the unit is replaced, since the conversion is used only in the
                // unit-name branch below.
                UnitConversionManager unitConversionMgr = null;
                if (isBodcP06ToBeReplaced) {
                    unitConversionMgr = UnitConversionManager.getInstance(unitsTranslationFileName);
                }

                // Each input attribute is either rewritten from a replacement term, skipped, or
                // copied unchanged by the final else. The order of the branches matters because
                // the first matching one wins.
                for (Attribute att : var.getAttributes()) {
                    if (isBodcP01ToBeReplaced && att.getName().equals(ParameterNames.SDN_PARAMETER_URN)) {
                        // The new URN is the P01 header constant followed by the replacement code.
                        // The name attribute in the next branch is then looked up from the same
                        // replacement.
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN, SDNMappingParameter.SEMANTIC_HEADER_SDN_P01 + input.getModel().getReplacementTerm("P01", SDNTools.getCodeWithoutSdnPrefix(attrP01.getStringValue())));
                    } else if (isBodcP01ToBeReplaced && att.getName().equals(ParameterNames.SDN_PARAMETER_NAME)) {
                        String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP01Label(input.getModel().getReplacementTerm("P01", SDNTools.getCodeWithoutSdnPrefix(attrP01.getStringValue())));
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME, label);
                    } else if (isBodcP06ToBeReplaced && att.getName().equals(ParameterNames.SDN_UOM_URN)) {
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, SDNMappingParameter.SEMANTIC_HEADER_SDN_P06 + replacementP06);
                    } else if (isBodcP06ToBeReplaced && att.getName().equals(ParameterNames.SDN_UOM_NAME)) {
                        String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP06UnitLabel(replacementP06);
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, label);

                        // add unit attributes
                        try {
                            // The units attribute is the converted form of the new unit label; on
                            // any exception the label itself is used. Because the original units
                            // attribute is skipped, a variable with a replaced P06 URN but no unit
                            // name attribute ends up with no units at all.
                            outputFile.addVariableAttribute(varName, ParameterNames.UNIT, unitConversionMgr.getUnitConversion(label));
                        } catch (Exception e) {
                            outputFile.addVariableAttribute(varName, ParameterNames.UNIT, label);
                        }
                    } else if (isBodcP06ToBeReplaced && att.getName().equals(ParameterNames.UNIT)) {
                        // Skip the original units attribute: it is written from the replacement SDN unit
                    } else if (isBodcL22ToBeReplaced && att.getName().equals(ParameterNames.SDN_INSTRUMENT_URN)) {
                        // The L22 and L33 URNs are built from a literal prefix plus the
                        // replacement code, and their labels come from the generic vocabulary
                        // lookup keyed by the list name.
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_INSTRUMENT_URN, "SDN:L22::" + replacementL22);
                    } else if (isBodcL22ToBeReplaced && att.getName().equals(ParameterNames.SDN_INSTRUMENT_NAME)) {
                        String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(replacementL22, "L22");
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_INSTRUMENT_NAME, label);
                    } else if (isBodcL33ToBeReplaced && att.getName().equals(ParameterNames.SDN_FALLRATE_URN)) {
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_FALLRATE_URN, "SDN:L33::" + replacementL33);
                    } else if (isBodcL33ToBeReplaced && att.getName().equals(ParameterNames.SDN_FALLRATE_NAME)) {
                        String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(replacementL33, "L33");
                        outputFile.addVariableAttribute(varName, ParameterNames.SDN_FALLRATE_NAME, label);
                    } else if (isBodcC17ToBeReplaced && att.getName().equals("shipcode")) {
                        outputFile.addVariableAttribute(varName, "shipcode", replacementC17);
                    } else if (isBodcC17ToBeReplaced && att.getName().equals("shipname")) {
                        String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(replacementC17, "C17");
                        outputFile.addVariableAttribute(varName, "shipname", label);
                    } else if (att.getName().equals(ParameterNames.ANCILLARY_VARIABLE)
                            && input.getModel().getReplacementTerm("P01", att.getStringValue().replace(ParameterNames.SUFFIXE_QC, "")) != null) {
                        // The QC variable is renamed after the replacement P01 term (see above)
                        outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE,
                                input.getModel().getReplacementTerm("P01", att.getStringValue().replace(ParameterNames.SUFFIXE_QC, "")) + ParameterNames.SUFFIXE_QC);
                    } //FLAG_VALUE attribute
                    else if (att.getName().equals(ParameterNames.FLAG_VALUE)) {
                        ArrayByte.D1 flagValues;
                        // QC variables always get the flag values defined by AncillaryVariable;
                        // other variables keep the values of their own attribute, read back as a
                        // one-dimensional byte array.
                        if (var.getName().endsWith(ParameterNames.SUFFIXE_QC)) {
                            flagValues = (ArrayByte.D1) Array.makeArray(DataType.BYTE, AncillaryVariable.getFlagValueString());
                        } else {
                            flagValues = (ArrayByte.D1) var.findAttribute(ParameterNames.FLAG_VALUE).getValues();
                        }
                        Attribute attr = new Attribute(ParameterNames.FLAG_VALUE, flagValues);
                        outputFile.addVariableAttribute(var.getName(), attr);
                    } //FLAG_MEANINGS attribute
                    else if (att.getName().equals(ParameterNames.FLAG_MEANINGS)) {
                        String flagMeanings;
                        // As with the flag values, QC variables get AncillaryVariable's meanings
                        // and others keep their own text.
                        if (var.getName().endsWith(ParameterNames.SUFFIXE_QC)) {
                            flagMeanings = AncillaryVariable.getFlagMeanings();
                        } else {
                            flagMeanings = var.findAttribute(ParameterNames.FLAG_MEANINGS).getStringValue();
                        }
                        outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS, flagMeanings);
                    } //FILLVALUE attribute (except for SDN_BOT_DEPTH and _QC variables)
                    else if (att.getName().equals(ParameterNames.FILLVALUE) && !var.getName().equals(ParameterNames.SDN_BOT_DEPTH) && (!var.getName().endsWith(ParameterNames.SUFFIXE_QC))) {
                        // Variables of three or more dimensions other than SDN_XLINK are text over
                        // station and level, so their fill value is the empty string.
                        if (isGeophysicalText(var)) {
                            outputFile.addVariableAttribute(var.getName(), ParameterNames.FILLVALUE, "");
                        } else {
                            // BYTE keeps its own fill value; INT, FLOAT and any other type use
                            // DEFAULT_FILLVALUE in that type. This matches writeData, which
                            // replaces input fill values in the same way, so the attribute and the
                            // data agree.
                            if (var.getDataType() == DataType.BYTE) {
                                outputFile.addVariableAttribute(var.getName(), ParameterNames.FILLVALUE, ((Byte) var.findAttribute(ParameterNames.FILLVALUE).getNumericValue()).byteValue());
                            } else if (var.getDataType() == DataType.INT) {
                                outputFile.addVariableAttribute(var.getName(), ParameterNames.FILLVALUE, Integer.valueOf(ParameterValues.DEFAULT_FILLVALUE));
                            } else if (var.getDataType() == DataType.FLOAT) {
                                outputFile.addVariableAttribute(var.getName(), ParameterNames.FILLVALUE, Float.valueOf(ParameterValues.DEFAULT_FILLVALUE));
                            } else {
                                outputFile.addVariableAttribute(var.getName(), ParameterNames.FILLVALUE, Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
                            }
                        }
                    } else {
                        outputFile.addVariableAttribute(varName, att);
                    }
                }

                // Specific attributes
                if (var.getName().equals(ParameterNames.SDN_EDMO_CODE)) {
                    outputFile.addVariableAttribute(var.getName(), ParameterNames.SDN_LONG_NAME, ParameterValues.SDN_EDMO_CODE_LONG_NAME);
                }
                if (var.getName().equals(ParameterNames.SDN_LOCAL_CDI_ID)) {
                    // cf_role is the feature type text lower-cased with "_id" appended; for a
                    // feature type whose text is "timeSeries" this gives "timeseries_id".
                    outputFile.addVariableAttribute(var.getName(), ParameterNames.SDN_CF_ROLE, input.getModel().getFeature_type().toString().toLowerCase() + "_id");
                }
                if (var.getName().equals(ParameterNames.SDN_BOT_DEPTH)) {
                    String sdnBotDepthlongName = null;
                    CFModel.FEATURE_TYPE featureType = input.getModel().getFeature_type();
                    // Point-like types get "at <label>" and moving types get "along <label>" in
                    // place of "{0}". A feature type matched by no case leaves the name null,
                    // which is logged after the attribute call.
                    switch (featureType) {
                        case profile:
                        case timeSeries:
                        case timeSeriesProfile: {
                            sdnBotDepthlongName = ParameterValues.SDN_BOT_DEPTH_LONG_NAME.replace("{0}", "at " + featureType.getLabel().toLowerCase());
                            break;
                        }
                        case trajectory:
                        case trajectoryProfile: {
                            sdnBotDepthlongName = ParameterValues.SDN_BOT_DEPTH_LONG_NAME.replace("{0}", "along " + featureType.getLabel().toLowerCase());
                            break;
                        }
                    }
                    outputFile.addVariableAttribute(var.getName(), ParameterNames.SDN_LONG_NAME, sdnBotDepthlongName);
                    if (sdnBotDepthlongName == null) {
                        logger.error("Error setting SDN_BOT_DEPTH variable long_name attribute");
                    }
                }
            }
            // SDN_XLINK is defined only when at least one station has an entry in the merged
            // references map. Its dimensions come from getSDNXlinkDimensions, and every attribute
            // value is written as a String.
            if (nextIsSDNXLink) {
                if (references.size() > 0) {
                    SdnXLinkVariable sdnXlink = new SdnXLinkVariable(getSDNXlinkDimensions(dimsMgr));
                    outputFile.addVariable(sdnXlink.getVarName(), sdnXlink.getDataType(), sdnXlink.getDims());
                    //add variable attributes
                    for (Map.Entry<String, Object> entry : sdnXlink.getAttributes().entrySet()) {
                        outputFile.addVariableAttribute(sdnXlink.getVarName(), entry.getKey(), (String) entry.getValue());
                    }
                }
                nextIsSDNXLink = false;
            }
        }
    }

    /**
     * Maps each input dimension by name onto the output file's own dimension objects; input
     * dimensions with any other name are dropped. A STRING dimension is replaced by the group's
     * shared string dimension. For SDN_XLINK it becomes two dimensions, STRING_SDNREF then REFMAX.
     * A variable in none of these groups gets nothing for it.
     */
    private List<Dimension> getNewDimensions(Variable var, ArrayList<Variable> stringVars) {
        List<Dimension> newDims = new ArrayList<Dimension>();
        for (Dimension dim : var.getDimensions()) {
            if (dim.getName().equals(ParameterNames.INSTANCE)) {
                newDims.add(instance);
            } else if (dim.getName().equals(ParameterNames.MAXZ)) {
                newDims.add(dimsMgr.getDimMaxZ());
            } else if (dim.getName().equals(ParameterNames.MAXT)) {
                newDims.add(dimsMgr.getDimMaxT());
            } else if (dim.getName().startsWith("STRING")) {
                if (var.getName().equals(ParameterNames.SDN_LOCAL_CDI_ID) || var.getName().equals(ParameterNames.SDN_CRUISE) || var.getName().equals(ParameterNames.SDN_STATION)) {
                    newDims.add(dimsMgr.getDimension(dim_ID.STRING_METADATA));
                } else if (var.getName().equals(ParameterNames.SDN_XLINK)) {
                    newDims.add(dimsMgr.getDimension(dim_ID.STRING_SDNREF));
                    newDims.add(dimsMgr.getDimension(dim_ID.REFMAX));
                } else if (stringVars.contains(var)) {
                    newDims.add(dimsMgr.getDimension(dim_ID.STRING_DATA));
                }
            }
        }
        return newDims;
    }

    /**
     * Sizes every output dimension for the selected stations and then writes it. Each written
     * dimension is stored back in the manager, so later variable definitions use the file's own
     * objects. INSTANCE gets one entry per selected station. MAXZ and MAXT start at their input
     * lengths and may be trimmed.
     */
    private void createDimensions(HashMap<Integer, List<SdnXLinkReference>> references, int[] indexes, List<String> cdiList, ArrayList<Variable> stringVars) throws CFPointException {
        Integer maxZ = null, maxT = null;
        if (input.getInputFile().findDimension(ParameterNames.MAXZ) != null) {
            maxZ = input.getInputFile().findDimension(ParameterNames.MAXZ).getLength();
        }
        if (input.getInputFile().findDimension(ParameterNames.MAXT) != null) {
            maxT = input.getInputFile().findDimension(ParameterNames.MAXT).getLength();
        }
        dimsMgr = new SdnDimensionManager(indexes.length, maxZ, maxT);
        //INSTANCE DIM
        instance = dimsMgr.getDimInstance();
        instance = writeDimension(instance);
        dimsMgr.setDimInstance(instance);
        //METADATA STRING DIM
        int metadataMAX = getMetadataDimMax(indexes);
        // String dimensions are named after their length. For example, a longest selected id of 12
        // characters gives STRING12. If the text data is also 12 long, writeDimension returns the
        // same written dimension for both.
        dimsMgr.updateDimension(dim_ID.STRING_METADATA, "STRING" + metadataMAX, metadataMAX);
        //STRING DATA
        int dataMax = getStringDataDimMaxLength(stringVars, indexes);
        // Zero means no selected text data holds any character, so no STRING_DATA dimension is
        // defined; those variables were also dropped in createVariables.
        if (dataMax > 0) {
            dimsMgr.updateDimension(dim_ID.STRING_DATA, "STRING" + dataMax, dataMax);
        }
        //REF DIMs
        int refMax = getRefMaxNb(references);
        // REFMAX is the largest number of references held by a single station, and STRING_SDNREF
        // is the length of the longest reference text across all stations.
        if (refMax > 0) {
            int refMaxLength = getSdnXLinkDimMax(references);
            dimsMgr.updateDimension(dim_ID.REFMAX, ParameterNames.REFMAX, refMax);
            dimsMgr.updateDimension(dim_ID.STRING_SDNREF, "STRING" + refMaxLength, refMaxLength);
        }
        // The vertical coordinate is searched as DEPTH, then PRESS, then HEIGHT. When cdiList is
        // null, or when any step of the trim throws, MAXZ keeps the input length.
        if (input.getInputFile().findDimension(ParameterNames.MAXZ) != null) {//MAXZ DIM
            if (cdiList != null) {
                try {
                    Variable var = input.getInputFile().findVariable(ParameterNames.DEPTH);
                    if (var == null) {
                        var = input.getInputFile().findVariable(ParameterNames.PRESS);
                    }
                    if (var == null) {
                        var = input.getInputFile().findVariable(ParameterNames.HEIGHT);
                    }
                    int originalDimMax = dimsMgr.getDimMaxZ().getLength();
                    int maxZforRequestedCDIs = getmaxLevelforRequestedCDIs(indexes, var, originalDimMax);
                    // The length is changed before the dimension is written, so the trimmed value
                    // is what the output file defines.
                    dimsMgr.getDimMaxZ().setLength(maxZforRequestedCDIs);
                } catch (Exception e) {
                    logger.warn("failed to get requested CDIs max Z levels. Keep original max Z value");
                }
            }
            dimsMgr.setDimMaxZ(writeDimension(dimsMgr.getDimMaxZ()));
        }
        if (input.getInputFile().findDimension(ParameterNames.MAXT) != null) {//MAXT DIM
            if (cdiList != null) {
                try {
                    // MAXT is trimmed the same way, using TIME as the coordinate.
                    Variable var = input.getInputFile().findVariable(ParameterNames.TIME);
                    int originalDimMax = dimsMgr.getDimMaxT().getLength();
                    int maxTforRequestedCDIs = getmaxLevelforRequestedCDIs(indexes, var, originalDimMax);
                    dimsMgr.getDimMaxT().setLength(maxTforRequestedCDIs);
                } catch (Exception e) {
                    logger.warn("failed to get requested CDIs max T levels. Keep original max T value");
                }
            }
            dimsMgr.setDimMaxT(writeDimension(dimsMgr.getDimMaxT()));
        }
        if (refMax > 0) {//REFMAX DIM
            dimsMgr.setDimRefMax(writeDimension(dimsMgr.getDimension(dim_ID.REFMAX)));
        }
        //STRING DIMS
        dimsMgr.setDimension(dim_ID.STRING_METADATA, writeDimension(dimsMgr.getDimension(dim_ID.STRING_METADATA)));
        if (refMax > 0) {
            dimsMgr.setDimension(dim_ID.STRING_SDNREF, writeDimension(dimsMgr.getDimension(dim_ID.STRING_SDNREF)));
        }
        if (dataMax > 0) {
            dimsMgr.setDimension(dim_ID.STRING_DATA, writeDimension(dimsMgr.getDimension(dim_ID.STRING_DATA)));
        }
    }

    //compute max number of levels for requested CDIs
    private int getmaxLevelforRequestedCDIs(int[] indexes, Variable var, int originalDimMax) throws Exception {
        // Reads the whole coordinate over every input station and every original level. For each
        // selected station it keeps the highest level index whose value is not the fill value and
        // returns that index plus one. With valid levels 0 to 2 and fill at levels 3 and 4 it
        // returns 3. A lone valid level 4 gives 5, and a station with nothing valid gives 1.
        // copyTo1DJavaArray yields a double[] only for DOUBLE data; any other type throws, and the
        // callers catch this and keep the original length.
        Number fillValue = var.findAttribute("_FillValue").getNumericValue();
        int levelMax = 0;
        int stationsNb = input.getDataModel().getInputFileCdiIdList().size();
        Range range_n_station = new Range(0, stationsNb - 1);
        Range range_levels = new Range(0, originalDimMax - 1);
        List<Range> ranges = new ArrayList<>();
        ranges.add(range_n_station);
        ranges.add(range_levels);
        Array readVar = var.read(ranges);
        for (int indexNb = 0; indexNb < indexes.length; indexNb++) {
            Array res = readVar.slice(0, indexes[indexNb]);
            double[] copy = (double[]) res.copyTo1DJavaArray();
            for (int level = 0; level < originalDimMax; level++) {
                double val = copy[level];
                if (val != fillValue.doubleValue() && level > levelMax) {
                    levelMax = level;
                }
            }
        }
        return levelMax + 1;
    }

    /**
     * Returns the dimension owned by the output file. Callers must keep the returned object, not
     * the argument, for use in variable definitions. String dimensions are named after their
     * length, so two of equal length share the one already written.
     */
    private Dimension writeDimension(Dimension dim) {
        logger.debug("write dimension " + dim.getName());
        // Dimensions are looked up by full name, so a second request for a name such as STRING12
        // returns the dimension written by the first request, with its length, instead of adding a
        // duplicate.
        if (outputDims.containsKey(dim.getFullName())) {
            return outputDims.get(dim.getFullName());
        }
        Dimension writtenDim = outputFile.addDimension(dim.getFullName(), dim.getLength(), dim.isUnlimited(), dim.isVariableLength());
        outputDims.put(dim.getFullName(), writtenDim);
        return writtenDim;
    }

    private List<Dimension> getSDNXlinkDimensions(SdnDimensionManager dimsMgr) {
        List<Dimension> listDimensions = new ArrayList<Dimension>();
        // The order INSTANCE, REFMAX, string length must match the (station, reference, 0) index
        // used when writeData fills SDN_XLINK.
        listDimensions.add(instance);
        listDimensions.add(dimsMgr.getRefMax());
        listDimensions.add(dimsMgr.getDimension(dim_ID.STRING_SDNREF));
        return listDimensions;
    }

    /**
     * Copies the input's global attributes with four exceptions. The update date is reset to the
     * current time with an ISO-style offset. The feature type comes from the model, and the
     * conventions come from a constant. The title is dropped and then re-added last from
     * titleComplement, so it is present even when the input has none.
     */
    private void writeGlobalAttributes() {
        List<Attribute> atts = input.getInputFile().getGlobalAttributes();
        Array valuesTitle = null;
        for (Attribute att : atts) {
            if (att.getName().equals(ParameterNames.DATE_UPDATE)) {
                outputFile.addGlobalAttribute(ParameterNames.DATE_UPDATE,
                        DateTools.getLocaleDateAsString("yyyy-MM-dd'T'HH:mm:ssXXX", new Date()));
            } else if (att.getName().equals(ParameterNames.TITLE)) {
                continue;
            } else if (att.getName().equals(ParameterNames.FEATURE_TYPE)) {
                outputFile.addGlobalAttribute(ParameterNames.FEATURE_TYPE, input.getModel().getFeature_type().toString());
            } else if (att.getName().equals(ParameterNames.CONVENTIONS)) {
                outputFile.addGlobalAttribute(ParameterNames.CONVENTIONS, ParameterValues.GLOBAL_ATTR_CONVENTIONS);
            } else {
                outputFile.addGlobalAttribute(att);
            }
        }
        outputFile.addGlobalAttribute(ParameterNames.TITLE, titleComplement);
    }

    private boolean isGeophysicalText(Variable var) {
        // Three or more dimensions means station by level by characters; SDN_XLINK also has three
        // dimensions but holds references, so it is excluded.
        return (var.getDimensions().size() >= 3 && !var.getName().equals(ParameterNames.SDN_XLINK));
    }

    /**
     * Text variables of three or more dimensions are copied by writeTextData. All other variables
     * except SDN_REFERENCE go to the numeric writeData, which itself skips variables with no data
     * for the selected stations. SDN_XLINK is not read from the input but filled from the merged
     * references.
     */
    private void writeData(int[] indexes, HashMap<Integer, List<SdnXLinkReference>> references) throws CFPointException {
        //get all parameters
        List<Variable> vars = input.getInputFile().getVariables();
        Variable varOut = null;
        for (Variable varIn : vars) {
            if (varIn.getDimensions().size() >= 3) {//variables of type char X Y
                // The output variable is null when the variable was left out for lack of data.
                varOut = outputFile.findVariable(varIn.getName());
                if (!varIn.getName().equals(ParameterNames.SDN_XLINK) && varOut != null) {
                    writeTextData(varIn, varOut, indexes);
                }
            } else if (!varIn.getName().equals((ParameterNames.SDN_REFERENCE))) {
                writeData(varIn, indexes);
            }
        }
        //write SDN:XLINK variable
        if (!references.isEmpty()) {
            Variable var = outputFile.findVariable(ParameterNames.SDN_XLINK);
            int[] shape = var.getShape();
            Index index = Index.factory(shape);
            // The array covers every station, reference slot and character, and setString at
            // (station, reference, 0) fills the characters along the last dimension.
            ArrayChar dataOut = (ArrayChar) Array.factory(var.getDataType(), shape);

            int refNb = 0;
            // The references are keyed by the station's position in indexes, which is its row, as
            // for the other variables. A null reference still uses up its slot and leaves that
            // cell unset.
            for (int stNb = 0; stNb < indexes.length; stNb++) {
                refNb = 0;
                List<SdnXLinkReference> currentStationRefs = references.getOrDefault(stNb, new ArrayList<SdnXLinkReference>());
                for (SdnXLinkReference ref : currentStationRefs) {
                    if (ref != null) {
                        index.set(stNb, refNb, 0);
                        logger.trace(var.getName() + " index= " + index + " value= " + ref.toString());
                        dataOut.setString(index, ref.toString());
                    }
                    refNb++;
                }
            }
            try {
                outputFile.write(var.getName(), dataOut);
            } catch (IOException e) {
                logger.error(e.getMessage());
                throw new CFPointException(e.getClass().getName(), e);
            } catch (InvalidRangeException e) {
                logger.error(e.getMessage());
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    private void writeTextData(Variable varIn, Variable varOut, int[] indexes) throws CFPointException {
        int[] inShape = varIn.getShape();
        int[] origin = new int[inShape.length];
        int[] outShape = varOut.getShape();
        // The output has one station per selected station, its MAXZ or MAXT may be trimmed and its
        // string length is the longest selected text. Each read covers one station and one level.
        outShape[0] = indexes.length;
        Index indexOut = Index.factory(outShape);
        // Each read takes one station and one level across the full input string length; the
        // station and level are set in origin inside the loops.
        inShape[0] = 1;
        inShape[1] = 1;

        ArrayChar valuesArray;
        ArrayChar dataOut = (ArrayChar) Array.factory(varIn.getDataType(), outShape);
        try {
            int stNb = 0;
            for (int index : indexes) {
                origin[0] = index;
                logger.trace("station " + index);
                // outShape[1] is the output MAXZ or MAXT length, so levels beyond a trimmed length
                // are never read.
                for (int dataNb = 0; dataNb < outShape[1]; dataNb++) {
                    origin[1] = dataNb;
                    valuesArray = (ArrayChar) varIn.read(origin, inShape);
                    if (!valuesArray.toString().isEmpty()) {
                        logger.trace("get " + valuesArray);
                    }
                    logger.trace("stNb=" + stNb + "  dataNb = " + dataNb + " val= " + valuesArray.toString());
                    indexOut.set(stNb, dataNb, 0);
                    // Output rows follow the order of indexes, so row stNb holds input station
                    // indexes[stNb].
                    dataOut.setString(indexOut, valuesArray.toString());
                }
                stNb++;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new CFPointException(e.getClass().getName(), e);
        }
        try {
            outputFile.write(varIn.getName(), dataOut);
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new CFPointException(e.getClass().getName(), e);
        } catch (InvalidRangeException e) {
            logger.error(e.getMessage());
            throw new CFPointException(e.getClass().getName(), e);
        }

    }

    /**
     * Reads one input row per selected station and streams its values into the output array in row
     * order. The output shape comes from the output variable's dimensions, so it already reflects
     * the station count and any trimmed MAXZ or MAXT. A variable with no dimensions has no origin
     * to set and is read whole.
     */
    private void writeData(Variable var, int[] indexes) throws CFPointException {
        logger.debug("write variable " + var.getName());
        if (input.isVariableContainData(var, indexes)) {
            DataType dataType = var.getDataType();
            int[] shape = var.getShape();
            int[] origin = new int[shape.length];
            int[] outShape = new int[shape.length];
            int dimCpt = 0;
            if (outShape.length > 0) {
                List<Dimension> dims = outputFile.findVariable(var.getName()).getDimensions();
                for (Dimension dim : dims) {
                    outShape[dimCpt] = dim.getLength();
                    dimCpt++;
                }
            }
            Array outValues = Array.factory(var.getDataType(), outShape);
            IndexIterator outIter = outValues.getIndexIterator();

            for (int index : indexes) {
                if (origin.length > 0) {
                    // Only the station axis is narrowed; the other axes keep their input length,
                    // and isCptOk limits how many values of each row are kept.
                    shape[0] = 1;
                    origin[0] = index;
                }
                try {
                    Array inValues = var.read(origin, shape);
                    IndexIterator inIter = inValues.getIndexIterator();
                    int cpt = 0;
                    // With an input MAXZ of 100 trimmed to 40 in the output, only the first 40
                    // values of each station's row are copied before the next station starts.
                    while (inIter.hasNext() && outIter.hasNext() && isCptOk(cpt, outShape)) {
                        Object inValue = inIter.getObjectNext();
                        // SDN_BOT_DEPTH and QC variables keep their values as read. For other
                        // variables, a value equal to the input _FillValue becomes
                        // DEFAULT_FILLVALUE in the variable's type, or stays the same byte for
                        // BYTE. This matches the _FillValue attributes set in createVariables.
                        if (!var.getName().equals(ParameterNames.SDN_BOT_DEPTH) && (!var.getName().endsWith(ParameterNames.SUFFIXE_QC))) {
                            Attribute fillValueAttribute = var.findAttribute("_FillValue");
                            if (fillValueAttribute != null) {
                                Number fillValue = fillValueAttribute.getNumericValue();
                                // The comparison is Number.equals on boxed values, so it matches
                                // only when the attribute's numeric type is the variable's element
                                // type.
                                if (fillValue.equals(inValue)) {
                                    if (dataType == DataType.BYTE) {
                                        inValue = ((Byte) fillValue).byteValue();
                                    } else {
                                        inValue = CFPointUtils.convertValue(var.getDataType(), ParameterValues.DEFAULT_FILLVALUE);
                                    }
                                }
                            }
                        }
                        logger.trace(">> " + inValue);
                        outIter.setObjectNext(inValue);
                        cpt++;
                    }
                } catch (IOException e) {
                    logger.error(e.getClass().getName() + "\r\n" + e);
                    throw new CFPointException(e.getClass().getName(), e);
                } catch (InvalidRangeException e) {
                    logger.error(e.getClass().getName() + "\r\n" + e);
                    throw new CFPointException(e.getClass().getName(), e);
                }
            }
            try {
                outputFile.write(var.getName(), outValues);
            } catch (IOException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            } catch (InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * For arrays of two or more dimensions the count per station is capped at the second
     * dimension's length; for one dimension or none there is no cap.
     */
    private boolean isCptOk(int cpt, int[] shape) {
        if (shape.length > 1) {
            return (cpt < shape[1]);
        } else {
            return true;
        }
    }

    /**
     * The longest reference text across all stations, or 0 for an empty map; it sets the
     * STRING_SDNREF length.
     */
    private int getSdnXLinkDimMax(HashMap<Integer, List<SdnXLinkReference>> references) {
        int maxLength = 0;
        for (Integer key : references.keySet()) {
            for (SdnXLinkReference ref : references.get(key)) {
                if (maxLength < ref.toString().length()) {
                    maxLength = ref.toString().length();
                }
            }
        }
        return maxLength;
    }

    /**
     * The largest reference count held by one station: station 0 with 2 references and station 3
     * with 5 give 5. An empty map gives 0.
     */
    private int getRefMaxNb(HashMap<Integer, List<SdnXLinkReference>> references) {
        int max = 0;
        for (int id : references.keySet()) {
            if (references.get(id).size() > max) {
                max = references.get(id).size();
            }
        }
        return max;
    }

    /**
     * The longest of SDN_LOCAL_CDI_ID, SDN_CRUISE and SDN_STATION over the selected stations only;
     * absent variables are skipped, and 0 is returned when none exists.
     */
    private int getMetadataDimMax(int[] indexes) throws CFPointException {
        int max = 0;
        max = getNewStringDimMaxLength(max, ParameterNames.SDN_LOCAL_CDI_ID, indexes);
        max = getNewStringDimMaxLength(max, ParameterNames.SDN_CRUISE, indexes);
        max = getNewStringDimMaxLength(max, ParameterNames.SDN_STATION, indexes);
        return max;
    }

    /**
     * Reads the whole character variable and takes the string of each selected station's row,
     * returning the larger of currentLength and the longest such string.
     */
    private int getNewStringDimMaxLength(int currentLength, String varName, int[] indexes) throws CFPointException {
        Variable var = input.getInputFile().findVariable(varName);
        if(var == null) {
            return currentLength;
        }
        int[] shape = var.getShape();
        ArrayChar valuesArray;
        try {
            valuesArray = (ArrayChar) var.read(null, shape);
            for (int i = 0; i < indexes.length; i++) {
                String value = valuesArray.getString(indexes[i]);
                if (value.length() > currentLength) {
                    currentLength = value.length();
                }
            }
        } catch (IOException e) {
            logger.error(e.getClass().getName() + "\r\n" + e);
            throw new CFPointException(e.getClass().getName(), e);
        } catch (InvalidRangeException e) {
            logger.error(e.getClass().getName() + "\r\n" + e);
            throw new CFPointException(e.getClass().getName(), e);
        }
        return currentLength;
    }

    /**
     * Reads every level of every selected station, one cell at a time across the full input string
     * length, over the input level count. It returns the longest non-empty text, or 0 when all of
     * it is empty.
     */
    private int getStringDataDimMaxLength(List<Variable> stringDataVars, int[] indexes) throws CFPointException {
        int currentLength = 0;
        for (Variable var : stringDataVars) {
            int[] shape = var.getShape();
            int[] origin = new int[shape.length];
            int[] outShape = new int[]{1, 1, shape[2]};

            ArrayChar valuesArray;
            for (int index : indexes) {
                if (origin.length > 0) {
                    origin[0] = index;
                }
            }
            try {
                for (int i = 0; i < indexes.length; i++) {
                    logger.debug("station " + i);
                    origin[0] = indexes[i];
                    for (int dataNb = 0; dataNb < shape[1]; dataNb++) {
                        origin[1] = dataNb;
                        valuesArray = (ArrayChar) var.read(origin, outShape);
                        if (!valuesArray.toString().isEmpty()) {
                            logger.debug("get " + valuesArray);
                            if (valuesArray.toString().length() > currentLength) {
                                currentLength = valuesArray.toString().length();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            } catch (InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
        return currentLength;
    }

    /**
     * Flushes pending data and closes the file; an IOException from this is logged and rethrown
     * wrapped.
     */
    public void closeOutput() throws CFPointException {
        try {
            outputFile.flush();
            outputFile.close();
        } catch (IOException e) {
            logger.error(e);
            throw new CFPointException(e);
        }
        try {
            outputFile.close();
        } catch (IOException e) {
            logger.error(e);
            throw new CFPointException(e);
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
