/*
 * Builds the header of a CF point NetCDF file from Medatlas stations and routes their values into
 * it through a CFPointWriterManager. init must come first: it stores the writer and creates the
 * variable and station-data maps that every later step uses. setNetCDFHeader sizes the dimensions
 * from the stations, creates the coordinate, metadata and per-parameter geophysical variables, and
 * registers each one by name in mapVariables. setDataValue then writes a value with the current
 * dims, mapVariables and stationData, renaming Medatlas Z codes on the way. updateDimensions,
 * writeHeader, removeEmptyVars, finish and close delegate to the writer.
 */
package fr.lorlerex.medatlas.output.cf;

import fr.lorlerex.medatlas.input.MedatlasInputFileManager;
import fr.lorlerex.medatlas.input.MedatlasValidator;
import fr.lorlerex.medatlas.model.Cruise;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.medatlas.parameters.SensorDepthParam;
import fr.lorlerex.medatlas.resources.MessagesMedatlas;
import fr.lorlerex.seadatanet.cfpoint.CFPointWriterManager;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.SdnGlobalAttribute;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitConversionManager;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnBotDepthVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCrs;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCruiseVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnEdmoCodeVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnLocalCdiIdVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnStationVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnT;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnVocabVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnX;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnXLinkVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnY;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnZ;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * Medatlas to NetCDF managment.
 */
public class CFPointMgr {

    private static final Logger logger = LogManager.getLogger(CFPointMgr.class);
    /**
     * Turns a Medatlas unit name into the unit written in a variable's unit attribute; the
     * instance is chosen by the translation file name given to the constructor.
     */
    private UnitConversionManager unitConversion = null;
    /**
     * Created empty by init and handed to the writer on every setDataValue call; removeEmptyVars
     * treats its keys as variable names.
     */
    private Map<String, Object> stationData;
    /**
     * Every variable added to the header, keyed by name, plus any ancillary variable the writer
     * derives; setDataValue and removeEmptyVars look variables up here, and init replaces the
     * whole map.
     */
    private Map<String, ISdnVariable> mapVariables = new HashMap<>();
    // original Medatlas names of the Z parameters mapped to their NetCDF variable names
    private Map<String, String> mapVariablesUpdateNames = new HashMap<>();

    /**
     * Built by setSdnDimension during setNetCDFHeader and replaced by each update in
     * updateDimensions; every dimension list and data write reads it.
     */
    private SdnDimensionManager dims;
    /**
     * Stays null until init, so header creation before init fails.
     */
    private CFPointWriterManager myCFPointWriterManager;
    private MedatlasInputFileManager myMedatlasInputFileManager;
    private Cruise cruise;

    /**
     * init replaces this map, so a map set before init is lost.
     */
    public void setVariables(Map<String, ISdnVariable> variables) {
        this.mapVariables = variables;
    }

    /**
     * The cruise is read once here and later supplies the cruise variable's name and attributes.
     */
    public CFPointMgr(MedatlasInputFileManager manager, String unitsTranslationFileName, List<Station> stationsToWrite) {
        unitConversion = UnitConversionManager.getInstance(unitsTranslationFileName);
        myMedatlasInputFileManager = manager;
        cruise = myMedatlasInputFileManager.getCruise();
    }

    /**
     * Builds one instance per station and sizes only one record dimension: Z for profiles, T for
     * trajectories and time series, with the other passed as null. An empty list gives 0 instances
     * and 0 records, and a station with 0 RECORD LINES gives -1, which never raises the maximum.
     */
    private void setSdnDimension(List<Station> stationsToWrite) {

        Integer maxZ = null;
        Integer maxT = null;

        //recherche la station la plus longue
        int instance = stationsToWrite.size();
        // The longest station sets the record dimension. RECORD LINES counts the closing line of
        // default values, which is no record: with RECORD LINES 12, 40 and 7 there are 3 instances
        // and 39 records.
        int nbligne = 0;
        for (Station st : stationsToWrite) {
            if (nbligne < st.getNbRecords() - 1) {
                nbligne = st.getNbRecords() - 1;
            }
        }

        //si c'est un profile
        if (myMedatlasInputFileManager.getMetadataReader().getInputType() == MedatlasValidator.InputType.PROFILE) {
            maxZ = nbligne;
        } else {
            maxT = nbligne;
        }

        dims = new SdnDimensionManager(instance, maxZ, maxT);
    }

