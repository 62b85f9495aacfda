/*
 * Builds CF-Point metadata for one glider trajectory from a netCDF file opened by
 * EGOGliderSimpleReader, handing each piece to a CFPointWriterManager bound to the output path.
 * loadCFPointMetadata drives the sequence: global attributes, then dimensions sized from the input
 * TIME dimension, then the fixed SDN variables, then the coordinate variables, then every other
 * input variable that carries an SDN parameter URN. mapVariables is the shared registry: every
 * variable written, including ancillary ones returned by the writer, is stored under its name and
 * later serves as the exclusion set when geophysical variables are chosen. The platform's C17
 * vocabulary entry, looked up by getC17Data, feeds both the SDN_CRUISE attributes and the XLink
 * list.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.CFPointWriterManager;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.SdnGlobalAttribute;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.EGOGliderSimpleReader;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitConversionManager;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCrs;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCruiseVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnEdmoCodeVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnLocalCdiIdVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnStationVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnT;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnX;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnXLinkVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnY;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnZ;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;

public class EGOGliderCFPointMgr {

    private static final Logger logger = LogManager.getLogger(EGOGliderCFPointMgr.class);

    private CFPointWriterManager myCFPointWriterManager;
    private EGOGliderSimpleReader input;
    /**
     * Variables already written, keyed by output variable name. It is passed to setDataValue, and
     * getGeophysicalVariables uses it to skip names that are already present.
     */
    private Map<String, ISdnVariable> mapVariables;
    /**
     * Per-station data handed to the writer's setDataValue. In this class it is only passed
     * through.
     */
    private Map<String, Object> mapStationData;
    /**
     * Stays null until loadSdnDimensions runs, and both dimension helpers dereference it, so the
     * dimensions must be loaded before any variable is built.
     */
    private SdnDimensionManager dims;
    private UnitConversionManager unitConversionManager;

    public EGOGliderCFPointMgr(EGOGliderSimpleReader input, String outputPath,
            String unitsTranslationFileName) throws IOException {

        this.input = input;
        myCFPointWriterManager = new CFPointWriterManager(outputPath);
        mapVariables = new HashMap<>();
        mapStationData = new HashMap<>();

        this.unitConversionManager = UnitConversionManager.getInstance(unitsTranslationFileName);
    }

    private void loadSdnDimensions() {
        // Dimensions are one instance (a single trajectory), no Z maximum, and a T maximum equal
        // to the input TIME length. If the input has no TIME dimension, findDimension returns null
        // and the getLength call throws.
        Integer maxZ = null;
        Integer maxT = input.getInputFile().findDimension(ParameterNames.TIME).getLength();
        dims = new SdnDimensionManager(1, maxZ, maxT);
    }

    /**
     * The XLink variable uses its own shape, [instance, reference count, reference string length],
     * not one from getDimensions.
     */
    private List<Dimension> getSDNXlinkDimensions() {
        List<Dimension> listDimensions = new ArrayList<>();
        listDimensions.add(dims.getDimInstance());
        listDimensions.add(dims.getRefMax());
        listDimensions.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF));
        return listDimensions;
    }

    /**
     * Get a list of xlink values (CDI and C17)
     */
    public List<String> getXlinkList() throws CFPointException {
        try {
            List<String> lst = new ArrayList<>();
            // The input's global "id" serves as the CDI local id. When it is absent, the list
            // holds only the C17 reference.
            Attribute attr = input.getInputFile().findGlobalAttribute("id");
            if (attr != null) {
                SdnXLinkReference refCdi = new SdnXLinkReference();
                String cdiValue = attr.getStringValue();
                refCdi.setAsCdi(input.getEdmoCode(), cdiValue, false);
                lst.add(refCdi.toString());
            }

            // getC17Data throws when the platform has no glider C17 entry, so a list is returned
            // only for recognised glider platforms. The catch below wraps that failure again.
            Map<String, String> c17Data = getC17Data();
            SdnXLinkReference refC17 = new SdnXLinkReference();
            refC17.setAsShipReference(c17Data.get("code"));
            lst.add(refC17.toString());
            return lst;
        } catch (Exception e) {
            throw new CFPointException("Error creating SDN XLinks", e);
        }
    }

    /**
     * Every failure, including runtime ones such as a missing input attribute, is logged and
     * rethrown as a single CFPointException that keeps the cause.
     */
    public void loadCFPointMetadata(String originatorSoftwareName, String originatorSoftwareVersion) throws CFPointException {
        // The order matters. The coordinate variables must exist before the geophysical variables,
        // because each of those carries the coordinates string returned here. The dimensions are
        // loaded before any variable.
        try {
            loadGlobalAttributes(originatorSoftwareName, originatorSoftwareVersion);
            loadSdnDimensions();
            loadSDNVariables();
            String coordinatesRefString = loadCoordinateVariables();
            loadGeophysicalVariables(coordinatesRefString);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            throw new CFPointException("Error creating CFPoint metadata", e);
        }
    }

    private void loadGlobalAttributes(String originatorSoftwareName, String originatorSoftwareVersion) {
        // The same feature type, "trajectory", is used for both the generated title and the global
        // attribute set.
        String inputType = "trajectory";
        String title = SDNTools.getGeneratedByString(Format.CFPOINT, inputType, "", originatorSoftwareName, originatorSoftwareVersion);
        SdnGlobalAttribute globattr = new SdnGlobalAttribute(inputType, title);
        // add globalattr
        globattr.addGlobalAttribute(ParameterNames.EGO_WMO_PLATFORM_CODE, ParameterValues.EGO_WMO_PLATFORM_CODE);
        globattr.addGlobalAttribute(ParameterNames.EGO_SOURCE, ParameterValues.EGO_SOURCE);
        globattr.addGlobalAttribute(ParameterNames.EGO_PRINCIPAL_INVESTIGATOR_EMAIL,
                ParameterValues.EGO_PRINCIPAL_INVESTIGATOR_EMAIL);
        globattr.addGlobalAttribute(ParameterNames.EGO_PROJECT_NAME, ParameterValues.EGO_PROJECT_NAME);
        globattr.addGlobalAttribute(ParameterNames.EGO_DEPLOYMENT_CODE, ParameterValues.EGO_DEPLOYMENT_CODE);
        globattr.addGlobalAttribute(ParameterNames.EGO_DEPLOYMENT_LABEL, ParameterValues.EGO_DEPLOYMENT_LABEL);
        globattr.addGlobalAttribute(ParameterNames.EGO_CITATION, ParameterValues.EGO_CITATION);

        // The EGO attributes above take constant ParameterValues, not values read from the input,
        // so every output carries the same ones. The complete set is passed to the writer once.
        myCFPointWriterManager.addGlobalAttributes(globattr);
    }

    /**
     * load default sdn variables
     */
    private void loadSDNVariables() throws CFPointException {

        // load SDN_EDMO variable
        SdnEdmoCodeVariable sdnEdmoCode = new SdnEdmoCodeVariable(getDimensions(false, false, false));
        // Each variable is registered in mapVariables before it is written. addVariableToCFPoint
        // may also register an ancillary variable returned by the writer.
        mapVariables.put(sdnEdmoCode.getVarName(), sdnEdmoCode);
        addVariableToCFPoint(sdnEdmoCode);
        // load SDN_CRUISE variable
        SdnCruiseVariable sdnCruise = new SdnCruiseVariable(getDimensions(false, true, false), getSdnCruiseLongName());
        // Input global attributes are copied only when present. A present attribute with a null
        // string value is written as an empty string.
        addSimpleAttributeToVariableFromInput("comment", "comment", sdnCruise);
        addSimpleAttributeToVariableFromInput("title", "long_name", sdnCruise);

        // The ship code and label come from the C17 vocabulary, not from the input file, and this
        // throws when no glider entry matches.
        Map<String, String> c17Data = getC17Data();
        sdnCruise.addVariableAttribute("shipcode", c17Data.get("code"));
        sdnCruise.addVariableAttribute("shipname", c17Data.get("name"));

        Attribute attr = input.getInputFile().findGlobalAttribute("time_coverage_start");
        if (attr != null) {
            // Only the date part of the ISO UTC timestamp is kept. For example,
            // "2019-03-04T12:30:00Z" becomes "2019-03-04".
            OffsetDateTime startDateObj = DateTools.getIsoUtcDateTime(attr.getStringValue());
            sdnCruise.addVariableAttribute("start_date", startDateObj.format(DateTimeFormatter.ISO_LOCAL_DATE));
        }

        attr = input.getInputFile().findGlobalAttribute("time_coverage_end");
        if (attr != null) {
            OffsetDateTime endDateObj = DateTools.getIsoUtcDateTime(attr.getStringValue());
            sdnCruise.addVariableAttribute("end_date", endDateObj.format(DateTimeFormatter.ISO_LOCAL_DATE));
        }

        addSimpleAttributeToVariableFromInput("area", "region", sdnCruise);
        // The same input attribute, sdn_edmo_code, fills both the country and the laboratories
        // attributes.
        addSimpleAttributeToVariableFromInput("sdn_edmo_code", "country", sdnCruise);
        addSimpleAttributeToVariableFromInput("sdn_edmo_code", "laboratories", sdnCruise);
        addSimpleAttributeToVariableFromInput("principal_investigator", "chiefscientist", sdnCruise);
        mapVariables.put(sdnCruise.getVarName(), sdnCruise);
        addVariableToCFPoint(sdnCruise);
        // load SDN_STATION variable
        SdnStationVariable sdnStation = new SdnStationVariable(getDimensions(false, true, false));
        mapVariables.put(sdnStation.getVarName(), sdnStation);
        addVariableToCFPoint(sdnStation);
        // load SDN_LOCAL_CDI_ID variable
        SdnLocalCdiIdVariable sdnLocalCdi = new SdnLocalCdiIdVariable(getDimensions(false, true, false), "trajectory_id");
        mapVariables.put(sdnLocalCdi.getVarName(), sdnLocalCdi);
        addVariableToCFPoint(sdnLocalCdi);
        //SdnXLink variable
        SdnXLinkVariable sdnXlink = new SdnXLinkVariable(getSDNXlinkDimensions());
        mapVariables.put(sdnXlink.getVarName(), sdnXlink);
        addVariableToCFPoint(sdnXlink);
    }

    /**
     * The instance dimension is always first, optionally followed by MaxT, then at most one
     * string-length dimension. For example, (true, false, true) gives [instance, maxT,
     * STRING_DATA], while passing both string flags throws.
     */
    private List<Dimension> getDimensions(boolean max, boolean string80, boolean string40) throws CFPointException {
        if (string80 && string40) {
            throw new CFPointException("variable dimension is incorrect: shall be STRING40 OR STRING80");
        }
        List<Dimension> listDimensions = new ArrayList<>();
        listDimensions.add(dims.getDimInstance());
        if (max) {
            listDimensions.add(dims.getDimMaxT());
        }
        if (string80) {
            listDimensions.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA));
        }
        if (string40) {
            listDimensions.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_DATA));
        }
        return listDimensions;
    }

    /**
     * A variable that fails the SDN compliance check stops the whole load with an exception. When
     * the writer creates an ancillary variable, that variable is also registered so later lookups
     * and exclusions see it.
     */
    public void addVariableToCFPoint(ISdnVariable current) throws CFPointException {
        if (current.isSDNCompliant()) {
            ISdnVariable currentAncillary = myCFPointWriterManager.addSdnVariable(current);
            if (currentAncillary != null) {
                mapVariables.put(currentAncillary.getVarName(), currentAncillary);
            }
        } else {
            throw new CFPointException(MessageFormat.format("Variable {0} is not SDN Compliant", current.getVarName()));
        }
    }

    private void addSimpleAttributeToVariableFromInput(String inputName, String outputName, SdnVariable variable) {
        Attribute attr = input.getInputFile().findGlobalAttribute(inputName);
        if (attr != null) {
            String stringValue = attr.getStringValue();
            if (stringValue == null) {
                stringValue = "";
            }
            variable.addVariableAttribute(outputName, stringValue);
        }
    }

    private String getSdnCruiseLongName() {
        return "trajectory grouping label";
    }

    private String loadCoordinateVariables() throws Exception {
        SdnX longitude = null;
        SdnY latitude = null;
        SdnT time = null;
        SdnZ z = null;

        // The Z axis is taken from the input pressure variable. A missing variable or a missing
        // parameter URN makes a later call throw, and loadCFPointMetadata reports that failure.
        Variable zVar = input.getInputFile().findVariable(ParameterNames.EGO_PRES);
        String varName = zVar.getShortName();
        String standardName = getVariableAttributeAsString(zVar, ParameterNames.STANDARD_NAME);
        String longName = getVariableAttributeAsString(zVar, ParameterNames.LONG_NAME);
        String unit = getVariableAttributeAsString(zVar, ParameterNames.UNIT);
        String sdnUomUrn = getP06UrnFromUrn(zVar);
        String sdnUomName = getVariableAttributeAsString(zVar, ParameterNames.SDN_UOM_NAME);
        String sdnParameterUrn = getVariableAttributeAsString(zVar, ParameterNames.SDN_PARAMETER_URN);
        SdnVocabularyManager sdnMgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
        // The P01 code is the text after the last colon; for example, "SDN:P01::PRESPR01" gives
        // "PRESPR01". A URN without a colon is used whole.
        String p01Code = sdnParameterUrn.substring(sdnParameterUrn.lastIndexOf(':') + 1);
        String sdnParameterName = sdnMgr.getP01Label(p01Code);

        // All four coordinates share the shape [instance, maxT].
        longitude = new SdnX(getDimensions(true, false, false));
        latitude = new SdnY(getDimensions(true, false, false));
        time = new SdnT(getDimensions(true, false, false));
        z = new SdnZ(varName, getDimensions(true, false, false), longName, standardName, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName);

        longitude.addDefaultFillValue();
        latitude.addDefaultFillValue();
        time.addDefaultFillValue();
        z.addDefaultFillValue();

        mapVariables.put(longitude.getVarName(), longitude);
        addVariableToCFPoint(longitude);
        mapVariables.put(latitude.getVarName(), latitude);
        addVariableToCFPoint(latitude);

        // add SDN_CRS variable
        SdnCrs crs = new SdnCrs();
        // The CRS variable is written between latitude and time, and its single value is set at
        // once at index 0, 0 with quality byte 0.
        mapVariables.put(crs.getVarName(), crs);
        addVariableToCFPoint(crs);

        byte qv = 0;
        myCFPointWriterManager.setDataValue(dims,
                mapVariables, mapStationData, "crs", ParameterValues.SDN_CRS_DEFAULT_VALUE, qv, 0, 0);

        mapVariables.put(time.getVarName(), time);
        addVariableToCFPoint(time);
        mapVariables.put(z.getVarName(), z);
        addVariableToCFPoint(z);

        // This attribute string is attached to every geophysical variable, so the coordinate
        // variables must be built first.
        return myCFPointWriterManager.getCoordinatesAttributeString(longitude, latitude, z, time);

    }

    /**
     * Returns null when the attribute is absent, and callers rely on that null as the "not
     * present" signal.
     */
    private String getVariableAttributeAsString(Variable var, String attrName) {
        String value = null;
        Attribute attr = var.findAttribute(attrName);
        if (attr != null) {
            value = attr.getStringValue();
        }
        return value;
    }

    /**
     * Parse CFPoint sensor variables and add them to the new file
     */
    private void loadGeophysicalVariables(String coordinates) throws CFPointException {

        Map<String, Variable> mapGeophysicalVariable = getGeophysicalVariables();

        // Iteration follows the input variable order, as kept by the LinkedHashMap. Every input
        // variable with an SDN parameter URN is exported, except those already written as
        // coordinates.
        for (String varCode : mapGeophysicalVariable.keySet()) {
            Variable aVar = mapGeophysicalVariable.get(varCode);
            String unit = getVariableAttributeAsString(aVar, ParameterNames.UNIT);

            DataType dataType = aVar.getDataType();

            // A string-typed input variable gets the STRING_DATA length as a third dimension after
            // [instance, maxT].
            List<Dimension> listGeophysicalDimensions = getDimensions(true, false, aVar.getDataType().isString());

            GeophysicalVariable current;
            try {
                String sdnParameterUrn = getVariableAttributeAsString(aVar, ParameterNames.SDN_PARAMETER_URN);
                SdnVocabularyManager sdnMgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
                // The URN cannot be null here, because getGeophysicalVariables keeps only
                // variables that have it.
                String p01Code = sdnParameterUrn.substring(sdnParameterUrn.lastIndexOf(':') + 1);
                String sdnParameterName = sdnMgr.getP01Label(p01Code);

                current = new GeophysicalVariable(varCode, dataType, listGeophysicalDimensions,
                        getVariableAttributeAsString(aVar, ParameterNames.LONG_NAME),
                        coordinates, unit,
                        sdnParameterUrn, sdnParameterName,
                        getP06UrnFromUrn(aVar), getVariableAttributeAsString(aVar, ParameterNames.SDN_UOM_NAME));
            } catch (SismerToolsException e) {
                // A vocabulary lookup failure ends the load and does not skip just this one
                // variable.
                throw new CFPointException(e);
            }

            if (aVar.getDataType().isString()) {
                // for string variable, just add a "" fill value
                current.addVariableAttribute(ParameterNames.FILLVALUE, "");
            } else {
                // for numeric variable, add the default Fill Value
                try {
                    current.addDefaultFillValue();
                } catch (CFPointException e) {
                    throw e;
                }
            }

            // Registering each variable here has no effect on the current loop, since the
            // candidate map was already built before the loop started.
            mapVariables.put(current.getVarName(), current);
            addVariableToCFPoint(current);
        }
    }

    /**
     * This collects every input variable with an SDN parameter URN, keyed by short name, in file
     * order. Variables without it, such as QC or auxiliary variables, are no parameters, and those
     * already loaded, such as the Z axis, are kept as they are.
     */
    private Map<String, Variable> getGeophysicalVariables() {

        Map<String, Variable> mapGeophysical = new LinkedHashMap<>();

        // The filter runs against mapVariables as it stands now, so it must run after the
        // coordinate and SDN variables are registered.
        for (Variable aVar : input.getInputFile().getVariables()) {
            if (getVariableAttributeAsString(aVar, ParameterNames.SDN_PARAMETER_URN) != null
                    && !mapVariables.containsKey(aVar.getShortName())) {
                mapGeophysical.put(aVar.getShortName(), aVar);
            }
        }

        return mapGeophysical;
    }

    /**
     * Strips whichever of the two P06 headers the units URN starts with, testing P061 first. The
     * result is null when the attribute is missing or has neither header.
     */
    public String getVarP06Code(Variable aVar) {
        String p06Urn = getVariableAttributeAsString(aVar, ParameterNames.SDN_UOM_URN);
        if (p06Urn != null) {
            if (p06Urn.startsWith(ParameterValues.SEMANTIC_HEADER_SDN_P061)) {
                return p06Urn.substring(ParameterValues.SEMANTIC_HEADER_SDN_P061.length());
            } else if (p06Urn.startsWith(ParameterValues.SEMANTIC_HEADER_SDN_P06)) {
                return p06Urn.substring(ParameterValues.SEMANTIC_HEADER_SDN_P06.length());
            }
        }
        return null;
    }

    /**
     * Rebuilds the URN with the P06 header whatever header the input used, so both forms come out
     * in one format. Null passes through.
     */
    public String getP06UrnFromUrn(Variable aVar) {
        String code = getVarP06Code(aVar);
        return code != null ? ParameterValues.SEMANTIC_HEADER_SDN_P06 + code : null;
    }

    /**
     * Return the C17 data from the input NC file
     */
    private Map<String, String> getC17Data() throws CFPointException {
        try {
            Map<String, String> out = new HashMap<>();
            // A missing platform_code attribute makes the next call throw a NullPointerException,
            // which SismerToolsException does not catch. The callers' broader catch blocks turn it
            // into a CFPointException.
            Attribute attr = input.getInputFile().findGlobalAttribute("platform_code");
            SdnVocabularyManager sdnMgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
            // The platform name is upper-cased before the C17 lookup.
            String shipName = attr.getStringValue().toUpperCase();
            // The map holds candidate C17 codes, each mapped to its vocabulary group name.
            Map<String, String> codeGroupMap = sdnMgr.getCodeAndGroupMap("C17", shipName);
            String shipCode = "";
            if (codeGroupMap.isEmpty()) {
                throw new CFPointException("C17 code not found for platform '" + shipName + "'.");
            }
            boolean gliderFound = false;
            for (Map.Entry<String, String> entry : codeGroupMap.entrySet()) {
                // keep the first code belonging to the glider group
                if (entry.getValue().equalsIgnoreCase("sub-surface gliders")) {
                    shipCode = entry.getKey();
                    // Get the Name from the SDN vocabularies (C17)
                    shipName = sdnMgr.getLabel(shipCode, "C17");
                    gliderFound = true;
                    break;
                }
            }
            // throw an exception if the group is not "sub-surface gliders"
            if (!gliderFound) {
                // Here shipName is still the upper-cased input value, because it is only replaced
                // when a glider entry matches.
                throw new CFPointException("C17 code not found for glider platform '" + shipName + "' .");
            }
            out.put("name", shipName);
            out.put("code", shipCode);
            return out;
        } catch (SismerToolsException e) {
            throw new CFPointException("Couldn't retrieve the platform from input data.");
        }
    }
}
