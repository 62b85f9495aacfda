/*
 * Converts an ADCP or CODAS CF-point NetCDF input, read through ADCPSimpleReader, into a netCDF-3
 * SeaDataNet file. write() runs a fixed sequence: it resolves the time reference, the CSR and CDI
 * identifiers and the valid-time flags, then defines dimensions, SeaDataNet metadata variables,
 * coordinate variables, descriptor-driven measurement variables and global attributes, leaves
 * define mode and copies the data. State set early (validFlagIndexes, csr, cdi, localCsrId,
 * inputJulianReference, inQcVar) is read by every later step, so time steps flagged bad are
 * dropped the same way everywhere and the output time dimension holds only the valid ones.
 * Measurement variables come from AdcpVariableDescriptor entries: those naming an input variable
 * are copied directly, the others are derived in named custom cases, and each gets a QC companion.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager.dim_ID;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.ADCPSimpleReader;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitBean;
import fr.lorlerex.seadatanet.cfpoint.util.UnitConversionManager;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.StringTools;
import fr.lorlerex.sismer_tools.csr.CSRListManager;
import fr.lorlerex.sismer_tools.csr.Csr;
import fr.lorlerex.sismer_tools.edmerp.EdmerpEntity;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.Messages;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.IElement;
import sdn.vocabulary.interfaces.VocabularyException;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * CF-POINT simple class to NetCDF-SeaDataNet writer (from ADCP format only)
 */
public class ADCPSimpleWriter {

    private static final Logger logger = LogManager.getLogger(ADCPSimpleWriter.class);

    /**
     * Created by the constructor in define mode; variables and attributes can only be added until
     * write() calls create(), and data can only be written after that call.
     */
    private NetcdfFileWriter outputFile;
    /**
     * Source reader; its format (ADCP or CODAS sub-format) selects dimension names, input variable
     * names and attribute handling throughout the class.
     */
    private ADCPSimpleReader input;
    /**
     * Holds the instance, time, level, string and xlink dimensions; each one is replaced by the
     * dimension actually added to the file, so variables built later reference the written
     * objects.
     */
    private SdnDimensionManager dimsMgr;
    /**
     * Dimensions already added to the output, keyed by full name; writeDimension returns an
     * existing entry instead of adding a second dimension with the same name.
     */
    private Map<String, Dimension> mapOutputDims;
    /**
     * Variables defined by createSdnVariables and createCoordinateVariables, keyed by output name;
     * the second loop of writeData walks it to fill each one. Descriptor variables are not stored
     * here.
     */
    private Map<String, Variable> mapVariables;
    /**
     * Output name to input name, only for entries of mapVariables whose input name differs; any
     * name absent from it is looked up in the input unchanged.
     */
    private Map<String, String> mapInVarNames;
    private String titleComplement;
    /**
     * Filled by createVariables in a fixed order; writeData walks the same list so each variable
     * and its QC companion receive data.
     */
    List<AdcpVariableDescriptor> descriptors;
    /**
     * The single-entry instance dimension, first in every data variable's shape through
     * getBasicDims.
     */
    private Dimension instance;

    /**
     * Result of the CSR lookup for the EDMO code and local id; null when the lookup fails, in
     * which case isCsrValidForSDN is false.
     */
    private Csr csr;

    /**
     * Local CDI identifier built from the input file name by setCdiFromInput; it must be set
     * before createDimensions, which sizes the metadata string and the xlink list from it.
     */
    private String cdi;

    /**
     * Lazy cache for getC17Data; null means the CSR platform fields have not been read yet.
     */
    private Map<String, String> currentC17Data;
    /**
     * Reference date as a Julian chronological day number; every input time offset is added to it
     * before writing.
     */
    private double inputJulianReference;
    /**
     * Coordinates strings keyed by "T" and "TZ", produced by createCoordinateVariables and handed
     * to every descriptor.
     */
    private Map<String, String> mapCoordsListAsString;

    /**
     * Time indexes whose CAS_DATE_FLAG is not the bad value, key and value both the index; null
     * when the input has no such flag variable, meaning every time step is valid.
     */
    private Map<Integer, Integer> validFlagIndexes;

    /**
     * Per-element current flags used to blank velocity values and derive their QC; UVEL_ADCP is
     * read into it when CAS_CURRENT_FLAG is missing, and hasInQcVar then keeps those values from
     * being used as flags.
     */
    private Variable inQcVar;

    /**
     * False when CAS_CURRENT_FLAG is absent; then no value is blanked from flags and every
     * descriptor QC variable is written as all good.
     */
    private boolean hasInQcVar = true;
    /**
     * Output names whose values and QC follow the current flags; only the ADCP sub-format fills
     * it.
     */
    List<String> qcWithValuesList;
    /**
     * First underscore-separated part of the input file name, replaced by the CODAS cruise_id when
     * the CSR lookup fails.
     */
    private String localCsrId;
    /**
     * Starts true; generateCsrId clears it when no CSR is found. When false, the ship, CSR and
     * project xlinks are left out and the cruise variable gets default ship attributes.
     */
    private boolean isCsrValidForSDN = true;

    /**
     * Translation manager obtained from the units file named in the constructor.
     */
    UnitConversionManager unitConversionMgr;

    /**
     * The format decides the title text: the ADCP sub-format puts the input software attribute
     * before its label, CODAS uses its own label and any other format leaves the text empty. The
     * output file is created at once, so a bad path fails here rather than in write().
     */
    public ADCPSimpleWriter(ADCPSimpleReader input, String outputFilePath, String originatorSoftwareName,
                            String originatorSoftwareVersion, String unitsTranslationFileName) throws CFPointException {
        this.input = input;
        String formatType = "";
        switch (input.getFormat()) {
            case CFPOINT_ADCP:
                Attribute software = input.getInputFile().findGlobalAttributeIgnoreCase(ParameterNames.ADCP_SOFTWARE);
                formatType = software.getStringValue() + " " + Messages.oceanSITES;
                break;
            case CFPOINT_CODAS:
                formatType = Messages.codas;
                break;
        }
        this.titleComplement = SDNTools.getConvertedFromSomeNetcdfString(Format.CFPOINT_ADCP, formatType, originatorSoftwareName,
                originatorSoftwareVersion);
        // Clearing the cache makes getC17Data read the CSR platform fields on its first call.
        this.currentC17Data = null;
        this.unitConversionMgr = UnitConversionManager.getInstance(unitsTranslationFileName);

        createOutputFile(outputFilePath);
    }