    public MedatlasParameter getZParam(MedatlasValidator.InputType inputType, List<Station> stationsToWrite) {
        MedatlasParameter param = null;

        // Every call sets a new SensorDepthParam on each trajectory or time-series station, in
        // place of the one of the same code. Only the last station's parameter is returned, and an
        // empty list returns null.
        for (Station st : stationsToWrite) {
            if (inputType == MedatlasValidator.InputType.TRAJECTORY || inputType == MedatlasValidator.InputType.TIMESERIES) {

                SensorDepthParam sensorDepth = new SensorDepthParam(st.getSensorDepth());
                st.addParameter(sensorDepth);
                param = sensorDepth;
            } else {
                // A profile station is left unchanged; its own Z reference is taken.
                param = st.getZReference();
            }
        }

        return param;
    }

    /**
     * Dimensions must exist before any variable is built, since every dimension list below is read
     * from dims; a failure is turned into a CFPointException.
     */
    public void setNetCDFHeader(List<Station> stationsToWrite, String originatorSoftwareName, String originatorSoftwareVersion) throws CFPointException {
        addTitleGlobalAttribute(originatorSoftwareName, originatorSoftwareVersion);

        /**
         * Creation of the dimensions
         */
        List<Dimension> instanceDim = null;
        List<Dimension> geoDim = null;
        List<Dimension> sdnDim = null;

        try {
            setSdnDimension(stationsToWrite);

            instanceDim = new ArrayList<>();
            instanceDim.add(dims.getDimInstance());

            geoDim = new ArrayList<>();
            geoDim.add(dims.getDimInstance());

            //if profile
            if (myMedatlasInputFileManager.getMetadataReader().getInputType() == MedatlasValidator.InputType.PROFILE) {
                geoDim.add(dims.getDimMaxZ());
            } else {
                geoDim.add(dims.getDimMaxT());
            }

            sdnDim = new ArrayList<>();
            sdnDim.add(dims.getDimInstance());
            sdnDim.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA));

        } catch (Exception e) {
            logger.error(MessagesMedatlas.error_creating_netCDF_dim + e.getMessage());
        }

        /**
         * Create the mandatory variables: X, Y, Z (pressure or depth) and time
         */
        SdnX longitude = null;
        SdnY latitude = null;
        SdnT time = null;
        SdnZ z = null;
        try {

            // X = longitude, Y = latitude, Z = Pressure or Depth
            String standardName;
            String longName;
            String unit;
            String sdnParameterUrn;
            String sdnParameterName;
            String sdnUomUrn;
            String sdnUomName;
            String sdnInstrumentCode;
            String sdnFallrateCode;

            MedatlasValidator.InputType inputType = myMedatlasInputFileManager.getMetadataReader().getInputType();
            // Z is the sensor depth for trajectories and time series, the Z reference otherwise
            MedatlasParameter zParameter = getZParam(inputType, stationsToWrite);

            String zvarName = null;
            String zOldMedatlasName = null;
            try {
                // A null Z parameter makes getCode throw; the exception raised in its place is
                // caught by the outer handler and surfaces as a CFPointException.
                if (zParameter.getCode().equals("PRES")) {
                    zOldMedatlasName = "PRES";
                    zvarName = ParameterNames.PRESS;
                    mapVariablesUpdateNames.put(zOldMedatlasName, ParameterNames.PRESS);
                } else if (zParameter.getCode().equals("DEPH")) {
                    zvarName = ParameterNames.DEPTH;
                    zOldMedatlasName = "DEPH";
                    mapVariablesUpdateNames.put(zOldMedatlasName, ParameterNames.DEPTH);
                } else if (zParameter.getCode().equals("DPSF")) {
                    zOldMedatlasName = "DPSF";
                    zvarName = ParameterNames.DEPTH;
                    mapVariablesUpdateNames.put(zOldMedatlasName, ParameterNames.DEPTH);
                } else {
                    // Any other code keeps its own name and records no rename, so zOldMedatlasName
                    // stays null.
                    zvarName = zParameter.getCode();
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new ConcurrentModificationException("Z parameter is null");
            }

            // The standard name is null for a code other than PRES, DEPH, DPSF or the DEPTH name.
            standardName = getZStandardName(zParameter);
            longName = zParameter.getNameP01();
            unit = unitConversion.getUnitConversion(zParameter.getUnit());
            sdnParameterUrn = zParameter.getObjectURN();
            sdnParameterName = zParameter.getNameP01();
            sdnUomUrn = zParameter.getUnitURN();
            sdnUomName = zParameter.getUnit();
            // Instrument and fall-rate codes come from the SDN options for this parameter;
            // addSdnOptionnalAttributes calls isEmpty on them, so they must not be null.
            sdnInstrumentCode = myMedatlasInputFileManager.getMetadataReader().getSdnOptions().getInstrument(zParameter);
            sdnFallrateCode = myMedatlasInputFileManager.getMetadataReader().getSdnOptions().getFallRate(zParameter);

            SdnBotDepthVariable sdnBotDepth = null;

            // On a trajectory the position changes along the track, so longitude, latitude, time,
            // Z and bottom depth all take the instance by T dimensions.
            if (inputType == MedatlasValidator.InputType.TRAJECTORY) {
                //x et y doivent avoir la dimension de l'emplacement des données dans le fichier
                longitude = new SdnX(geoDim);
                latitude = new SdnY(geoDim);

                MedatlasParameter lat = stationsToWrite.get(0).getParamFromP09("LATX");
                MedatlasParameter lon = stationsToWrite.get(0).getParamFromP09("LONX");

                // the Medatlas default values of the position are kept as fill values
                if (!stationsToWrite.get(0).getParamFromP09("LATX").getDefault().isEmpty()) {
                    // The default string is parsed as a double, so a non-numeric default throws
                    // and aborts the header through the outer handler.
                    latitude.addVariableAttribute(ParameterNames.FILLVALUE, convertValue(DataType.DOUBLE, lat.getDefault()));
                }
                
                if (!lon.getDefault().isEmpty()) {
                    longitude.addVariableAttribute(ParameterNames.FILLVALUE, convertValue(DataType.DOUBLE, lon.getDefault()));
                }

                time = new SdnT(geoDim);
                z = new SdnZ(zvarName, geoDim, longName, standardName, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName);
                sdnBotDepth = new SdnBotDepthVariable(geoDim, CFModel.FEATURE_TYPE.trajectory);

            } else if (inputType == MedatlasValidator.InputType.PROFILE) {
                //x et y doivent avoir la dimension de station des données dans le fichier
                longitude = new SdnX(instanceDim);
                latitude = new SdnY(instanceDim);

                longitude.addDefaultFillValue();
                latitude.addDefaultFillValue();

                time = new SdnT(instanceDim);
                z = new SdnZ(zvarName, geoDim, longName, standardName, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName);
                sdnBotDepth = new SdnBotDepthVariable(instanceDim, CFModel.FEATURE_TYPE.profile);

            } else if (inputType == MedatlasValidator.InputType.TIMESERIES) {
                //x et y doivent avoir la dimension de station des données dans le fichier
                longitude = new SdnX(instanceDim);
                latitude = new SdnY(instanceDim);

                longitude.addDefaultFillValue();
                latitude.addDefaultFillValue();

                time = new SdnT(geoDim);
                z = new SdnZ(zvarName, instanceDim, longName, standardName, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName);
                sdnBotDepth = new SdnBotDepthVariable(instanceDim, CFModel.FEATURE_TYPE.timeSeries);

            } else {
                // Any other type leaves time and z null, so the calls below throw and the outer
                // handler reports it as a CFPointException.
                logger.error("inputType error");
            }

            if (z != null) {
                addSdnOptionnalAttributes(z, sdnInstrumentCode, sdnFallrateCode);
            }

            time.addDefaultFillValue();
            // TODO set fill value according to the type (DOUBLE in this case, but could be CHAR)
            z.addDefaultFillValue();

            // The value is parsed from the string form of DEFAULT_FILLVALUE and stored as a
            // double.
            z.addVariableAttribute(ParameterNames.FILLVALUE, convertValue(DataType.DOUBLE, ParameterValues.DEFAULT_FILLVALUE));

            // EDMO code
            SdnEdmoCodeVariable sdnEdmoCode = new SdnEdmoCodeVariable(instanceDim);
            // Each variable is registered before it is added so that setDataValue can find it by
            // name; addVariableToNetCDF throws for a variable that is not SDN compliant, which
            // aborts the whole header.
            mapVariables.put(sdnEdmoCode.getVarName(), sdnEdmoCode);
            addVariableToNetCDF(sdnEdmoCode);

            //CRUISE
            String longNameCruise = cruise.getName();
            SdnCruiseVariable sdnCruise = new SdnCruiseVariable(sdnDim, longNameCruise);
            addCruiseOptionalAttribute(sdnCruise);
            mapVariables.put(sdnCruise.getVarName(), sdnCruise);
            addVariableToNetCDF(sdnCruise);

            //STATION
            SdnStationVariable sdnStation = new SdnStationVariable(sdnDim);
            mapVariables.put(sdnStation.getVarName(), sdnStation);
            addVariableToNetCDF(sdnStation);

            //LOCAL_CDI
            SdnLocalCdiIdVariable sdnLocalCdi = new SdnLocalCdiIdVariable(sdnDim, inputType.toString().toLowerCase() + "_id");
            mapVariables.put(sdnLocalCdi.getVarName(), sdnLocalCdi);
            addVariableToNetCDF(sdnLocalCdi);

            // Its dimensions are instance, maximum reference count and reference string length;
            // updateDimensions can resize the last two later.
            SdnXLinkVariable sdnXlink = new SdnXLinkVariable(getSDNXlinkDimensions());
            mapVariables.put(sdnXlink.getVarName(), sdnXlink);
            addVariableToNetCDF(sdnXlink);

            //BOTTOM DEPTH
            mapVariables.put(sdnBotDepth.getVarName(), sdnBotDepth);
            addVariableToNetCDF(sdnBotDepth);

            /**
             * Longitude and latitude
             */
            mapVariables.put(longitude.getVarName(), longitude);
            addVariableToNetCDF(longitude);

            mapVariables.put(latitude.getVarName(), latitude);
            addVariableToNetCDF(latitude);

            //CRS
            SdnCrs crs = new SdnCrs();
            mapVariables.put(crs.getVarName(), crs);
            addVariableToNetCDF(crs);
            // The CRS holds a single value, written at station 0, record 0.
            setDataValue(crs.getVarName(), new Value(ParameterValues.SDN_CRS_DEFAULT_VALUE), 0,0);

            /**
             * Time
             */
            mapVariables.put(time.getVarName(), time);
            addVariableToNetCDF(time);

            /**
             * Z, registered under its NetCDF variable name
             */
            mapVariables.put(zvarName, z);
            // z is registered under zvarName, the name that setDataValue redirects renamed Z codes
            // to.
            addVariableToNetCDF(z);

            // The coordinates string names the four coordinate variables and is attached to every
            // geophysical variable created below.
            String coordinates = myCFPointWriterManager.getCoordinatesAttributeString(longitude, latitude, z, time);

            // parameters of all the stations, unique by code (the first one met is kept)
            List<MedatlasParameter> params = new ArrayList<>();
            // Codes already seen are held in a list, so the first station carrying a code sets the
            // name, unit and URNs used for all stations.
            List<String> control = new ArrayList<>();
            for (Station st : stationsToWrite) {
                for (MedatlasParameter p : st.getParametersIndexesByParameter().keySet()) {
                    if (!control.contains(p.getCode())) {
                        params.add(p);
                        control.add(p.getCode());
                    }
                }

            }

            // Each parameter's metadata is read into the same locals that held the Z metadata
            // above, since Z has already been built.
            for (MedatlasParameter param : params) {
                // create the canonical (not yet the ancillary) variable
                String varName = param.getCode();
                longName = param.getNameP01();
                sdnParameterUrn = param.getObjectURN();
                sdnParameterName = param.getNameP01();
                sdnUomUrn = param.getUnitURN();
                sdnUomName = param.getUnit();

                sdnInstrumentCode = myMedatlasInputFileManager.getMetadataReader().getSdnOptions().getInstrument(param);

                sdnFallrateCode = myMedatlasInputFileManager.getMetadataReader().getSdnOptions().getFallRate(param);

                // unit
                unit = unitConversion.getUnitConversion(param.getUnit());

                boolean ok = true;

                // the original Medatlas name of the Z parameter is not written again
                ok = (zOldMedatlasName == null || zOldMedatlasName != null && !zOldMedatlasName.equals(varName));

                // isGeoPhysical excludes date, time, position and bathymetry codes, which live in
                // the coordinate and bottom-depth variables; the zvarName test skips a Z that kept
                // its own code.
                if (isGeoPhysical(varName)
                        && !varName.equals(zvarName)
                        && ok) {

                    // Each geophysical variable is a double over the geo dimensions, one value per
                    // station and record.
                    GeophysicalVariable current = new GeophysicalVariable(varName, DataType.DOUBLE, geoDim, longName, coordinates, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName);
                    addSdnOptionnalAttributes(current, sdnInstrumentCode, sdnFallrateCode);

                    // TODO set fill value according to the type (DOUBLE in this case, but could be CHAR)
                    current.addVariableAttribute(ParameterNames.FILLVALUE, convertValue(DataType.DOUBLE, ParameterValues.DEFAULT_FILLVALUE));
                    mapVariables.put(current.getVarName(), current);
                    addVariableToNetCDF(current);

                }

            }

        } catch (Exception e) {
            logger.error(MessagesMedatlas.error_netcdf_header + e.getMessage());
            e.printStackTrace();
            // Every failure in the variable step, including a non-compliant variable or a bad fill
            // value, is logged and rethrown with its cause.
            throw new CFPointException(MessagesMedatlas.error_netcdf_header + e.getMessage(), e);
        }
    }

    /**
     * A failure, such as a null feature type or writer, is only logged, and the header goes on
     * without these global attributes.
     */
    private void addTitleGlobalAttribute(String originatorSoftwareName, String originatorSoftwareVersion) {
        try {
            SdnGlobalAttribute globattr = new SdnGlobalAttribute(getFeatureTypeFromInputType(myMedatlasInputFileManager.getMetadataReader().getInputType()).toString(),
                    SDNTools.getGeneratedByString(Format.CFPOINT, myMedatlasInputFileManager.getMetadataReader().getInputType().toString(),
                            ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(), originatorSoftwareName, originatorSoftwareVersion));
            myCFPointWriterManager.addGlobalAttributes(globattr);
        } catch (Exception e) {
            logger.error(MessagesMedatlas.error_creating_netCDF_globalAttr);
        }

    }

    /**
     * Any type outside the three handled returns null, which makes toString in
     * addTitleGlobalAttribute throw.
     */
    private CFModel.FEATURE_TYPE getFeatureTypeFromInputType(MedatlasValidator.InputType inputType) {
        switch (inputType) {
            case PROFILE:
                return CFModel.FEATURE_TYPE.profile;
            case TIMESERIES:
                return CFModel.FEATURE_TYPE.timeSeries;
            case TRAJECTORY:
                return CFModel.FEATURE_TYPE.trajectory;
            default:
                return null;

        }

    }

    /**
     * The order is instance, maximum reference count, then reference string length.
     */
    private List<Dimension> getSDNXlinkDimensions() {
        List<Dimension> listDimensions = new ArrayList<>();

        listDimensions.add(dims.getDimInstance());
        listDimensions.add(dims.getRefMax());
        listDimensions.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF));

        return listDimensions;
    }

    /**
     * An empty code is skipped; otherwise its label is looked up in vocabulary L22 for the
     * instrument or L33 for the fall rate, and an unknown code only logs a warning without adding
     * the attribute.
     */
    private void addSdnOptionnalAttributes(SdnVocabVariable var, String sdnInstrumentCode, String sdnFallrateCode) {
        if (!sdnInstrumentCode.isEmpty()) {
            try {
                String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(sdnInstrumentCode, "L22");
                var.setInstrument(label, sdnInstrumentCode);
            } catch (Exception e) {
                logger.warn(sdnInstrumentCode + " " + "L22" + " code unknown");
            }
        }
        if (!sdnFallrateCode.isEmpty()) {
            try {
                String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(sdnFallrateCode, "L33");
                var.setFall_rate(label, sdnFallrateCode);
            } catch (Exception e) {
                logger.warn(sdnFallrateCode + " " + "L33" + " code unknown");
            }
        }
    }

    /**
     * Set the data value to the file
     */
    public void setDataValue(String variableName, Value value) throws CFPointException {
        // Writes at station 0, record 0, as for the single-valued CRS variable.
        setDataValue(variableName, value, 0, 0);
    }

    public void setDataValue(String variableName, Value value, int indiceStation) throws CFPointException {
        // Writes record 0 of the given station, for variables that have one value per station.
        setDataValue(variableName, value, indiceStation, 0);
    }

    /**
     * After setNetCDFHeader has recorded DEPH as a rename, a value sent as DEPH is written to the
     * DEPTH variable; the quality value is narrowed to a byte.
     */
    public void setDataValue(String variableName, Value value, int indiceStation, int indiceRecord) throws CFPointException {
        // a Z parameter given by its Medatlas name is written to its renamed variable
        if (mapVariablesUpdateNames.containsKey(variableName)) {
            variableName = mapVariablesUpdateNames.get(variableName);
        }

        myCFPointWriterManager.setDataValue(dims, mapVariables, stationData, variableName, value.getValue(), (byte) value.getQualityValue(), indiceStation, indiceRecord);
    }

    /**
     * Only non-empty cruise fields become attributes; a date that cannot be formatted is left out
     * without any message.
     */
    private void addCruiseOptionalAttribute(SdnCruiseVariable sdnCruise) {

        String commentsWithoutLineSeparator = "";
        String comments = cruise.getComment();
        if (comments != null && !comments.isEmpty()) {
            // The split uses the platform line separator as a pattern, and the kept lines are
            // joined with nothing between them, so "a", "", "b" gives "ab".
            String[] commentsArray = comments.split(System.getProperty("line.separator"));
            for (int i = 0; i < commentsArray.length; i++) {
                // empty lines and "generated by" lines are skipped
                if (!commentsArray[i].isEmpty() && !SDNTools.isGeneratedByStringLine(commentsArray[i])) {
                    commentsWithoutLineSeparator += commentsArray[i];
                }
            }
            sdnCruise.addVariableAttribute("comment", commentsWithoutLineSeparator);
        }

        if (cruise.getShipcode() != null && !cruise.getShipcode().isEmpty()) {
            sdnCruise.addVariableAttribute("shipcode", cruise.getShipcode());
        }

        if (cruise.getShipName() != null && !cruise.getShipName().isEmpty()) {
            sdnCruise.addVariableAttribute("shipname", cruise.getShipName());
        }
        try {
            String dateString = DateTools.getUTCLongAsString(cruise.getStartDate(), "yyyy-MM-dd");
            sdnCruise.addVariableAttribute("start_date", dateString);
        } catch (Exception e) {
            // silent catch : if we cannot get start date, we ignore it
        }
        try {
            String dateString = DateTools.getUTCLongAsString(cruise.getEndDate(), "yyyy-MM-dd");
            sdnCruise.addVariableAttribute("end_date", dateString);
        } catch (Exception e) {
            // silent catch : if we cannot get end date, we ignore it
        }

        if (cruise.getRegionName() != null && !cruise.getRegionName().isEmpty()) {
            sdnCruise.addVariableAttribute("region", cruise.getRegionName());
        }

        if (cruise.getCountry() != null && !cruise.getCountry().isEmpty()) {
            sdnCruise.addVariableAttribute("country", cruise.getCountry());
        }

        if (cruise.getLaboratory() != null && !cruise.getLaboratory().isEmpty()) {
            sdnCruise.addVariableAttribute("laboratories", cruise.getLaboratory());
        }

        if (cruise.getChiefScientist() != null && !cruise.getChiefScientist().isEmpty()) {
            sdnCruise.addVariableAttribute("chiefscientist", cruise.getChiefScientist());
        }

        if (cruise.getProjet() != null && !cruise.getProjet().isEmpty()) {
            sdnCruise.addVariableAttribute("project", cruise.getProjet());
        }

        if (cruise.getArchive() != null && !cruise.getArchive().isEmpty()) {
            sdnCruise.addVariableAttribute("datacenter", cruise.getArchive());
        }

        if (cruise.getAvailability() != null) {
            // The attribute is written whenever availability is set, even when the mapping below
            // yields an empty string.
            sdnCruise.addVariableAttribute("availability", getCruiseAvailabilityCode(cruise.getAvailability()));
        }

    }

    /**
     * P gives unrestricted, L or C gives by negotiation, and any other letter gives an empty
     * string.
     */
    private String getCruiseAvailabilityCode(String availability) {
        String code = "";
        if (availability.equals("P")) {
            code = "unrestricted";
        } else if (availability.equals("L") || availability.equals("C")) {
            code = "by negotiation";
        }

        return code;

    }

    /**
     * The DEPTH variable name is accepted as well as DEPH, so a Z that already carries the renamed
     * code still gets a depth standard name.
     */
    private String getZStandardName(MedatlasParameter zParameter) {
        if (zParameter.getCode().equals("PRES")) {
            return ParameterValues.Z_PRESSURE;
        } else if (zParameter.getCode().equals("DEPH") || zParameter.getCode().equals(ParameterNames.DEPTH)) {
            return ParameterValues.Z_DEPTH;
        } else if (zParameter.getCode().equals("DPSF")) {
            return ParameterValues.Z_DEPTH_BELOW_SEA_FLOOR;
        } else {
            return null;
        }

    }

    /**
     * An ancillary variable the writer derives is registered in mapVariables as well, so values
     * can later be set on it and it can be removed with its parent.
     */
    private void addVariableToNetCDF(ISdnVariable current) throws Exception {
        if (current.isSDNCompliant()) {
            myCFPointWriterManager.addSdnVariable(current);

            // check if an ancillary variable needs to be created
            AncillaryVariable currentAncillary = myCFPointWriterManager.getAncillaryVariableFromSdnVariable(current);
            if (currentAncillary != null) {
                // add the ancillary variable to the ones to take care about...
                mapVariables.put(currentAncillary.getVarName(), currentAncillary);
            }
        } else {
            throw new Exception(MessageFormat.format(MessagesMedatlas.error_SDN_not_compliant, current.getVarName()));
        }

    }

    /**
     * Parses the string form of value: "-99.9" with DOUBLE gives -99.9. BYTE keeps only the first
     * byte of the default-charset encoding, so "A" gives 65. Null, empty input or another type
     * gives null, and a malformed number throws NumberFormatException.
     */
    public Object convertValue(DataType type, Object value) {
        if (value != null && value.toString().length() > 0) {
            if (type == DataType.FLOAT) {
                return Float.valueOf(value.toString()).floatValue();
            } else if (type == DataType.DOUBLE) {
                return Double.valueOf(value.toString()).doubleValue();
            } else if (type == DataType.INT) {
                return Integer.valueOf(value.toString()).intValue();
            } else if (type == DataType.BYTE) {
                return (byte) value.toString().getBytes()[0];
            } else if (type == DataType.CHAR) {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * Both maps are replaced here, so init must come before setNetCDFHeader, and the renamed Z
     * codes held in mapVariablesUpdateNames are left as they were.
     */
    public void init(CFPointWriterManager sdnNetCDFManager) {
        this.myCFPointWriterManager = sdnNetCDFManager;
        this.mapVariables = new HashMap<String, ISdnVariable>();
        this.stationData = new HashMap<String, Object>();
    }

    public Boolean isGeoPhysical(String varName) {
        // Exactly eight codes are excluded, compared case-sensitively; every other code counts as
        // geophysical.
        return !varName.equals("DAYX") && !varName.equals("MNTH") && !varName.equals("YEAR") && !varName.equals("DATE") && !varName.equals("TIME") && !varName.equals("LATX") && !varName.equals("LONX") && !varName.equals("BATH");
    }

    /**
     * Each update returns a new dimension manager that replaces dims; the reference string
     * dimension is sized from both the metadata and link lengths.
     */
    public void updateDimensions(int stringMetadataLength, int stringLinksLength, int maxNbRefs) throws Exception {
        dims = myCFPointWriterManager.updateRefmaxDimension(dims, maxNbRefs);
        dims = myCFPointWriterManager.updateStringMetadataDimension(dims, stringMetadataLength);
        dims = myCFPointWriterManager.updateStringSdnRefDimension(dims, stringMetadataLength, stringLinksLength);
    }

    /**
     * Delegates to the writer; the file stays open until close.
     */
    public void finish() throws Exception {
        this.myCFPointWriterManager.finish();
    }

    public void close() throws Exception {
        this.myCFPointWriterManager.close();
    }

    public CFPointWriterManager getCFPointWriterManager() {
        return myCFPointWriterManager;
    }

    public SdnDimensionManager getDims() {
        return dims;
    }

    public Map<String, ISdnVariable> getVariables() {
        return mapVariables;
    }

    public Map<String, Object> getStationData() {
        return stationData;
    }

    /**
     * Only names present as keys in stationData are checked, and a variable is removed with its
     * ancillary variable only when it is geophysical and all its values are the default.
     */
    public void removeEmptyVars() throws IOException {
        for (Map.Entry<String, Object> currentStationData : stationData.entrySet()) {
            // remove the variable if all of its values == default value
            ISdnVariable var = this.mapVariables.get(currentStationData.getKey());
            if (var instanceof GeophysicalVariable && ((GeophysicalVariable) var).isAllValuesDefault()) {
                this.myCFPointWriterManager.removeVariableWithAncillary(var);
            }
        }
    }

    public void writeHeader() throws IOException {
        // Uses dims as they stand at this call, including any replacement made by
        // updateDimensions.
        this.myCFPointWriterManager.writeHeader(dims);
    }
}