    /**
     * Creates a new netCDF-3 file in define mode at the given path; an IOException is logged and
     * rethrown as CFPointException with the cause kept.
     */
    private void createOutputFile(String outputFilePath) throws CFPointException {
        try {
            this.outputFile = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, outputFilePath);
        } catch (IOException e) {
            logger.error("error opening output file");
            throw new CFPointException("error opening output file", e);
        }
    }

    /**
     * Needs validFlagIndexes, cdi, csr and localCsrId already set, since the time length, the
     * metadata string length and the xlink list depend on them. The time length is the number of
     * valid time steps when date flags exist, else the input time dimension length; the level
     * length is always the input level dimension length. For example, 100 input times of which 3
     * are flagged bad give a time dimension of 97.
     */
    private void createDimensions() throws CFPointException {
        this.mapOutputDims = new HashMap<>();
        String tDimName = "";
        String zDimName = "";
        // Dimension names differ between the ADCP and CODAS sub-formats; the rest of the method
        // only uses these names.
        switch (input.getFormat()) {
            case CFPOINT_ADCP:
                tDimName = ParameterNames.ADCP_N_DATE_TIME;
                zDimName = ParameterNames.ADCP_N_LEVEL;
                break;
            case CFPOINT_CODAS:
                tDimName = ParameterNames.CODAS_N_DATE_TIME;
                zDimName = ParameterNames.CODAS_N_LEVEL;
                break;
        }
        Integer maxT = null;
        Integer maxZ = null;
        if (validFlagIndexes != null) {
            maxT = validFlagIndexes.size();
        } else {
            maxT = input.getInputFile().findDimension(tDimName).getLength();
        }

        maxZ = input.getInputFile().findDimension(zDimName).getLength();

        // One instance, with the level and time lengths found above.
        this.dimsMgr = new SdnDimensionManager(1, maxZ, maxT);

        // create instance
        this.instance = this.dimsMgr.getDimInstance();
        // Each dimension goes through writeDimension and the returned object is stored back in the
        // manager, so variables later built from the manager use dimensions that belong to the
        // output file.
        this.instance = writeDimension(this.instance);
        this.dimsMgr.setDimInstance(this.instance);
        ///////////////////////////////////////////
        // create max_T if input has max_T
        if (this.input.getInputFile().findDimension(tDimName) != null) {
            this.dimsMgr.getDimMaxT().setLength(maxT);
            this.dimsMgr.setDimMaxT(writeDimension(this.dimsMgr.getDimMaxT()));
        }

        // create max_Z if input has max_Z
        if (this.input.getInputFile().findDimension(zDimName) != null) {
            this.dimsMgr.getDimMaxZ().setLength(maxZ);
            this.dimsMgr.setDimMaxZ(writeDimension(this.dimsMgr.getDimMaxZ()));
        }

        ///////////////////////////////////////////
        // create string_metadata
        int metadataMAX = this.getMetadataDimMax();
        // The dimension name carries its length: a longest metadata text of 20 characters gives
        // STRING20.
        this.dimsMgr.updateDimension(dim_ID.STRING_METADATA, "STRING" + metadataMAX, metadataMAX);
        this.dimsMgr.setDimension(dim_ID.STRING_METADATA,
                this.writeDimension(this.dimsMgr.getDimension(dim_ID.STRING_METADATA)));
        // create string_data
        int dataMax = getStringDataDimMaxLength();
        // getStringDataDimMaxLength returns 15, so this branch always runs and DATE_TIME_UTC gets
        // its string dimension; when the metadata length is also 15 both names are STRING15 and
        // writeDimension reuses one dimension.
        if (dataMax > 0) {
            this.dimsMgr.updateDimension(dim_ID.STRING_DATA, "STRING" + dataMax, dataMax);
            this.dimsMgr.setDimension(dim_ID.STRING_DATA,
                    this.writeDimension(this.dimsMgr.getDimension(dim_ID.STRING_DATA)));
        }
        ///////////////////////////////////////////
        // create xlink and related strings
        int refMax = 2;
        // The xlink list is built here only to size REFMAX and the reference string; writeData
        // builds it again to fill SDN_XLINK, so both calls must give the same entries.
        List<String> xLinkList = getXlinkList();
        refMax = xLinkList.size();
        // The list always starts with the CDI reference, so it is never empty here; its longest
        // entry sets the STRING<n> length of the reference dimension.
        int refMaxLength = xLinkList.stream().mapToInt(String::length).max().orElse(-1);
        this.dimsMgr.updateDimension(dim_ID.REFMAX, ParameterNames.REFMAX, refMax);
        this.dimsMgr.setDimRefMax(this.writeDimension(this.dimsMgr.getDimension(dim_ID.REFMAX)));
        this.dimsMgr.updateDimension(dim_ID.STRING_SDNREF, "STRING" + refMaxLength, refMaxLength);
        this.dimsMgr.setDimension(dim_ID.STRING_SDNREF,
                this.writeDimension(this.dimsMgr.getDimension(dim_ID.STRING_SDNREF)));

    }

    /**
     * Defines the EDMO code over instance, the cruise, station and local CDI texts over instance
     * and STRING_METADATA, and the xlink matrix. Must run after createDimensions and after
     * mapVariables exists; each variable is registered in mapVariables so writeData fills it.
     */
    private void createSdnVariables() throws CFPointException {

        String varName = ParameterNames.SDN_EDMO_CODE;
        Variable var = outputFile.addVariable(varName, DataType.INT, getDimensions(false, false, false, false));
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.SDN_EDMO_CODE_LONG_NAME);
        mapVariables.put(varName, var);
        // Var CRUISE
        varName = ParameterNames.SDN_CRUISE;
        var = outputFile.addVariable(varName, DataType.CHAR, getDimensions(false, false, true, false));
        // Without a valid CSR the cruise is described by the local CSR id and a placeholder ship
        // code and name; getC17Data is reached only when the CSR was found, since it reads csr
        // fields.
        String csrLongName = localCsrId;
        String c17Code = "ZZ99";
        String c17Name = "Unknown";
        if (isCsrValidForSDN) {
            Map<String, String> c17Data = this.getC17Data();
            csrLongName = csr.getCruisename();
            c17Code = c17Data.get("code");
            c17Name = c17Data.get("name");
        }
        outputFile.addVariableAttribute(varName, "long_name", csrLongName);
        outputFile.addVariableAttribute(varName, "shipcode", c17Code);
        outputFile.addVariableAttribute(varName, "shipname", c17Name);
        mapVariables.put(varName, var);
        // Var STATION
        varName = ParameterNames.SDN_STATION;
        var = outputFile.addVariable(varName, DataType.CHAR, getDimensions(false, false, true, false));
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_LONG_NAME, ParameterValues.SDN_STATION_LONG_NAME);
        mapVariables.put(varName, var);
        // Var LOCAL_CDI_ID
        varName = ParameterNames.SDN_LOCAL_CDI_ID;
        var = outputFile.addVariable(varName, DataType.CHAR, getDimensions(false, false, true, false));
        // Marks this variable as the CF identifier of the trajectory-profile feature.
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_CF_ROLE, "trajectoryprofile_id");
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_LONG_NAME, ParameterValues.SDN_LOCAL_CDI_ID);
        mapVariables.put(varName, var);
        // Var XLINK
        varName = ParameterNames.SDN_XLINK;
        // Shape instance × REFMAX × STRING_SDNREF: one text row per xlink reference.
        var = outputFile.addVariable(varName, DataType.CHAR, getSDNXlinkDimensions());
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_LONG_NAME, ParameterValues.SDN_XLINK_LONG_NAME);
        mapVariables.put(varName, var);
    }

    /**
     * Null when the global attribute is missing; the name match is exact, unlike
     * findGlobalAttributeIgnoreCase used elsewhere in the class.
     */
    private String getGlobalAttributeAsString(String attrName) {
        String value = null;
        Attribute attr = input.getInputFile().findGlobalAttribute(attrName);
        if (attr != null) {
            value = attr.getStringValue();
        }
        return value;
    }

    private Number getGlobalAttributeAsNumber(String attrName) {
        Number value = null;
        Attribute attr = input.getInputFile().findGlobalAttribute(attrName);
        if (attr != null) {
            value = attr.getNumericValue();
        }
        return value;
    }

    /**
     * Null when the variable has no attribute of that name.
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
     * Numeric form of a variable attribute or null; the writers compare input elements with this
     * value through equals, so a null input fill means no element is treated as fill.
     */
    private Number getVariableAttributeAsNumber(Variable var, String attrName) {
        Number value = null;
        Attribute attr = var.findAttribute(attrName);
        if (attr != null) {
            value = attr.getNumericValue();
        }
        return value;
    }

    /**
     * Strips whichever SDN units header the units URN starts with, testing the P061 header before
     * the P06 one; null when the attribute is missing or neither header matches.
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
     * Rebuilds the URN with the P06 header from the stripped code, so a URN stored under the P061
     * header comes back under the P06 header; null when no code is found.
     */
    public String getP06UrnFromUrn(Variable aVar) {

        String code = getVarP06Code(aVar);
        return (code != null) ? ParameterValues.SEMANTIC_HEADER_SDN_P06 + code : null;
    }

    /**
     * Defines longitude, latitude, their shared position QC, the CRS grid-mapping scalar, time
     * with its QC, and depth (PROFZ) with its QC, all registered in mapVariables. Position and
     * time span instance and time; PROFZ and its QC also span levels. Returns the coordinates
     * strings that createVariables attaches to time-only ("T") and time-and-level ("TZ")
     * variables.
     */
    private Map<String, String> createCoordinateVariables() throws Exception {

        String varName = ParameterNames.LONGITUDE;

        // longitude
        Variable var = outputFile.addVariable(varName, DataType.DOUBLE, getDimensions(true, false, false, false));
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.LONGITUDE_LONG_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN,
                ParameterValues.LONGITUDE_SDN_PARAMETER_URN);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME,
                ParameterValues.LONGITUDE_SDN_PARAMETER_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, ParameterValues.LONGITUDE_SDN_UOM_URN);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, ParameterValues.LONGITUDE_SDN_UOM_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.UNIT, ParameterValues.LONGITUDE_UNIT);
        outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME,
                ParameterValues.LONGITUDE_STANDARD_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.AXIS, ParameterValues.LONGITUDE_AXIS);
        // Latitude and longitude name one shared QC variable as their ancillary variable.
        outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE,
                ParameterNames.POSITION_SEADATANET_QC);
        outputFile.addVariableAttribute(varName, ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
        outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE,
                Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
        mapVariables.put(varName, var);

        // latitude
        varName = ParameterNames.LATITUDE;
        var = outputFile.addVariable(varName, DataType.DOUBLE, getDimensions(true, false, false, false));
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.LATITUDE_LONG_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN,
                ParameterValues.LATITUDE_SDN_PARAMETER_URN);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME,
                ParameterValues.LATITUDE_SDN_PARAMETER_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, ParameterValues.LATITUDE_SDN_UOM_URN);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, ParameterValues.LATITUDE_SDN_UOM_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.UNIT, ParameterValues.LATITUDE_UNIT);
        outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME,
                ParameterValues.LATITUDE_STANDARD_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.AXIS, ParameterValues.LATITUDE_AXIS);
        outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE,
                ParameterNames.POSITION_SEADATANET_QC);
        outputFile.addVariableAttribute(varName, ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
        outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE,
                Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
        mapVariables.put(varName, var);

        // qc longitude and latitude
        varName = ParameterNames.POSITION_SEADATANET_QC;
        var = outputFile.addVariable(varName, DataType.BYTE, getDimensions(true, false, false, false));
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.ANCILLARY_LONG_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.CONVENTIONS, ParameterValues.ANCILLARY_CONVENTION);
        // Byte 57 is the fill value of every QC variable defined here; getQcFromCasCurrentFlag
        // returns it for flag 7 and isBad3DValue tests for it.
        outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_CONVENTIONS_URN,
                ParameterValues.ANCILLARY_SDN_CONVENTIONS);
        Attribute qcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
        outputFile.addVariableAttribute(varName, qcValueAttr);
        outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS, AncillaryVariable.getFlagMeanings());
        mapVariables.put(varName, var);

        // grid_mapping
        varName = ParameterNames.CRS;
        // An empty dimension list makes CRS a scalar; writeData stores 0 in it.
        var = outputFile.addVariable(varName, DataType.INT, new ArrayList<Dimension>());
        outputFile.addVariableAttribute(varName, ParameterNames.CRS_GRID_MAPPING_NAME,
                ParameterValues.SDN_CRS_GRID_MAPPING_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.CRS_EPSG_CODE, ParameterValues.SDN_CRS_ESPSG_CODE);
        outputFile.addVariableAttribute(varName, ParameterNames.CRS_SEMI_MAJOR_AXIS,
                ParameterValues.SDN_CRS_SEMI_MAJOR_AXIS);
        outputFile.addVariableAttribute(varName, ParameterNames.CRS_INVERSE_FLATTENING,
                ParameterValues.SDN_CRS_INVERSE_FLATTENING);
        mapVariables.put(varName, var);

        // Time
        varName = ParameterNames.TIME;
        var = outputFile.addVariable(varName, DataType.DOUBLE, getDimensions(true, false, false, false));
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.TIME_LONG_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN,
                ParameterValues.TIME_SDN_PARAMETER_URN);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME,
                ParameterValues.TIME_SDN_PARAMETER_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, ParameterValues.TIME_SDN_UOM_URN);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, ParameterValues.TIME_SDN_UOM_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.UNIT, ParameterValues.TIME_UNIT);
        outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME, ParameterValues.TIME_STANDARD_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.AXIS, ParameterValues.TIME_AXIS);
        outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE, varName + ParameterNames.SUFFIXE_QC);
        outputFile.addVariableAttribute(varName, ParameterNames.CALENDAR, ParameterValues.TIME_CALENDAR);
        outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE,
                Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
        mapVariables.put(varName, var);
        // time qc
        varName = ParameterNames.TIME + ParameterNames.SUFFIXE_QC;
        var = outputFile.addVariable(varName, DataType.BYTE, getDimensions(true, false, false, false));
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.ANCILLARY_LONG_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.CONVENTIONS, ParameterValues.ANCILLARY_CONVENTION);
        outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_CONVENTIONS_URN,
                ParameterValues.ANCILLARY_SDN_CONVENTIONS);
        Attribute timeQcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
        outputFile.addVariableAttribute(varName, timeQcValueAttr);
        outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS, AncillaryVariable.getFlagMeanings());
        mapVariables.put(varName, var);

        // profz
        SdnVocabularyManager mgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
        varName = ParameterNames.PROFZ;
        var = outputFile.addVariable(varName, DataType.FLOAT, getDimensions(true, true, false, false));
        // get Units
        String p01Label = ExternalResourcesManager.getInstance().getSdnVocabularyManager()
                .getP01Label(SDNTools.getCodeWithoutSdnPrefix(ParameterValues.PROFZ_SDN_PARAMETER_URN));
        IElement p06Element = mgr
                .getP06OfP01(SDNTools.getCodeWithoutSdnPrefix(ParameterValues.PROFZ_SDN_PARAMETER_URN));
        // The unit URN is rebuilt by putting the P06 header before the key returned for the P01
        // code.
        String p06Code = ParameterValues.SEMANTIC_HEADER_SDN_P06 + p06Element.getKey();
        String p06Label = p06Element.getLabel();
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.PROFZ_LONG_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN,
                ParameterValues.PROFZ_SDN_PARAMETER_URN);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME, p01Label);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, p06Code);
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, p06Label);
        outputFile.addVariableAttribute(varName, ParameterNames.UNIT, "meters");
        outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME, ParameterValues.PROFZ_STANDARD_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.AXIS, ParameterValues.Z_AXIS);
        outputFile.addVariableAttribute(varName, ParameterNames.POSITIVE, ParameterValues.Z_POSITIVE_DOWN);
        outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE, varName + ParameterNames.SUFFIXE_QC);
        outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE,
                Float.valueOf(ParameterValues.DEFAULT_FILLVALUE));
        mapVariables.put(varName, var);

        // profz qc
        varName = ParameterNames.PROFZ + ParameterNames.SUFFIXE_QC;
        var = outputFile.addVariable(varName, DataType.BYTE, getDimensions(true, true, false, false));
        outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.ANCILLARY_LONG_NAME);
        outputFile.addVariableAttribute(varName, ParameterNames.CONVENTIONS, ParameterValues.ANCILLARY_CONVENTION);
        outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
        outputFile.addVariableAttribute(varName, ParameterNames.SDN_CONVENTIONS_URN,
                ParameterValues.ANCILLARY_SDN_CONVENTIONS);
        Attribute profzQcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
        outputFile.addVariableAttribute(varName, profzQcValueAttr);
        outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS, AncillaryVariable.getFlagMeanings());
        mapVariables.put(varName, var);
        // Coordinates text lists variables by output name; time-and-level variables add PROFZ
        // between time and latitude.
        Map<String, String> mapDims = new HashMap<>();
        mapDims.put("T", ParameterNames.TIME + " " + ParameterNames.LATITUDE + " " + ParameterNames.LONGITUDE);
        mapDims.put("TZ", ParameterNames.TIME + " " + ParameterNames.PROFZ + " " + ParameterNames.LATITUDE + " "
                + ParameterNames.LONGITUDE);

        return mapDims;
    }

    /**
     * Picks input variable names per sub-format, then builds one descriptor per output parameter
     * whose input is present. Eight inputs are mandatory: ship east and north velocities,
     * transducer temperature, heading, current east and north velocities, percent good and echo
     * intensity; a missing one throws with its input name. Optional inputs add a descriptor only
     * when found. Each descriptor then defines its variable and QC variable in the file, in list
     * order.
     */
    private void createVariables(Map<String, String> mapCoordsListAsString) throws CFPointException, SismerToolsException {
        SdnVocabularyManager mgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
        String mandatoryInputVarMissingMsg = "The mandatory variable \"%s\" was not found in the input file.";
        descriptors = new ArrayList<>();
        
        // Keys are the ADCP input names; values are the names looked up in the file for the
        // current sub-format.
        Map<String, String> inputVariableNames = new HashMap<>();
        switch (input.getFormat()) {
            case CFPOINT_ADCP:
                inputVariableNames.put("UVEL_SHIP", "UVEL_SHIP");
                inputVariableNames.put("VVEL_SHIP", "VVEL_SHIP");
                inputVariableNames.put("TEMP_ADCP", "TEMP_ADCP");
                inputVariableNames.put("HDG", "HDG");
                inputVariableNames.put("UVEL_ADCP", "UVEL_ADCP");
                inputVariableNames.put("VVEL_ADCP", "VVEL_ADCP");
                inputVariableNames.put("PGOOD_ADCP", "PGOOD_ADCP");
                inputVariableNames.put("ECI", "ECI");
                inputVariableNames.put("NB_ENS_AVE", "NB_ENS_AVE");
                break;
            case CFPOINT_CODAS:
                inputVariableNames.put("UVEL_SHIP", "uship");
                inputVariableNames.put("VVEL_SHIP", "vship");
                inputVariableNames.put("TEMP_ADCP", "tr_temp");
                inputVariableNames.put("HDG", "heading");
                inputVariableNames.put("UVEL_ADCP", "u");
                inputVariableNames.put("VVEL_ADCP", "v");
                inputVariableNames.put("PGOOD_ADCP", "pg");
                inputVariableNames.put("ECI", "amp");
                inputVariableNames.put("NB_ENS_AVE", "num_pings");
                break;
        }

        // Ensemble duration needs both start and end time variables; writeData derives it from
        // their difference, so the descriptor names no input variable.
        if (input.getInputFile().findVariable("JULD_j1") != null
                && input.getInputFile().findVariable("JULD_j2") != null) {
            // ENS_DUR T_YM_dS__
            descriptors.add(new AdcpVariableDescriptor("ENS_DUR", "Ensemble duration", "", this.getTDims(),
                    "SDN:P01::AZDRZZ01", null, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), null));
        }

        // Both branches define the same DATE_TIME_UTC text variable over instance, time and
        // STRING_DATA; writeData picks its source by sub-format, not by which branch ran here. The
        // 15-character pattern YYYYMMDDThhmmss matches the STRING_DATA length of 15.
        if (input.getInputFile().findVariable("DATE_TIME_UTC") != null) {
            UnitBean unit = new UnitBean("SDN:P06::TISO", "ISO8601", "YYYYMMDDThhmmss");
            descriptors.add(new AdcpVariableDescriptor("DATE_TIME_UTC", "Date and time at ISO format", "time",
                    this.getTStringDims(), "SDN:P01::DTUT8601", unit, DataType.CHAR, mapCoordsListAsString.get("T"),
                    "", null));
        } else if (input.getInputFile().findVariable("time") != null) {
            UnitBean unit = new UnitBean("SDN:P06::TISO", "ISO8601", "YYYYMMDDThhmmss");
            descriptors.add(new AdcpVariableDescriptor("DATE_TIME_UTC", "Date and time at ISO format", "time",
                    this.getTStringDims(), "SDN:P01::DTUT8601", unit, DataType.CHAR, mapCoordsListAsString.get("T"),
                    "", null));
        }

        if (input.getInputFile().findVariable(inputVariableNames.get("UVEL_SHIP")) != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("USHIP", "Eastward ship velocity", "platform_speed_wrt_ground",
                    this.getTDims(), "SDN:P01::APEWZZ01", unit, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), inputVariableNames.get("UVEL_SHIP")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("UVEL_SHIP")));
        }

        if (input.getInputFile().findVariable(inputVariableNames.get("VVEL_SHIP")) != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("VSHIP", "Northward ship velocity",
                    "platform_speed_wrt_ground", this.getTDims(), "SDN:P01::APNSZZ01", unit, DataType.FLOAT,
                    mapCoordsListAsString.get("T"), Float.valueOf(-99999.0F),
                    inputVariableNames.get("VVEL_SHIP")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("VVEL_SHIP")));
        }

        if (input.getInputFile().findVariable(inputVariableNames.get("TEMP_ADCP")) != null) {
            descriptors.add(new AdcpVariableDescriptor("TR_TEMP", "ADCP transducer temperature", "",
                    this.getTDims(), "SDN:P01::TEMPTADC",
                    null, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), inputVariableNames.get("TEMP_ADCP")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("TEMP_ADCP")));
        }

        if (input.getInputFile().findVariable(inputVariableNames.get("HDG")) != null) {
            descriptors.add(new AdcpVariableDescriptor("HEADING", "Ship Heading", "platform_orientation",
                    this.getTDims(), "SDN:P01::HEADCM01",
                    null, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), inputVariableNames.get("HDG")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("HDG")));
        }

        if (input.getInputFile().findVariable("PTCH") != null) {
            descriptors.add(new AdcpVariableDescriptor("PITCH", "Ship Pitch", "platform_pitch",
                    this.getTDims(), "SDN:P01::PTCHEI01",
                    null, DataType.FLOAT, mapCoordsListAsString.get("T"), Float.valueOf(-99999.0F),
                    "PTCH"));
        }

        if (input.getInputFile().findVariable("ROLL") != null) {
            descriptors.add(new AdcpVariableDescriptor("ROLL", "Ship Roll",
                    "platform_roll", this.getTDims(), "SDN:P01::ROLLEI01",
                    null, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), "ROLL"));
        }

        // Ping count is optional in both sub-formats; no error is raised when its input is
        // missing.
        if (input.getInputFile().findVariable(inputVariableNames.get("NB_ENS_AVE")) != null) {
            descriptors.add(new AdcpVariableDescriptor("NB_PINGS_PER_ENS", "Number of pings averaged per ensembles",
                    "", this.getTDims(), "SDN:P01::PNGCNT01", null, DataType.FLOAT,
                    mapCoordsListAsString.get("T"), Float.valueOf(-99999.0F),
                    inputVariableNames.get("NB_ENS_AVE")));

        }
        // U_BOTTOM, V_BOTTOM and BOTTOM_DEPTH name no input variable: writeData negates the
        // bottom-track velocities and adds the transducer offset to RNG_BOTTOM.
        if (input.getInputFile().findVariable("U_BOTTOM") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("U_BOTTOM", "Bottom Track Eastward velocity",
                    "platform_speed_wrt_ground", this.getTDims(), "SDN:P01::APEWBT01", unit, DataType.FLOAT,
                    mapCoordsListAsString.get("T"), Float.valueOf(-99999.0F), null));

        }

        if (input.getInputFile().findVariable("V_BOTTOM") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("V_BOTTOM", "Bottom Track Northward velocity",
                    "platform_speed_wrt_ground", this.getTDims(), "SDN:P01::APNSBT01", unit, DataType.FLOAT,
                    mapCoordsListAsString.get("T"), Float.valueOf(-99999.0F), null));

        }
        if (input.getInputFile().findVariable("W_BOTTOM") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("W_BOTTOM", "Bottom Track vertical velocity", "", this.getTDims(),
                    "SDN:P01::APZABT01", unit, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), "W_BOTTOM"));

        }

        if (input.getInputFile().findVariable("RNG_BOTTOM") != null) {
            descriptors.add(new AdcpVariableDescriptor("BOTTOM_DEPTH", "Bottom depth",
                    "sea_floor_depth_below_sea_surface", this.getTDims(), "SDN:P01::MBANZZZZ", null, DataType.FLOAT,
                    mapCoordsListAsString.get("T"), Float.valueOf(-99999.0F), null));

        }

        // Current velocity variables span time and levels and take the TZ coordinates.
        if (input.getInputFile().findVariable(inputVariableNames.get("UVEL_ADCP")) != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("UCUR", "Eastward absolute ADCP current velocity",
                    "eastward_sea_water_velocity", this.getTZDims(), "SDN:P01::LCEWAS01", unit, DataType.FLOAT,
                    mapCoordsListAsString.get("TZ"), Float.valueOf(-99999.0F),
                    inputVariableNames.get("UVEL_ADCP")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("UVEL_ADCP")));
        }

        if (input.getInputFile().findVariable(inputVariableNames.get("VVEL_ADCP")) != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("VCUR", "Northward absolute ADCP current velocity",
                    "northward_sea_water_velocity", this.getTZDims(), "SDN:P01::LCNSAS01", unit, DataType.FLOAT,
                    mapCoordsListAsString.get("TZ"), Float.valueOf(-99999.0F),
                    inputVariableNames.get("VVEL_ADCP")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("VVEL_ADCP")));
        }

        if (input.getInputFile().findVariable("WVEL_ADCP") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("WCUR", "Vertical absolute ADCP current velocity",
                    "upward_sea_water_velocity", this.getTZDims(), "SDN:P01::LRZAAS01", unit, DataType.FLOAT,
                    mapCoordsListAsString.get("TZ"), Float.valueOf(-99999.0F),
                    "WVEL_ADCP"));

        }

        if (input.getInputFile().findVariable("EVEL_ADCP") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(
                    new AdcpVariableDescriptor("ECUR", "Absolute ADCP current velocity error", "", this.getTZDims(),
                            "SDN:P01::LERRAS01", unit, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                            Float.valueOf(-99999.0F), "EVEL_ADCP"));
        }

        if (input.getInputFile().findVariable(inputVariableNames.get("PGOOD_ADCP")) != null) {
            descriptors.add(new AdcpVariableDescriptor("PGOOD", "Percentage of good data with 4 beams",
                    "proportion_of_acceptable_signal_returns_from_acoustic_instrument_in_sea_water",
                    this.getTZDims(), "SDN:P01::PCGDSA01",
                    null, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                    Float.valueOf(-99999.0F), inputVariableNames.get("PGOOD_ADCP")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("PGOOD_ADCP")));
        }

        if (input.getInputFile().findVariable(inputVariableNames.get("ECI")) != null) {
            descriptors.add(new AdcpVariableDescriptor("ECI", "Mean echo Intensity", "", this.getTZDims(),
                    "SDN:P01::TNIHSBAV", null, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                    Float.valueOf(-99999.0F), inputVariableNames.get("ECI")));
        } else {
            throw new CFPointException(String.format(mandatoryInputVarMissingMsg, inputVariableNames.get("ECI")));
        }

        if (input.getInputFile().findVariable("ECI_B1") != null) {
            descriptors.add(new AdcpVariableDescriptor("ECI_B1", "Mean echo Intensity for beam 1", "",
                    this.getTZDims(), "SDN:P01::TNIHSB01",
                    null, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                    Float.valueOf(-99999.0F), "ECI_B1"));
        }

        if (input.getInputFile().findVariable("ECI_B2") != null) {
            descriptors.add(new AdcpVariableDescriptor("ECI_B2", "Mean echo Intensity for beam 2", "",
                    this.getTZDims(), "SDN:P01::TNIHSB02",
                    null, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                    Float.valueOf(-99999.0F), "ECI_B2"));
        }

        if (input.getInputFile().findVariable("ECI_B3") != null) {
            descriptors.add(new AdcpVariableDescriptor("ECI_B3", "Mean echo Intensity for beam 3", "",
                    this.getTZDims(), "SDN:P01::TNIHSB03",
                    null, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                    Float.valueOf(-99999.0F), "ECI_B3"));
        }

        if (input.getInputFile().findVariable("ECI_B4") != null) {
            descriptors.add(new AdcpVariableDescriptor("ECI_B4", "Mean echo Intensity for beam 4", "",
                    this.getTZDims(), "SDN:P01::TNIHSB04",
                    null, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                    Float.valueOf(-99999.0F), "ECI_B4"));
        }

        if (input.getInputFile().findVariable("CORR") != null) {
            descriptors.add(new AdcpVariableDescriptor("CORR", "Correlation", "", this.getTZDims(),
                    "SDN:P01::CMAGZZ06", null, DataType.FLOAT,
                    mapCoordsListAsString.get("TZ"), Float.valueOf(-99999.0F), "CORR"));
        }

        if (input.getInputFile().findVariable("VError") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("VERROR", "Horizontal Velocity precision", "",
                    this.getTZDims(), "SDN:P01::VVERRIP1", unit, DataType.FLOAT, mapCoordsListAsString.get("TZ"),
                    Float.valueOf(-99999.0F), "VError"));
        }

        // BATHY uses metres and gets an extra atlas attribute below, copied from the input
        // long_name.
        if (input.getInputFile().findVariable("BATHY") != null) {
            UnitBean unit = new UnitBean("SDN:P06::ULAA", "Metres", "meters");
            descriptors.add(new AdcpVariableDescriptor("BATHY", "Bottom depth given by a digital atlas",
                    "sea_floor_depth_below_sea_surface", this.getTDims(), "SDN:P01::MBANDVGR", unit, DataType.FLOAT,
                    mapCoordsListAsString.get("T"), Float.valueOf(-99999.0F), "BATHY"));
        }

        if (input.getInputFile().findVariable("U_TIDE") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("UTIDE", "Eastward tide Velocity", "", this.getTDims(),
                    "SDN:P01::LCEWTIM1", unit, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), "U_TIDE"));
        }

        if (input.getInputFile().findVariable("V_TIDE") != null) {
            UnitBean unit = new UnitBean("SDN:P06::UVAA", "Metres per second", "meter/second");
            descriptors.add(new AdcpVariableDescriptor("VTIDE", "Northward tide Velocity", "", this.getTDims(),
                    "SDN:P01::LCNSTIM1", unit, DataType.FLOAT, mapCoordsListAsString.get("T"),
                    Float.valueOf(-99999.0F), "V_TIDE"));
        }

        // create SDN variables
        for (AdcpVariableDescriptor adcpVariableDescriptor : descriptors) {
            try {
                // createVariable and createQcVariable add the variable and its QC companion to the
                // file; vocabulary or tool errors on the main variable are rethrown as
                // CFPointException naming the variable.
                adcpVariableDescriptor.createVariable(mgr, outputFile);
                // add var atlas if variable BATHY

                if (adcpVariableDescriptor.getName().equals("BATHY")) {
                    // The BATHY input exists here because its descriptor was only added when the
                    // variable was found.
                    Variable inVar = input.getInputFile().findVariable("BATHY");
                    outputFile.addVariableAttribute(adcpVariableDescriptor.getName(), "atlas",
                            inVar.findAttribute(ParameterNames.LONG_NAME).getStringValue());
                }
                // add var tide if variable UTIDE or VTIDE
                if (adcpVariableDescriptor.getName().equals("UTIDE")) {
                    Variable inVar = input.getInputFile().findVariable("U_TIDE");
                    // The tidal model attribute is added only when the input carries type_tide.
                    if (inVar.findAttribute("type_tide") != null) {
                        outputFile.addVariableAttribute(adcpVariableDescriptor.getName(), "tidal_model",
                                inVar.findAttribute("type_tide").getStringValue());
                    }
                }

                if (adcpVariableDescriptor.getName().equals("VTIDE")) {
                    Variable inVar = input.getInputFile().findVariable("V_TIDE");
                    if (inVar.findAttribute("type_tide") != null) {
                        outputFile.addVariableAttribute(adcpVariableDescriptor.getName(), "tidal_model",
                                inVar.findAttribute("type_tide").getStringValue());
                    }
                }

            } catch (SismerToolsException | VocabularyException e) {
                throw new CFPointException(
                        "Can't create variable \"" + adcpVariableDescriptor.getName() + "\": " + e.getMessage());
            }
            // The QC companion is defined outside the try, so its errors propagate unchanged.
            adcpVariableDescriptor.createQcVariable(mgr, outputFile);
        }

    }

    /**
     * Instance, REFMAX and STRING_SDNREF, all sized in createDimensions from the xlink list.
     */
    private List<Dimension> getSDNXlinkDimensions() {
        List<Dimension> listDimensions = new ArrayList<>();
        listDimensions.add(this.dimsMgr.getDimInstance());
        listDimensions.add(this.dimsMgr.getRefMax());
        listDimensions.add(this.dimsMgr.getDimension(dim_ID.STRING_SDNREF));
        return listDimensions;
    }

    /**
     * Builds the SeaDataNet references in a fixed order: CDI first, then, when the CSR is valid,
     * ship (C17), CSR and one EDMERP entry per project code. Without a valid CSR only the CDI
     * reference is returned. Any failure becomes a CFPointException carrying the message. It is
     * called twice, for dimension sizing and for data writing, so the result must not change
     * between calls.
     */
    public List<String> getXlinkList() throws CFPointException {
        try {
            List<String> lst = new ArrayList<>();

            // Reference CDI
            SdnXLinkReference refCdi = new SdnXLinkReference();
            refCdi.setAsCdi(this.input.getEdmoCode(), this.cdi, false);
            lst.add(refCdi.toString());

            if (isCsrValidForSDN) {
                // Reference C17
                Map<String, String> c17Data = this.getC17Data();
                SdnXLinkReference refC17 = new SdnXLinkReference();
                refC17.setAsShipReference(c17Data.get("code"));
                lst.add(refC17.toString());

                // Reference CSR
                SdnXLinkReference refCsr = new SdnXLinkReference();
                refCsr.setAsCsr(this.input.getEdmoCode().intValue(), this.localCsrId);
                lst.add(refCsr.toString());
            }

            if (isCsrValidForSDN) {

                // Reference EDMERP
                if (this.csr.getProjects() != null) {
                    List<String> listProjects = this.csr.getProjects();
                    // Sorting in place on the CSR's own list gives natural string order, so codes
                    // "9" and "10" come out as "10", "9".
                    listProjects.sort(null);
                    for (String projectCode : listProjects) {
                        SdnXLinkReference refEdmerp = new SdnXLinkReference();
                        refEdmerp.setAsEdmerpReference(projectCode);
                        lst.add(refEdmerp.toString());
                    }
                }
            }

            // Reference EDIOS
            // Not managed

            // Reference SeaVoX
            // Not managed

            return lst;
        } catch (Exception e) {
            throw new CFPointException("Error creating SDN XLinks: " + e.getMessage());
        }
    }

    /**
     * Adds dim to the output file once per full name. A later request with the same name returns
     * the first written dimension, so STRING15 asked for both metadata and data strings yields one
     * shared dimension.
     */
    private Dimension writeDimension(Dimension dim) {
        logger.debug("write dimension " + dim.getName());

        if (this.mapOutputDims.containsKey(dim.getFullName()))
            return this.mapOutputDims.get(dim.getFullName());

        Dimension writtenDim = outputFile.addDimension(dim.getFullName(), dim.getLength(), dim.isUnlimited(),
                dim.isVariableLength());
        this.mapOutputDims.put(dim.getFullName(), writtenDim);
        return writtenDim;
    }

    /**
     * Builds a shape starting with instance, then time, levels and one string dimension as
     * flagged; asking for both string dimensions throws. For example (true, true, false, false)
     * gives instance, time, level.
     */
    private List<Dimension> getDimensions(boolean T, boolean Z, boolean StringMetadata, boolean StringData)
            throws CFPointException {
        if (StringMetadata && StringData)
            throw new CFPointException("variable dimension is incorrect: shall be STRING40 OR STRING80");

        List<Dimension> listDimensions = new ArrayList<>();
        listDimensions.add(this.dimsMgr.getDimInstance());
        if (T)
            listDimensions.add(this.dimsMgr.getDimMaxT());
        if (Z)
            listDimensions.add(this.dimsMgr.getDimMaxZ());
        if (StringMetadata)
            listDimensions.add(this.dimsMgr.getDimension(dim_ID.STRING_METADATA));
        if (StringData)
            listDimensions.add(this.dimsMgr.getDimension(dim_ID.STRING_DATA));
        return listDimensions;
    }

    /**
     * Length of the longest of the station name, the CDI and the SDN_CRUISE text: the CSR name
     * when found, else the local CSR id. For example, a 20-character CDI and a 10-character station
     * name give STRING20.
     */
    private int getMetadataDimMax() throws CFPointException {

        int max = ParameterValues.ADCP_STATION_NAME.length();
        max = Math.max(max, this.cdi.length());
        // Uses csr.getName(), the same text writeData stores in SDN_CRUISE when the CSR exists, so
        // the dimension fits it.
        if (isCsrValidForSDN) {
            max = Math.max(max, this.csr.getName().length());
        } else {
            max = Math.max(max, this.localCsrId.length());
        }

        return max;
    }

    /**
     * The default string_data maximum string length (initial value)
     */
    private int getStringDataDimMaxLength() {
        // Fixed at 15, the length of the YYYYMMDDThhmmss date text written to DATE_TIME_UTC.
        return 15;
    }

    /**
     * Adds the fixed title, conventions, feature type, update date and data type, then the
     * transmit frequency found per sub-format, scalar processing parameters turned into text,
     * pass-through attributes copied under canonical names, and the project list. Must run before
     * create(); any exception is logged and wrapped in a CFPointException named after the
     * exception class.
     */
    private void createGlobalAttributes() throws CFPointException {
        try {
            outputFile.addGlobalAttribute(ParameterNames.TITLE, this.titleComplement);
            outputFile.addGlobalAttribute(ParameterNames.CONVENTIONS, ParameterValues.GLOBAL_ATTR_CONVENTIONS);
            outputFile.addGlobalAttribute(ParameterNames.FEATURE_TYPE, input.getModel().getFeature_type().toString());
            // Update date is the current time in the local zone, written with its numeric UTC
            // offset by the XXX pattern letter.
            outputFile.addGlobalAttribute(ParameterNames.DATE_UPDATE,
                    DateTools.getLocaleDateAsString("yyyy-MM-dd'T'HH:mm:ssXXX", new Date()));
            outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_DATA_TYPE, ParameterValues.ADCP_SDN_DATA_TYPE);
            // Global attributes depending on the sub-format in CFPOINT
            if (input.getFormat().equals(Format.CFPOINT_ADCP)) {
                // In ADCP sub-format TX_FREQUENCY exists as a 2D variable or
                // as a global attribute
                Variable myVar = input.getInputFile().findVariable(ParameterNames.ADCP_TX_FREQUENCY);
                // A TX_FREQUENCY variable takes precedence over the ADCP_FREQUENCY global
                // attribute; when neither exists the ADCP sub-format fails.
                if (myVar != null)
                    addGlobalAttributeFromScalarNumericParameter(ParameterNames.ADCP_TX_FREQUENCY,
                            ParameterNames.ADCP_SDN_TX_FREQUENCY);
                else {
                    Attribute myAttr = input.getInputFile().getGlobalAttributes().stream()
                            .filter(attr -> ParameterNames.ADCP_ADCP_FREQUENCY.equals(attr.getName())).findFirst()
                            .orElse(null);
                    if (myAttr != null) {
                        // A Number is passed here, so MessageFormat applies the locale number
                        // format (1200 becomes 1,200 in an English locale); the CODAS branch
                        // passes text, inserted as it is.
                        outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_TX_FREQUENCY,
                                MessageFormat.format(ParameterValues.ADCP_FREQUENCY_TEXT, myAttr.getNumericValue()));
                    } else {
                        throw new CFPointException(
                                "Input file must have either TX_FREQUENCY variable or ADCP_FREQUENCY global parameter.");
                    }
                }
            } else if (input.getFormat().equals(Format.CFPOINT_CODAS)) {
                // In CODAS sub-format searching sonar frequency in the file's global attributes in order:
                // 1. "sonar"
                // 2. "cruise_sonar_summary"
                Attribute sonar = input.getInputFile().findGlobalAttributeIgnoreCase(ParameterNames.CODAS_SONAR);
                // CODAS search order: the numeric part of the sonar attribute, then the text
                // between "TRANSMIT FREQUENCY" and "KHZ" in the cruise sonar summary. For "...
                // TRANSMIT FREQUENCY 75 KHZ ..." the chunk is " 75 ". When neither yields a
                // number, no frequency attribute is written and no error is raised.
                String frequencyValue = null;
                if (sonar != null) {
                    frequencyValue = StringTools.extractNumStringFromString(sonar.getStringValue());
                }
                if (frequencyValue == null) {
                    // Not found in "sonar" global attribute, try cruise_sonar_summary global attribute
                    Attribute cruiseSonarSummary = input.getInputFile()
                            .findGlobalAttributeIgnoreCase(ParameterNames.CODAS_CRUISE_SONAR_SUMMARY);
                    if (cruiseSonarSummary != null) {
                        // Upper-casing lets the two markers match whatever case the summary uses.
                        String cruiseSonarSummaryValue = cruiseSonarSummary.getStringValue().toUpperCase();
                        String frequencyChunk = StringUtils.substringBetween(cruiseSonarSummaryValue,
                                "TRANSMIT FREQUENCY", "KHZ");
                        if (frequencyChunk != null) {
                            frequencyValue = StringTools.extractNumStringFromString(frequencyChunk);
                        }
                    }
                }
                if (frequencyValue != null) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_TX_FREQUENCY,
                            MessageFormat.format(ParameterValues.ADCP_FREQUENCY_TEXT, frequencyValue));
                }
            }

            // Each call below writes its attribute only when the named input scalar exists.
            addGlobalAttributeFromScalarNumericParameter(ParameterNames.CODAS_TRAJECTORY,
                    ParameterNames.CODAS_TRAJECTORY_ID);
            addGlobalAttributeFromScalarNumericParameter(ParameterNames.ADCP_BEAM_ANGLE,
                    ParameterNames.ADCP_SDN_BEAM_ANGLE);
            addGlobalAttributeFromScalarNumericParameter(ParameterNames.ADCP_ADCP_ANGLE,
                    ParameterNames.ADCP_SDN_ADCP_ANGLE);
            addGlobalAttributeFromScalarNumericParameter(ParameterNames.ADCP_BIN_LENGTH,
                    ParameterNames.ADCP_SDN_BIN_LENGTH);
            addGlobalAttributeFromScalarNumericParameter(ParameterNames.ADCP_MIDDLE_BIN1_DEPTH,
                    ParameterNames.ADCP_SDN_MIDDLE_BIN1_DEPTH);
            addGlobalAttributeFromScalarNumericParameter(ParameterNames.ADCP_HEAD_MISLG,
                    ParameterNames.ADCP_SDN_HEAD_MISLG);
            String globalStringValue = null;
            Variable inVar = input.getInputFile().findVariable(ParameterNames.ADCP_PITCH_MISLG);
            if (inVar != null) {
                // Text has the form "Pitch correction: <value> <units>", so the input must carry a
                // units attribute.
                globalStringValue = "Pitch correction: " + Float.toString(inVar.readScalarFloat()) + " "
                        + inVar.findAttribute(ParameterNames.UNIT).getStringValue();
                outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PITCH_MISLG, globalStringValue);
            }
            inVar = input.getInputFile().findVariable(ParameterNames.ADCP_AMPLI_CORFAC);
            if (inVar != null) {
                globalStringValue = inVar.findAttribute(ParameterNames.ADCP_LONG_NAME).getStringValue() + ": "
                        + Float.toString(inVar.readScalarFloat());
                outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_AMPLI_CORFAC, globalStringValue);
            }
            inVar = input.getInputFile().findVariable(ParameterNames.ADCP_XOFF);
            if (inVar != null) {
                // Falls back to a default label when XOFF has no long name.
                String xoffName = (inVar.findAttribute(ParameterNames.ADCP_LONG_NAME) != null)
                        ? inVar.findAttribute(ParameterNames.ADCP_LONG_NAME).getStringValue()
                        : ParameterValues.ADCP_TRANSDUCER_DEPTH;
                globalStringValue = xoffName + ": " + Float.toString(inVar.readScalarFloat()) + " metres";
                outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_XOFF, globalStringValue);
            }
            inVar = input.getInputFile().findVariable(ParameterNames.ADCP_CORR_PR);
            if (inVar != null) {
                // A stored 1 gives "yes"; every other value, a fill included, gives "no".
                if (inVar.readScalarFloat() == 1) {
                    globalStringValue = "yes";
                } else {
                    globalStringValue = "no";
                }
                outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_CORR_PR, globalStringValue);
            }
            inVar = input.getInputFile().findVariable(ParameterNames.ADCP_MODE);
            if (inVar != null) {
                // There is a mode variable in input. The processing will try to determine if
                // the value is BB,NB or both.
                // At first checking if all values are equal to _FillValue, if TRUE mode is set
                // to NR (Not Reported)
                float fillValue = inVar.findAttribute(ParameterNames.FILLVALUE).getNumericValue().floatValue();
                // Each non-fill value counts as broadband when equal to 1 and narrowband
                // otherwise. For example [1, 1, fill] gives "BroadBand", [1, 0] gives both
                // alternately, and an array of fills, or an empty one, gives "Not reported".
                Array data = inVar.read();
                IndexIterator ii = data.getIndexIterator();
                boolean broadbandFound = false;
                boolean narrowBandFound = false;
                boolean allFillValues = true;
                while (ii.hasNext()) {
                    // The cast unboxes a Float, so the mode variable must be stored as float;
                    // other element types raise ClassCastException.
                    float value = (float) ii.next();
                    if (value != fillValue) {
                        allFillValues = false;
                        if (value == 1.0f) {
                            broadbandFound = true;
                        } else {
                            narrowBandFound = true;
                        }
                    }
                }
                if (allFillValues) {
                    globalStringValue = "Not reported";
                } else if (broadbandFound) {
                    if (narrowBandFound) {
                        globalStringValue = "BroadBand and NarrowBand alternatively";
                    } else {
                        globalStringValue = "BroadBand";
                    }
                } else if (narrowBandFound) {
                    globalStringValue = "NarrowBand";
                }
                outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_MODE, globalStringValue);
            }
            inVar = input.getInputFile().findVariable(ParameterNames.ADCP_VRMS_ADCP);
            if (inVar != null) {
                // There is a VRMS_ADCP variable in input, its first value is written.
                Array data = inVar.read();
                // Only the first element is read; long name and units come from the input
                // attributes.
                IndexIterator ii = data.getIndexIterator();
                if (ii.hasNext()) {
                    float value = (float) ii.next();
                    globalStringValue = inVar.findAttribute(ParameterNames.ADCP_LONG_NAME).getStringValue() + ": "
                            + value + " " + inVar.findAttribute(ParameterNames.UNIT).getStringValue();
                }
                outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_VRMS_ADCP, globalStringValue);
            }
            // These texts use the label given here rather than the input long name; the last
            // argument appends the input units when true.
            addGlobalAttributeFromScalarNumericParameterAndName(ParameterNames.ADCP_FLAG3_HALF_WINDOW,
                    ParameterNames.ADCP_SDN_FLAG3_HALF_WINDOW, "Flag 2 half width of the median filter window", false);
            addGlobalAttributeFromScalarNumericParameterAndName(ParameterNames.ADCP_FLAG3_SCF_MED_DEV,
                    ParameterNames.ADCP_SDN_FLAG3_SCF_MED_DEV, "Flag 2 authorised number of standard deviations",
                    false);
            addGlobalAttributeFromScalarNumericParameterAndName(ParameterNames.ADCP_FLAG5_MAX_WVEL,
                    ParameterNames.ADCP_SDN_FLAG5_MAX_WVEL, "Flag 4 maximum horizontal velocity", true);
            addGlobalAttributeFromScalarNumericParameterAndName(ParameterNames.ADCP_FLAG5_PGOOD_MIN,
                    ParameterNames.ADCP_SDN_FLAG5_PGOOD_MIN, "Flag 4 minimum percent data with 4 beams", true);
            addGlobalAttributeFromScalarNumericParameterAndName(ParameterNames.ADCP_FLAG4_MAX_VSHEAR,
                    ParameterNames.ADCP_SDN_FLAG4_MAX_VSHEAR, "Flag 4 maximum vertical shear", true);
            addGlobalAttributeFromScalarNumericParameterAndName(ParameterNames.ADCP_FLAG6_MAX_VVEL,
                    ParameterNames.ADCP_SDN_FLAG6_MAX_VVEL, "Flag 4 maximum vertical velocity", true);
            addGlobalAttributeFromScalarNumericParameterAndName(ParameterNames.ADCP_FLAG6_MIN_CORR,
                    ParameterNames.ADCP_SDN_FLAG6_MIN_CORR, "Flag 4 minimum correlation", false);
            inVar = input.getInputFile().findVariable(ParameterNames.ADCP_FLAG8_BOTTOM);
            if (inVar != null) {
                // There is a flag_8_bottom variable in input, the processing will try to
                // determine the correct value for global attribute
                // Checking the value returned by the input parameter to write the correct
                // sentence in the global attribute corresponding to the algorithm used
                // for bottom detection
                int varValue = inVar.readScalarInt();
                // Values 1 and 2 name the bottom detection method; any other value is reported as
                // no detection.
                switch (varValue) {
                    case 1:
                        globalStringValue = "External bathymetry";
                        break;
                    case 2:
                        globalStringValue = "ADCP bottom detection and external bathymetry when the bottom is out of reach of the ADCP";
                        break;
                    default:
                        globalStringValue = "No detection";
                        break;
                }
                outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_FLAG8_BOTTOM, globalStringValue);
            }
            // manage some global attributes already generated in input file, first get them
            List<Attribute> atts = input.getInputFile().getGlobalAttributes();
            // Input names are matched case-insensitively and written under the canonical output
            // names; attributes not listed are dropped. Firmware version and revision keep their
            // numeric value, the rest are copied as text.
            for (Attribute att : atts) {
                String attName = att.getName().toUpperCase();
                if (attName.equals(ParameterNames.ADCP_SDN_DATE_CREATION.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_DATE_CREATION, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_CPU_FIRMWARE_VERSION.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_CPU_FIRMWARE_VERSION, att.getNumericValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_CPU_FIRMWARE_REVISION.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_CPU_FIRMWARE_REVISION, att.getNumericValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_ADCP_FORM.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_ADCP_FORM, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_ADCP_FACING.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_ADCP_FACING, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_ADCP_MANUFACTURER.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_ADCP_MANUFACTURER, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_ADCP_TYPE.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_ADCP_TYPE, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_PROCESSING_CHIEF.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PROCESSING_CHIEF, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_NAVIGATION_REFERENCE.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_NAVIGATION_REFERENCE, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_HEADING_REFERENCE.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_HEADING_REFERENCE, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_PLATFORM_NUMBER.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PLATFORM_NUMBER, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_PRINCIPAL_INVESTIGATOR.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PRINCIPAL_INVESTIGATOR, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_PI_INSTITUT.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PI_INSTITUT, att.getStringValue());
                } else if (attName.equals(ParameterNames.ADCP_SDN_PI_COUNTRY.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PI_COUNTRY, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_HISTORY.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_HISTORY, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_SONAR.toUpperCase())) {
                    // Keeping the "sonar" field only if it contains a numeric frequency value
                    if (StringTools.extractNumStringFromString(att.getStringValue()) != null) {
                        // Sonar is copied only when a numeric frequency can be extracted from it,
                        // the same test used in the frequency search above.
                        outputFile.addGlobalAttribute(ParameterNames.CODAS_SONAR, att.getStringValue());
                    }
                } else if (attName.equals(ParameterNames.CODAS_SOFTWARE.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_SOFTWARE, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_PLATFORM.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_PLATFORM, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_CONTRIBUTOR_NAME.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_CONTRIBUTOR_NAME, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_CONTRIBUTOR_INSTITUTE.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_CONTRIBUTOR_INSTITUTE, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_CONTRIBUTOR_ROLE.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_CONTRIBUTOR_ROLE, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_QC_MANUAL.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_QC_MANUAL, att.getStringValue());
                } else if (attName.equals(ParameterNames.CODAS_CRUISE_SONAR_SUMMARY.toUpperCase())) {
                    outputFile.addGlobalAttribute(ParameterNames.CODAS_CRUISE_SONAR_SUMMARY, att.getStringValue());
                }
            }

            // create the SDN Project global attribute
            List<String> projectLabelList = new ArrayList<>();
            // Project labels come from the EDMERP entries of the CSR's sorted project codes, using
            // the acronym or, when it is empty, the name; codes with no entry are skipped. Codes
            // must parse as integers, otherwise the exception is wrapped below. Two found projects
            // give e.g. "ACR1;Second project".
            boolean isProjectAttributeSet = false;
            // csr may be null here, since this also runs when the CSR was not found.
            if (this.csr != null && this.csr.getProjects() != null) {
                List<String> listProjects = this.csr.getProjects();
                listProjects.sort(null);
                for (String projectCode : listProjects) {
                    EdmerpEntity edmerp = ExternalResourcesManager.getInstance().getEdmerpManager()
                            .getEdmerpByCode(Integer.valueOf(projectCode));
                    if (edmerp != null) {
                        if (!edmerp.getAcronym().equals("")) {
                            projectLabelList.add(edmerp.getAcronym());
                        } else {
                            projectLabelList.add(edmerp.getName());
                        }
                    }
                }
                if (projectLabelList.size() > 0) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PROJECT,
                            String.join(";", projectLabelList));
                    isProjectAttributeSet = true;
                }
            }

            // When no label was found, the input project attribute is copied, else "UNKNOWN" is
            // written.
            if (isProjectAttributeSet == false) {
                // Trying to use project value in the input.
                Attribute inputProjectAttribute = input.getInputFile()
                        .findGlobalAttributeIgnoreCase(ParameterNames.ADCP_PROJECT);
                if (inputProjectAttribute != null) {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PROJECT,
                            inputProjectAttribute.getStringValue());
                } else {
                    outputFile.addGlobalAttribute(ParameterNames.ADCP_SDN_PROJECT, "UNKNOWN");
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new CFPointException(e.getClass().getName(), e);
        }
    }

    /**
     * Reads the scalar by data type: INT, LONG, FLOAT and DOUBLE through their Java toString,
     * anything else as a string. With fancyOutput the text becomes "<long name>: <value> <units>",
     * which requires both attributes on the input. Nothing is written when the input variable is
     * absent.
     */
    private void addGlobalAttributeFromScalarNumericParameter(String paramName, String paramOutName, boolean fancyOutput)
            throws IOException {
        Variable myInVar = input.getInputFile().findVariable(paramName);
        if (myInVar != null) {
            String valueAsString;
            DataType dataType = myInVar.getDataType();
            String myGlobalStringValue;
            switch (dataType) {
                case INT:
                    valueAsString = Integer.toString(myInVar.readScalarInt());
                break;
                case LONG:
                    valueAsString = Long.toString(myInVar.readScalarLong());
                break;
                case FLOAT:
                    valueAsString = Float.toString(myInVar.readScalarFloat());
                break;
                case DOUBLE:
                    valueAsString = Double.toString(myInVar.readScalarDouble());
                break;
                default:
                    valueAsString = myInVar.readScalarString();
                break;
            }
            if (fancyOutput) {
                myGlobalStringValue = myInVar.findAttribute(ParameterNames.ADCP_LONG_NAME).getStringValue() + ": "
                        + valueAsString + " " + myInVar.findAttribute(ParameterNames.UNIT).getStringValue();
            } else {
                myGlobalStringValue = valueAsString;
            }
            outputFile.addGlobalAttribute(paramOutName, myGlobalStringValue);
        }
    }

    /**
     * Plain value form, without long name and units.
     */
    private void addGlobalAttributeFromScalarNumericParameter(String paramName, String paramOutName) throws IOException {
        addGlobalAttributeFromScalarNumericParameter(paramName, paramOutName, false);
    }

    /**
     * Always reads the scalar as float, so an int 3 becomes "label: 3.0"; the input units are
     * appended only when unit is true. Nothing is written when the input is absent.
     */
    private void addGlobalAttributeFromScalarNumericParameterAndName(String paramName, String paramOutName,
            String longName, boolean unit) throws IOException {
        Variable inVar = input.getInputFile().findVariable(paramName);
        if (inVar != null) {
            String globalStringValue = longName + ": " + Float.toString(inVar.readScalarFloat());
            if (unit) {
                globalStringValue += " " + inVar.findAttribute(ParameterNames.UNIT).getStringValue();
            }
            outputFile.addGlobalAttribute(paramOutName, globalStringValue);
        }
    }

    /**
     * Runs the whole conversion once. The order matters: time reference, CSR, CDI and date flags
     * must exist before the dimensions, the dimensions precede every variable definition, all
     * definitions precede create(), and data is written only after it. Any exception is logged
     * with the output location and wrapped; closeOutput is reached only after a successful run.
     */
    public void write() throws CFPointException {
        try {

            // Must exist before createSdnVariables and createCoordinateVariables register into it.
            this.mapVariables = new HashMap<String, Variable>();

            retrieveInputJulianReference();

            // set the CSR and the CDI
            generateCsrId();
            setCdiFromInput();
            // generate dates flags
            createDateFlags();

            // create map which projects output varname to input varname.
            // not needed for all variables (for example: TIME -> JULD)
            mapInVarNames = new HashMap<>();
            // Names not in this map are read from the input under their output name, e.g.
            // LONGITUDE and LATITUDE in the ADCP sub-format.
            switch (input.getFormat()) {
            case CFPOINT_ADCP:
                mapInVarNames.put("PROFZ", "DEPH");
                // QC entries point to an input only so writeGoodQcData can take its element count
                // from that variable.
                mapInVarNames.put("PROFZ_SEADATANET_QC", "DEPH");
                mapInVarNames.put("TIME", "JULD");
                mapInVarNames.put("POSITION_SEADATANET_QC", "LONGITUDE");
                mapInVarNames.put(ParameterNames.TIME + ParameterNames.SUFFIXE_QC, "JULD");
                break;
            case CFPOINT_CODAS:
                mapInVarNames.put("PROFZ", "depth");
                mapInVarNames.put("PROFZ_SEADATANET_QC", "depth");
                mapInVarNames.put("LONGITUDE", "lon");
                mapInVarNames.put("LATITUDE", "lat");
                mapInVarNames.put("POSITION_SEADATANET_QC", "lon");
                mapInVarNames.put("TIME", "time");
                mapInVarNames.put(ParameterNames.TIME + ParameterNames.SUFFIXE_QC, "time");
                break;
            }

            // define if the input file has a good qc var (CAS_CURRENT_FLAG)
            inQcVar = input.getInputFile().findVariable("CAS_CURRENT_FLAG");
            // UVEL_ADCP is read instead; its values are never turned into QC because hasInQcVar is
            // false.
            if (inQcVar == null) {
                hasInQcVar = false;
                // we will use good qc
                inQcVar = input.getInputFile().findVariable("UVEL_ADCP");
            }

            qcWithValuesList = new ArrayList<String>();

            // Only the ADCP current velocities take values and QC from the flags; the CODAS list
            // stays empty.
            if (input.getFormat().equals(Format.CFPOINT_ADCP)) {
                qcWithValuesList.add("UCUR");
                qcWithValuesList.add("VCUR");
                qcWithValuesList.add("WCUR");
                qcWithValuesList.add("ECUR");
            }

            createDimensions();
            createSdnVariables();
            mapCoordsListAsString = createCoordinateVariables();
            createVariables(mapCoordsListAsString);
            createGlobalAttributes();
            // Leaves define mode; no variable or attribute can be added after this call.
            outputFile.create();
            writeData();

        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.error("OUTPUT FILE HAS NOT BEEN CREATED: " + outputFile.getNetcdfFile().getLocation());
            throw new CFPointException(e.getClass().getName(), e);
        }
        closeOutput();
    }

    /**
     * Reads the reference date text and converts it with DateTools into the Julian chronological
     * number kept in inputJulianReference. For CODAS the text comes from an attribute of the time
     * variable, cut from one character before the end of the expected prefix and trimmed; for ADCP
     * it is the REFERENCE_DATE_TIME character variable in yyyyMMddHHmmss form.
     */
    private void retrieveInputJulianReference() throws IOException, ParseException {
        String referenceDateTime = "";
        String dateTimeFormat = "";
        if (input.getFormat().equals(Format.CFPOINT_CODAS)) {
            // In Codas the reference is retrieved from the attribute of the time variable
            // The format is "UTC_STRING since yyyy-MM-dd HH:mm:ss"
            dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
            Variable inVar = input.getInputFile().findVariable(ParameterNames.CODAS_TIME);
            Attribute timeAttr = inVar.findAttribute(ParameterNames.CODAS_TIME_REF_ATTRIBUTE);
            String timeAttrValue = timeAttr.getStringValue();
            referenceDateTime = timeAttrValue.substring(ParameterValues.CODAS_TIME_REF_ATTRIBUTE_SUBSTRING.length() - 1)
                    .trim();
        } else {
            // In ADCP the reference is retrieved from the variable
            // REFERENCE_DATE_TIME
            // Which is a DataType.CHAR : "yyyyMMddHHmmss"
            dateTimeFormat = "yyyyMMddHHmmss";
            Variable inVar = input.getInputFile().findVariable(ParameterNames.ADCP_REFERENCE_DATE_TIME);
            referenceDateTime = inVar.readScalarString();
        }
        inputJulianReference = DateTools.UTCStringToJulianChronological(referenceDateTime, dateTimeFormat);
    }

    /**
     * Walks the descriptors first: those naming an input are copied by writeStandardData, the rest
     * are derived by name. Each descriptor's QC then comes from the current flags for the ADCP
     * velocity list when CAS_CURRENT_FLAG exists, else is set to all good. A second pass fills the
     * metadata, coordinate and QC variables kept in mapVariables, reading inputs through
     * mapInVarNames.
     */
    private void writeData() throws CFPointException, IOException, InvalidRangeException {

        // inVar is reused across cases; the QC step after the switch counts the elements of
        // whichever input the case read last.
        Variable inVar = null;

        for (AdcpVariableDescriptor descriptor : descriptors) {
            Variable outVar;
            if (descriptor.getInputVariable() != null) {
                inVar = input.getInputFile().findVariable(descriptor.getInputVariable());
                Variable namedOutVar = outputFile.findVariable(descriptor.getName());
                writeStandardData(inVar, namedOutVar);
            } else {
                // custom case
                outVar = outputFile.findVariable(descriptor.getName());
                switch (descriptor.getName()) {
                case "ENS_DUR":
                    inVar = input.getInputFile().findVariable("JULD_j1");
                    Variable inVarEnd = input.getInputFile().findVariable("JULD_j2");
                    writeDurationData(inVar, inVarEnd, outVar);
                    break;
                case "DATE_TIME_UTC":
                    if (input.getFormat().equals(Format.CFPOINT_ADCP)) {
                        inVar = input.getInputFile().findVariable("DATE_TIME_UTC");
                        // DataType.CHAR: YYYmmddHHMMSS
                        // out format : yyyymmddThhmmss
                        int[] inShape = inVar.getShape();
                        int[] outShape = outVar.getShape();
                        Array data = inVar.read();
                        Index index = data.getIndex();

                        // Valid times are written contiguously: badDateCpt counts skipped times,
                        // so time i goes to row i - badDateCpt. With times 0 to 4 and time 2
                        // flagged bad, time 3 lands in row 2.
                        Index indexOut = Index.factory(outShape);
                        ArrayChar dataOut = (ArrayChar) Array.factory(outVar.getDataType(), outVar.getShape());
                        // Loop over N_TIME:
                        int badDateCpt = 0;
                        for (int i = 0; i < inShape[0]; i++) {
                            // check date flag
                            if (isValidDateIndex(i)) {
                                // The buffer has the ADCP date length and the input characters
                                // fill it from the start.
                                char[] inValue = new char[ParameterValues.ADCP_DATETIME_LENGTH];
                                for (int j = 0; j < inShape[1]; j++) {
                                    inValue[j] = data.getChar(index.set(i, j));
                                }
                                indexOut.set(0, i - badDateCpt, 0);
                                String outString = new String(inValue);
                                // adcpTimeToUtc inserts the T after the date part before the text
                                // is stored.
                                dataOut.setString(indexOut, adcpTimeToUtc(outString));
                            } else {
                                badDateCpt++;
                            }
                        }
                        outputFile.write(outVar.getName(), dataOut);
                    } else {
                        inVar = input.getInputFile().findVariable(ParameterNames.CODAS_TIME);
                        writeDateTimeUtcData(inVar, outVar);
                    }
                    break;
                case "U_BOTTOM":
                case "V_BOTTOM":
                    // invert sign
                    Function<Object, Object> minusVar = (Object in) -> ((-1f) * (float) in);
                    // Each element is cast to Float and multiplied by -1, so 0.25 becomes -0.25;
                    // the input must be float-typed.
                    inVar = input.getInputFile().findVariable(descriptor.getName());
                    outVar = outputFile.findVariable(descriptor.getName());
                    writeModifiedData(inVar, outVar, minusVar);
                    break;
                case "BOTTOM_DEPTH":
                    // bottom depth is the bottom range plus the transducer depth offset (XOFF)
                    inVar = input.getInputFile().findVariable("RNG_BOTTOM");
                    // XOFF may be missing; writeBottomDepthData then adds 0.
                    Variable inOff = input.getInputFile().findVariable("XOFF");
                    writeBottomDepthData(inVar, inOff, outVar);
                    break;
                }
            }
            // A descriptor whose QC variable was not defined gets null here, and the QC writers
            // then skip it.
            Variable outQcVar = outputFile.findVariable(descriptor.getName() + ParameterNames.SUFFIXE_QC);

            // Velocity QC follows the flags only for the ADCP list with CAS_CURRENT_FLAG present;
            // everything else is marked good over the element count of the last input read.
            if (hasInQcVar && qcWithValuesList.contains(descriptor.getName())) {
                writeQcData(inQcVar, outQcVar);
            } else {
                writeGoodQcData(inVar, outQcVar);
            }

        }

        // Each entry writes only its own variable, so the unspecified HashMap order does not
        // change the result.
        for (Map.Entry<String, Variable> entry : mapVariables.entrySet()) {

            String inVarName = entry.getKey();
            if (mapInVarNames.containsKey(entry.getKey())) {
                inVarName = mapInVarNames.get(entry.getKey());
            }
            if (entry.getKey().equals(ParameterNames.SDN_EDMO_CODE)) {
                writeScalarData(entry.getValue(), input.getEdmoCode());
            } else if (entry.getKey().equals(ParameterNames.SDN_CRUISE)) {
                // The cruise text is the CSR name when found, else the local CSR id, matching the
                // length chosen in getMetadataDimMax.
                String csrValue = (csr != null) ? csr.getName() : this.localCsrId;
                writeScalarTextData(entry.getValue(), csrValue);
            } else if (entry.getKey().equals(ParameterNames.SDN_STATION)) {
                writeScalarTextData(entry.getValue(), ParameterValues.ADCP_STATION_NAME);
            } else if (entry.getKey().equals(ParameterNames.SDN_LOCAL_CDI_ID)) {
                writeScalarTextData(entry.getValue(), cdi);
            } else if (entry.getKey().equals(ParameterNames.SDN_XLINK)) {
                // Rebuilds the xlinks; the list matches the one used in createDimensions since csr
                // and cdi are unchanged.
                writeTextData(entry.getValue(), this.getXlinkList());
            } else if (entry.getKey().equals(ParameterNames.CRS)) {
                writeScalarData(entry.getValue(), 0);
            } else if (entry.getKey().equals(ParameterNames.TIME)) {
                inVar = input.getInputFile().findVariable(inVarName);
                writeTimeData(inVar, entry.getValue());
            } else if (entry.getKey().equals(ParameterNames.TIME + ParameterNames.SUFFIXE_QC)) {
                inVar = input.getInputFile().findVariable(inVarName);
                Variable outVar = outputFile.findVariable(ParameterNames.TIME + ParameterNames.SUFFIXE_QC);
                writeGoodQcData(inVar, outVar);
            } else if (entry.getKey().equals(ParameterNames.POSITION_SEADATANET_QC)) {
                inVar = input.getInputFile().findVariable(inVarName);
                Variable outVar = outputFile.findVariable(ParameterNames.POSITION_SEADATANET_QC);
                writeGoodQcData(inVar, outVar);
            } else if (entry.getKey().equals(ParameterNames.PROFZ)) {
                // DEPH case
                inVar = input.getInputFile().findVariable(inVarName);
                // depth values over depth dimension has to be duplicated for time only for Sea
                // Adcp format

                if (input.getFormat().equals(Format.CFPOINT_ADCP)) {
                    // For the ADCP sub-format the level vector is negated and repeated for every
                    // valid time; CODAS depth is copied as it is through writeStandardData.
                    writeZDataForceTime(inVar, entry.getValue());
                } else {
                    writeStandardData(inVar, entry.getValue());
                }
            } else if (entry.getKey().equals(ParameterNames.PROFZ + ParameterNames.SUFFIXE_QC)) {
                inVar = input.getInputFile().findVariable(inVarName);
                Variable outVar = outputFile.findVariable(ParameterNames.PROFZ + ParameterNames.SUFFIXE_QC);
                writeGoodQcData(inVar, outVar);
            } else {
                inVar = input.getInputFile().findVariable(inVarName);
                writeStandardData(inVar, entry.getValue());
            }

        }
    }

    private void writeScalarTextData(Variable outVar, String text) throws CFPointException {
        // Writes a char scalar text to the out var (last dimension is for the
        // string's characters)
        int[] outShape = outVar.getShape();
        // The shape is instance × STRING_METADATA, so row 0, filled by setString(0, text), is the
        // only row.
        ArrayChar outValues = (ArrayChar) Array.factory(outVar.getDataType(), outShape);
        outValues.setString(0, text);
        try {
            this.outputFile.write(outVar.getName(), outValues);
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new CFPointException(e.getClass().getName(), e);
        } catch (InvalidRangeException e) {
            logger.error(e.getMessage());
            throw new CFPointException(e.getClass().getName(), e);
        }

    }

    /**
     * Shape instance × REFMAX × string length; reference k goes to row (0, k). The list must not
     * be longer than REFMAX, which createDimensions set from the same list.
     */
    private void writeTextData(Variable varOut, List<String> textList) throws CFPointException {
        int[] outShape = varOut.getShape();
        ArrayChar textOut = new ArrayChar.D3(outShape[0], outShape[1], outShape[2]);
        Index index = textOut.getIndex();
        int count = 0;
        for (String string : textList) {
            textOut.setString(index.set(0, count), string);
            count++;
        }
        try {
            this.outputFile.write(varOut, textOut);
        } catch (IOException | InvalidRangeException e) {
            logger.error(e.getMessage());
            throw new CFPointException(e.getClass().getName(), e);
        }
    }

    /*
     * write data for N_TIME var, skipping the times flagged as bad in the date flags
     */
    private void writeStandardData(Variable inVar, Variable outVar) throws CFPointException {
        // Skipped entirely when the input has no data or the output variable was not defined.
        if (input.isVariableContainData(inVar) && outVar != null) {
            try {
                int[] inShape = inVar.getShape();

                // Time filtering applies only when the first input dimension has the ADCP
                // time-dimension name; otherwise every element is copied.
                boolean hasTime = isFirstDimTime(inVar);
                int timeCounter = 0; // Current time index (flag_cas)
                int othersCounter = 0; // to help us determine current time index
                int sizeOthers = 0; // values per time
                // sizeOthers sums the non-time dimension lengths: 40 for a (time, 40 levels)
                // variable, 0 for a time-only one, where each element then advances the time
                // counter.
                for (int shp = 1; shp < inShape.length; shp++) {
                    sizeOthers += inShape[shp];
                }

                // read inVar
                Array inValues = Array.factory(inVar.getDataType(), inShape);
                inValues = inVar.read();
                IndexIterator inIter = inValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                // lets check if we need to modidy values and prepare necessary vars
                Array qcValues = null;
                IndexIterator qcIter = null;
                // For the ADCP velocity list the flags are read once and walked in step with the
                // input, one flag per element.
                if (qcWithValuesList.contains(outVar.getName())) {
                    qcValues = inQcVar.read();
                    qcIter = qcValues.getIndexIterator();
                }
                // Fill values
                Number inFillValue, outFillValue;
                // Input fill values become the output fill; the test uses equals, so the boxed
                // types must match, e.g. a Float fill against Float elements.
                inFillValue = this.getVariableAttributeAsNumber(inVar, "_FillValue");
                outFillValue = this.getVariableAttributeAsNumber(outVar, "_FillValue");
                // Iterate on times*others
                while (inIter.hasNext() && outIter.hasNext()) {
                    // go to the first good value according to CAS_DATE var
                    if ((hasTime && isValidDateIndex(timeCounter)) || (!hasTime)) {
                        // Valid time: copy the value or write the output fill. Invalid time:
                        // consume the input element and its flag without moving the output
                        // iterator, so valid rows pack together.
                        Object inValue = inIter.getObjectNext();
                        Object outValue = outFillValue;
                        if (!inValue.equals(inFillValue)) {
                            outValue = inValue;
                        }
                        if (qcWithValuesList.contains(outVar.getName()) && qcIter.hasNext()) {
                            Float qcValue = qcIter.getFloatNext();
                            // Only flag 7 maps to the QC fill byte, so only elements flagged 7 are
                            // replaced by the output fill.
                            if (hasInQcVar && isBad3DValue(getQcFromCasCurrentFlag(qcValue))) {
                                outValue = outFillValue;
                            }
                        }
                        outIter.setObjectNext(outValue);
                    } else {
                        // increase iter, and the flags' one in step
                        inIter.getObjectNext();
                        if (qcIter != null && qcIter.hasNext()) {
                            qcIter.next();
                        }
                    }
                    // Counter to help us know to which times we refer
                    othersCounter++;
                    // For 2 times × 3 levels, elements 0 to 2 use time 0, the counter resets, and
                    // elements 3 to 5 use time 1.
                    if (othersCounter >= sizeOthers) {
                        othersCounter = 0;
                        timeCounter++;
                    }

                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /*
     * write data for N_LEVEL var, negated and duplicated for each valid time
     */
    private void writeZDataForceTime(Variable inVar, Variable outVar) throws CFPointException {
        // Reads every input element as one level profile, negating each non-fill value, then
        // writes that profile once per valid time. For DEPH [5, 15] and 3 valid times the output
        // is -5, -15 repeated three times. The same flag blanking as in writeStandardData applies
        // when the output name is in the velocity list.
        if (input.isVariableContainData(inVar) && outVar != null) {
            try {
                int[] inShape = inVar.getShape();

                int zCounter = 0;
                int sizeOthers = 0;
                for (int shp = 1; shp < inShape.length; shp++) {
                    sizeOthers += inShape[shp];
                }

                // read inVar
                Array inValues = Array.factory(inVar.getDataType(), inShape);
                inValues = inVar.read();
                IndexIterator inIter = inValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                boolean hasOutputTime = true;

                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                // lets check if we need to modidy values and prepare necessary vars
                Array qcValues = null;
                IndexIterator qcIter = null;
                if (qcWithValuesList.contains(outVar.getName())) {
                    qcValues = inQcVar.read();
                    qcIter = qcValues.getIndexIterator();
                }
                // Fill values
                Number inFillValue, outFillValue;
                inFillValue = this.getVariableAttributeAsNumber(inVar, "_FillValue");
                outFillValue = this.getVariableAttributeAsNumber(outVar, "_FillValue");
                List<Object> outValuesForTime = new ArrayList<Object>();
                // Iterate on levels
                while (inIter.hasNext()) {
                    Object inValue = inIter.getObjectNext();
                    Object outValue = outFillValue;
                    if (!inValue.equals(inFillValue)) {
                        // The cast requires float input elements.
                        outValue = (-1f) * ((float) inValue);
                    }
                    if (qcWithValuesList.contains(outVar.getName()) && qcIter.hasNext()) {
                        Float qcValue = qcIter.getFloatNext();
                        if (hasInQcVar && isBad3DValue(getQcFromCasCurrentFlag(qcValue))) {
                            outValue = outFillValue;
                        }
                    }
                    outValuesForTime.add(outValue);
                    zCounter++;
                }

                // The repeat count equals the output time length, worked out the same way in
                // createDimensions.
                int dateSize = 0;
                if (validFlagIndexes != null) {
                    dateSize = validFlagIndexes.size();
                } else {
                    dateSize = this.dimsMgr.getDimMaxT().getLength();
                }
                for (int i = 0; i < dateSize; i++) {
                    for (Object outVal : outValuesForTime) {
                        outIter.setObjectNext(outVal);
                    }
                }

                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Turns each valid input offset into an absolute Julian time by adding inputJulianReference;
     * invalid times are read and skipped so output rows pack together. Fill offsets become the
     * output fill. Both fill attributes must be Double for the casts; a missing input fill is
     * null, so every offset is converted. Example: offset 0.25 with reference R gives R + 0.25.
     */
    private void writeTimeData(Variable inVar, Variable outVar) throws CFPointException {
        if (input.isVariableContainData(inVar) && outVar != null) {
            try {
                int timeCounter = 0;
                int[] inShape = inVar.getShape();
                // read inVar
                Array inValues = Array.factory(inVar.getDataType(), inShape);
                inValues = inVar.read();
                IndexIterator inIter = inValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                Double inFillValue = (Double) this.getVariableAttributeAsNumber(inVar, "_FillValue");
                Double outFillValue = (Double) this.getVariableAttributeAsNumber(outVar, "_FillValue");
                // Iterate on times
                while (inIter.hasNext() && outIter.hasNext()) {
                    Double inValue = inIter.getDoubleNext();
                    if (isValidDateIndex(timeCounter)) {
                        Double outValue = outFillValue;
                        if (!(inValue.equals(inFillValue))) {
                            outValue = inputJulianReference + inValue;
                        }
                        outIter.setObjectNext(outValue);
                    }
                    timeCounter++;
                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Converts each valid CODAS time (reference + offset) into text with the output pattern and
     * writes it one character at a time. Every string is cut or padded with NUL characters to the
     * STRING_DATA length, so a fill (empty) string still takes its whole row.
     */
    private void writeDateTimeUtcData(Variable inVar, Variable outVar) throws CFPointException {
        if (input.isVariableContainData(inVar) && outVar != null) {
            try {
                int timeCounter = 0;
                int[] inShape = inVar.getShape();
                // read inVar
                Array inValues = Array.factory(inVar.getDataType(), inShape);
                inValues = inVar.read();
                IndexIterator inIter = inValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                Double inFillValue = (Double) this.getVariableAttributeAsNumber(inVar, "_FillValue");
                // String type for out fill value
                String outFillValue = this.getVariableAttributeAsString(outVar, "_FillValue");
                // Iterate on times
                while (inIter.hasNext() && outIter.hasNext()) {
                    Double inValue = inIter.getDoubleNext();
                    if (isValidDateIndex(timeCounter)) {
                        String outValue = outFillValue;
                        if (!(inValue.equals(inFillValue))) {

                            // DateTools turns the absolute Julian value into a UTC long, then
                            // formats it with the output pattern.
                            outValue = DateTools.getUTCLongAsString(
                                    DateTools.julianChronologicalToLongUTC(inputJulianReference + inValue),
                                    ParameterValues.ADCP_OUTPUT_DATETIME_PATTERN);
                        }
                        // A 15-character result in the YYYYMMDDThhmmss form fills a STRING15 row
                        // exactly.
                        char[] chars = Arrays.copyOf(outValue.toCharArray(), outShape[outShape.length - 1]);
                        for (char c : chars) {
                            outIter.setObjectNext(c);
                        }
                    }
                    timeCounter++;
                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Both time inputs are cut to valid times, then each difference in days is turned into
     * seconds: start 0.0 and end 0.0125 give 0.0125 × 86400 = 1080 s. Only the start value is
     * compared with the start fill, and the output fill must be a Float for the cast.
     */
    private void writeDurationData(Variable inVarStart, Variable inVarEnd, Variable outVar) throws CFPointException {
        if (input.isVariableContainData(inVarStart) && input.isVariableContainData(inVarEnd) && outVar != null) {
            try {
                // read inVar
                int[] inStartShape = inVarStart.getShape();
                Array inStartValues = Array.factory(inVarStart.getDataType(), inStartShape);
                inStartValues = keepValidDates(inVarStart.read());
                IndexIterator inStartIter = inStartValues.getIndexIterator();

                int[] inEndShape = inVarEnd.getShape();
                Array inEndValues = Array.factory(inVarEnd.getDataType(), inEndShape);
                inEndValues = keepValidDates(inVarEnd.read());
                IndexIterator inEndIter = inEndValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                Double inFillValue = (Double) this.getVariableAttributeAsNumber(inVarStart, "_FillValue");
                Float outFillValue = (Float) this.getVariableAttributeAsNumber(outVar, "_FillValue");
                // Iterate on times
                while (inStartIter.hasNext() && inEndIter.hasNext() && outIter.hasNext()) {
                    Double inStartValue = inStartIter.getDoubleNext();
                    Double inEndValue = inEndIter.getDoubleNext();
                    Float outValue = outFillValue;
                    if (!(inStartValue.equals(inFillValue))) {
                        double doubleDiff = (inEndValue - inStartValue) * 3600 * 24;
                        outValue = ((float) doubleDiff);
                    }
                    outIter.setObjectNext(outValue);
                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Adds the scalar transducer offset to each valid bottom range, e.g. 120.5 + 4.0 = 124.5; a
     * fill range gives the output fill. XOFF counts as 0 when it holds no data. Both fill
     * attributes must be Float for the casts.
     */
    private void writeBottomDepthData(Variable inDepth, Variable inOff, Variable outVar) throws CFPointException {
        if (input.isVariableContainData(inDepth) && outVar != null) {
            try {
                // read inVar
                int[] inDepthShape = inDepth.getShape();
                Array inDepthValues = Array.factory(inDepth.getDataType(), inDepthShape);
                inDepthValues = keepValidDates(inDepth.read());
                IndexIterator inDepthIter = inDepthValues.getIndexIterator();
                Float inOffValue = 0f;
                if (input.isVariableContainData(inOff)) {
                    inOffValue = inOff.readScalarFloat();
                }

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                Float inFillValue = (Float) this.getVariableAttributeAsNumber(inDepth, "_FillValue");
                Float outFillValue = (Float) this.getVariableAttributeAsNumber(outVar, "_FillValue");
                // Iterate on times
                while (inDepthIter.hasNext() && outIter.hasNext()) {
                    Float inDepthValue = inDepthIter.getFloatNext();
                    Float outValue = outFillValue;
                    if (!(inDepthValue.equals(inFillValue))) {
                        outValue = inDepthValue + inOffValue;
                    }
                    outIter.setObjectNext(outValue);
                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Applies f to every input element of the valid time steps in storage order, with no
     * fill-value handling. The caller's function decides what happens to each value.
     */
    private void writeModifiedData(Variable inVar, Variable outVar, Function<Object, Object> f)
            throws CFPointException {
        if (input.isVariableContainData(inVar) && outVar != null) {
            try {
                // read inVar
                int[] inShape = inVar.getShape();
                Array inValues = Array.factory(inVar.getDataType(), inShape);
                // keepValidDates drops the rows of flagged times before f runs, so output rows
                // pack in order.
                inValues = keepValidDates(inVar.read());
                IndexIterator inIter = inValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                // Iterate on times
                while (inIter.hasNext() && outIter.hasNext()) {
                    outIter.setObjectNext(f.apply(inIter.getObjectNext()));
                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }

    }

    /**
     * Writes the same good-QC byte to as many elements as both input and output hold; the input is
     * only counted, its values are never used.
     */
    private void writeGoodQcData(Variable inVar, Variable outVar) throws CFPointException {
        if (input.isVariableContainData(inVar) && outVar != null) {
            try {
                int[] inShape = inVar.getShape();

                // read inVar
                Array inValues = Array.factory(inVar.getDataType(), inShape);
                inValues = inVar.read();
                IndexIterator inIter = inValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                // Iterate on times
                while (inIter.hasNext() && outIter.hasNext()) {
                    // 49 is the byte getQcFromCasCurrentFlag gives for flag 1.
                    byte outQc = (byte) 49;
                    outIter.setObjectNext(outQc);
                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Maps each CAS_CURRENT_FLAG value of the valid time steps to an output QC byte, element by
     * element.
     */
    private void writeQcData(Variable inVar, Variable outVar) throws CFPointException {
        if (input.isVariableContainData(inVar) && outVar != null) {
            try {
                int[] inShape = inVar.getShape();

                // read inVar
                Array inValues = Array.factory(inVar.getDataType(), inShape);
                // Rows of flagged times are dropped so the QC rows line up with the packed data
                // rows.
                inValues = keepValidDates(inVar.read());
                IndexIterator inIter = inValues.getIndexIterator();

                // create outVar
                int[] outShape = outVar.getShape();
                Array outValues = Array.factory(outVar.getDataType(), outShape);
                IndexIterator outIter = outValues.getIndexIterator();
                // Iterate on times
                while (inIter.hasNext() && outIter.hasNext()) {
                    Float inQc = inIter.getFloatNext();
                    byte outQc = getQcFromCasCurrentFlag(inQc);
                    outIter.setObjectNext(outQc);
                }
                // WRITE
                outputFile.write(outVar.getName(), outValues);
            } catch (IOException | InvalidRangeException e) {
                logger.error(e.getClass().getName() + "\r\n" + e);
                throw new CFPointException(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Maps a flag to a QC byte: 1 gives 49, 2 and 3 give 50, 7 gives 57 (the QC fill byte), and 4,
     * 5, 6, 8 and any other value give 52. A null flag throws when unboxed.
     */
    private byte getQcFromCasCurrentFlag(Float flag) {
        byte outQc;

        if (flag == 1f) {
            outQc = (byte) 49;
        } else if (flag == 2) {
            outQc = (byte) 50;
        } else if (flag == 3) {
            outQc = (byte) 50;
        } else if (flag == 4) {
            outQc = (byte) 52;
        } else if (flag == 5) {
            outQc = (byte) 52;
        } else if (flag == 6) {
            outQc = (byte) 52;
        } else if (flag == 7) {
            outQc = (byte) 57;
        } else if (flag == 8) {
            outQc = (byte) 52;
        } else {
            outQc = (byte) 52;
        }
        return outQc;
    }

    /**
     * True for 57, the fill byte of every QC variable; writeStandardData and writeZDataForceTime
     * blank values for which this holds.
     */
    private boolean isBad3DValue(byte qcVal) {
        return qcVal == 57;
    }

    /**
     * Fills every element of outVar with value: one element for the scalar CRS, or the instance
     * length for SDN_EDMO_CODE. The boxed type of value must suit the variable type, e.g. an
     * Integer for INT.
     */
    private void writeScalarData(Variable outVar, Object value) throws IOException, InvalidRangeException {
        int[] outShape = outVar.getShape();

        int dimCpt = 0;
        // Shape is rebuilt from the dimension lengths; a scalar keeps its empty shape.
        if (outShape.length > 0) {
            List<Dimension> dims = outVar.getDimensions();
            for (Dimension dim : dims) {
                outShape[dimCpt] = dim.getLength();
                dimCpt++;
            }
        }

        // create outVar
        Array outValues = Array.factory(outVar.getDataType(), outShape);
        IndexIterator outIter = outValues.getIndexIterator();
        // Iterate on times
        while (outIter.hasNext()) {
            outIter.setObjectNext(value);
        }
        // WRITE
        outputFile.write(outVar.getName(), outValues);
    }

    /**
     * Reads ship name and code from the CSR once and caches them, so later calls return the same
     * map. Requires a non-null csr and throws when the platform code is null or empty.
     */
    private Map<String, String> getC17Data() throws CFPointException {
        if (currentC17Data == null) {
            Map<String, String> out = new HashMap<>();
            if (csr.getPlatformcode() == null || csr.getPlatformcode().isEmpty()) {
                throw new CFPointException("C17 code not found for cruise '" + csr.getCruisename() + "'.");
            }
            out.put("name", csr.getPlatformname());
            out.put("code", csr.getPlatformcode());

            currentC17Data = out;
        }
        return currentC17Data;

    }

    /**
     * CDI is the fixed prefix plus the first two underscore-separated parts of the input file
     * name: "AB12_leg1_adcp.nc" gives the prefix + "AB12_leg1". A name without an underscore
     * cannot form it and throws.
     */
    private void setCdiFromInput() throws CFPointException {
        cdi = ParameterValues.ADCP_CDI_PREFIX;
        String[] fileNameAsArray = getInputFileNameAsArray();
        if (fileNameAsArray.length > 1) {
            cdi += fileNameAsArray[0] + "_" + fileNameAsArray[1];
        } else {
            String message = "Can't generate CDI from filename.";
            logger.error(message);
            throw new CFPointException(message);
        }
    }

    /**
     * First underscore-separated part, e.g. "AB12" for "AB12_leg1_adcp.nc"; split returns at least
     * one element, so a non-null name never gives null.
     */
    private String getLocalCsrIdFromFileName() {
        String out = null;
        String[] fileNameAsArray = getInputFileNameAsArray();
        if (fileNameAsArray.length > 0) {
            out = fileNameAsArray[0];
        }
        return out;

    }

    private String[] getInputFileNameAsArray() {
        String fileName = input.getFileName();
        return fileName.split("_");

    }

    public String getCdi() {
        return this.cdi;
    }

    /**
     * Looks up the CSR named "<EDMO>_<local id>". When none is found it clears isCsrValidForSDN
     * and, for CODAS only, takes the local id from the cruise_id attribute; other formats, or
     * CODAS without a usable cruise_id, throw.
     */
    private void generateCsrId() throws MalformedURLException, IOException, CFPointException {
        csr = null;
        // Save the local CSR found so we can use it later even if invalid for SDN
        this.localCsrId = getLocalCsrIdFromFileName();
        String csrName = this.input.getEdmoCode() + "_" + localCsrId;
        if (!csrName.isEmpty()) {
            CSRListManager csrListManager = ExternalResourcesManager.getInstance().getCsrListManager();
            this.csr = csrListManager.getCsrByName(csrName);

            if (this.csr == null) {
                this.isCsrValidForSDN = false;
                logger.warn("The cruise has not been found for EDMO code " + input.getEdmoCode()
                        + ". The input 'cruise_id' attribute will be used, and no SDN XLINK will be generated for the cruise and the ship.");
                if (input.getFormat().equals(Format.CFPOINT_CODAS)) {
                    // Trying to use cruise_id value in the input which is same as CSR value.
                    Attribute cruiseId = input.getInputFile()
                            .findGlobalAttributeIgnoreCase(ParameterNames.CODAS_CRUISE_ID);
                    if (cruiseId != null) {
                        String cruiseIdValue = cruiseId.getStringValue();
                        if (cruiseIdValue.contains(" ")) {
                            // Data from CONTRIBUTORSDATA sub-format have cruise_id in format
                            // "correctedGpsTime oceanTime EXPOCODE="VAR_EXPOCODE" DATATYPE="NOAA/DACS""
                            cruiseIdValue = StringUtils.substringBefore(
                                    StringUtils.substringAfter(cruiseIdValue, "EXPOCODE="), " ");
                            // For a cruise_id of "a b EXPOCODE=XY123 DATATYPE=..." the id is
                            // "XY123"; without EXPOCODE= the result is empty and the CSR error is
                            // thrown.
                            if (cruiseIdValue != null && !cruiseIdValue.isEmpty()) {
                                localCsrId = cruiseIdValue;
                            } else {
                                throw new CFPointException("CSR '" + csrName + "' not found.");
                            }
                        } else {
                            localCsrId = cruiseIdValue;
                        }
                    } else {
                        throw new CFPointException("CSR '" + csrName + "' not found.");
                    }
                } else {
                    throw new CFPointException("CSR '" + csrName + "' not found.");
                }
            }
        }
    }

    /**
     * Returns s without suffix when it ends with it, e.g. ("run.nc", ".nc") gives "run"; a null
     * argument returns s unchanged.
     */
    public static String removeSuffix(final String s, final String suffix) {
        if (s == null || suffix == null) {
            return s;
        }
        if (s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    /**
     * Close the file This must be call at the end of the netcdf writing process
     *
     * @throws CFPointException
     */
    public void closeOutput() throws CFPointException {
        try {
            // Flushing first writes buffered data before the file is closed; an IO failure is
            // logged and wrapped.
            this.outputFile.flush();
            this.outputFile.close();
        } catch (IOException e) {
            logger.error(e);
            throw new CFPointException(e);
        }
        try {
            this.outputFile.close();
        } catch (Exception e) {
            logger.error(e);
            throw new CFPointException(e);
        }
    }

    /**
     * Parses the text of value into the Java value for type: null or empty gives null, FLOAT and
     * DOUBLE parse as such, CHAR returns the text, BYTE returns the first byte of the text in the
     * default charset, and other types give null. INT throws CFPointException for any text
     * Integer.valueOf rejects; values beyond the int range, like 3000000000, are logged first.
     */
    public static Object convertValue(DataType type, Object value) throws CFPointException {
        if (value == null || value.toString().length() <= 0)
            return null;
        if (type == DataType.FLOAT) {
            return Float.valueOf(value.toString()).floatValue();
        } else if (type == DataType.DOUBLE) {
            return Double.valueOf(value.toString()).doubleValue();
        } else if (type == DataType.INT) {
            try {
                return Integer.valueOf(value.toString()).intValue();
            } catch (Exception e) {
                if (Double.valueOf(value.toString()) > Integer.MAX_VALUE) {
                    logger.error("Value " + value.toString()
                            + " is too big to be converted as integer. This value is not supported in netCDF-3");
                } else if (Double.valueOf(value.toString()) < Integer.MIN_VALUE) {
                    logger.error("Value " + value.toString()
                            + " is too big to be converted as integer. This value is not supported in netCDF-3");
                }
                throw new CFPointException("value " + value.toString()
                        + " is too big to be converted as integer. This value is not supported in netCDF-3");
            }
        } else if (type == DataType.BYTE) {
            return value.toString().getBytes()[0];
        } else if (type == DataType.CHAR) {
            return value.toString();
        }

        return null;
    }

    /**
     * Starts every shape with the instance dimension set in createDimensions.
     */
    private List<Dimension> getBasicDims() {
        List<Dimension> dims = new ArrayList<Dimension>();
        dims.add(instance);
        return dims;
    }

    /**
     * Instance × time.
     */
    private List<Dimension> getTDims() {
        // to be replaced by an abstract manager of netcdf dims.
        List<Dimension> dims = this.getBasicDims();
        dims.add(this.dimsMgr.getDimMaxT());
        return dims;
    }

    /**
     * Instance × level.
     */
    private List<Dimension> getZDims() {
        // to be replaced by an abstract manager of netcdf dims.
        List<Dimension> dims = this.getBasicDims();
        dims.add(this.dimsMgr.getDimMaxZ());
        return dims;
    }

    /**
     * Instance × time × level, the shape of the current profiles.
     */
    private List<Dimension> getTZDims() {
        // to be replaced by an abstract manager of netcdf dims.
        List<Dimension> dims = this.getTDims();
        dims.add(this.dimsMgr.getDimMaxZ());
        return dims;
    }

    /**
     * Instance × time × STRING_DATA, the shape of the date text.
     */
    private List<Dimension> getTStringDims() {
        // to be replaced by an abstract manager of netcdf dims.
        List<Dimension> dims = this.getTDims();
        dims.add(this.dimsMgr.getDimension(dim_ID.STRING_DATA));
        return dims;
    }

    /**
     * Inserts T after the first 8 characters: "yyyyMMddHHmmss" becomes "yyyyMMddTHHmmss"; the text
     * needs at least 8 characters.
     */
    private String adcpTimeToUtc(String adcpTime) {
        return adcpTime.substring(0, 8) + "T" + adcpTime.substring(8);
    }

    /**
     * Records every time index whose CAS_DATE_FLAG differs from 2; for flags [0, 2, 1] the valid
     * indexes are 0 and 2. Must run before createDimensions, which takes the time length from this
     * map.
     */
    private void createDateFlags() throws IOException {
        Variable var = this.input.getInputFile().findVariable(ParameterNames.ADCP_CAS_DATE_FLAG);
        // If CAS_DATE_FLAG is not present we consider all the values are valid
        if (var != null) {
            float badValueFlag = 2;
            Array dateFlags = var.read();
            this.validFlagIndexes = new HashMap<Integer, Integer>();
            int[] shape = dateFlags.getShape();
            Index index = dateFlags.getIndex();
            for (int i = 0; i < shape[0]; i++) {
                Float fval = dateFlags.getFloat(index.set(i));
                if (fval != badValueFlag) {
                    validFlagIndexes.put(i, i);
                }
            }
        } else {
            validFlagIndexes = null;
        }
    }

    /**
     * Keeps the rows of the valid time steps of values, whose first dimension is time.
     */
    private Array keepValidDates(Array values) {
        // No flags means every time is valid, so the array is returned as it is.
        if (validFlagIndexes == null) {
            return values;
        }
        int[] shape = values.getShape();
        // perTime is the element count per time step: shape [5, 40] gives 200 / 5 = 40, and
        // element i belongs to time i / 40. With times 0, 1, 3 and 4 valid the output shape is [4,
        // 40] and element 130 (time 3) is kept.
        long perTime = values.getSize() / shape[0];
        shape[0] = validFlagIndexes.size();
        Array out = Array.factory(values.getDataType(), shape);
        IndexIterator inIter = values.getIndexIterator();
        IndexIterator outIter = out.getIndexIterator();
        for (long i = 0; inIter.hasNext(); i++) {
            Object value = inIter.getObjectNext();
            if (isValidDateIndex((int) (i / perTime))) {
                outIter.setObjectNext(value);
            }
        }
        return out;
    }

    /**
     * A null map means every index is valid.
     */
    private boolean isValidDateIndex(int dateIndex) {
        boolean isValid = true;
        if (validFlagIndexes != null) {
            isValid = validFlagIndexes.containsKey(dateIndex);
        }
        return isValid;
    }

    /**
     * True only when the first dimension's short name equals the ADCP time-dimension name.
     */
    private boolean isFirstDimTime(Variable var) {
        return (var.getDimension(0).getShortName().equals(ParameterNames.ADCP_N_DATE_TIME));
    }

}
