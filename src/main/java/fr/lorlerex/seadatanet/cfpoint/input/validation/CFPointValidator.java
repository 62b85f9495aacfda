/*
 * Checks a netCDF file against the SeaDataNet CF point layout by overriding the Validator check
 * hooks: file type id, global attributes, dimensions, SeaDataNet variables, co-ordinates, data
 * variables and QC variables. Problems are logged and raise the shared hasErrors or hasWarnings
 * flags rather than stopping the run. The inherited model supplies the feature type, dimensions
 * and variable groups that the checks read. A ValidationException ends only the checks for that
 * one variable, which is logged, and the loop moves on to the next name.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Validates a SeaDataNet CF point file (Conventions "SeaDataNet_1.0 CF-1.6"), as written from
 * Medatlas, ODV, EGO glider or ADCP files: the feature type and its dimensions, the SeaDataNet
 * variables, the co-ordinates (X, Y, T and the variable whose axis is Z, PROFZ for ADCP) and the
 * data and QC variables. Vocabulary terms are checked against the BODC lists; deprecated ones are
 * recorded in the model with their replacement.
 */
public class CFPointValidator extends Validator {

	private static final Logger logger = LogManager.getLogger(CFPointValidator.class);

	public CFPointValidator(NetcdfFile inputFile) {
		// Without an explicit format, the file is checked as a plain CFPoint file.
		this(inputFile, CFModel.NETCDF_FORMAT.CFPoint);
	}

	/**
	 * @param format CFPoint, CFPointFromEGOGlider, CFPointFromADCP or CFPointFromCODAS
	 */
	public CFPointValidator(NetcdfFile inputFile, CFModel.NETCDF_FORMAT format) {
		super(inputFile, format);
	}

	@Override
	protected void checkNetCdfFileId(NetcdfFile inputFile) {
		// Only the two type ids NETCDF_VERSION_3 and NETCDF_VERSION_4 pass; any other id is logged
		// as an error and the remaining checks still run.
		String id = inputFile.getFileTypeId();
		if (!ParameterValues.NETCDF_VERSION_3.equals(id) && !ParameterValues.NETCDF_VERSION_4.equals(id)) {
			logger.error("Unsupported format: " + id);
			hasErrors = true;
		}
	}

	@Override
	protected void checkGlobalAttributeConvention(Attribute att) {
		// Both convention tokens must appear somewhere in the value. This is a contains test, so
		// their order does not matter and extra text alongside them still passes.
		if (!att.getStringValue().contains(ParameterValues.GLOBAL_ATTR_CONVENTIONS_SDN_1_0) || !att.getStringValue().contains(ParameterValues.GLOBAL_ATTR_CONVENTIONS_CF_1_6)) {
			logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CONVENTIONS + "' value is " + att.getStringValue()
					+ " (expecting '" + ParameterValues.GLOBAL_ATTR_CONVENTIONS + "').");
			hasErrors = true;
		}
	}

	@Override
	protected void checkSpecificGlobalAttributes(NetcdfFile inputFile) {
		// Only a null feature type in the model is flagged here; the title check runs whether or
		// not this error is raised.
		if (model.getFeature_type() == null) {
			logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.FEATURE_TYPE + "' must be one of profile, timeSeries, trajectory, timeSeriesProfile, trajectoryProfile.");
			hasErrors = true;
		}
		checkGlobalAttributePresentNotEmpty(ParameterNames.TITLE, false);
	}

	/**
	 * INSTANCE always; MAXZ for profiles, MAXT for time series and trajectories, both for their
	 * profile forms.
	 */
	@Override
	protected void checkSpecificDimensions(NetcdfFile inputFile, CFModel model) {
		// The profile forms set both flags. For example, a timeSeriesProfile needs MAXZ and MAXT,
		// a plain profile needs only MAXZ, and a trajectory needs only MAXT.
		boolean profiles = model.isProfile() || model.istimeSeriesProfile() || model.isTrajectoryProfile();
		boolean series = model.isTimeSeries() || model.isTrajectory() || model.istimeSeriesProfile() || model.isTrajectoryProfile();
		if (model.getDimInstance() == null) {
			logger.error("[dimensions] Mandatory dimension '" + ParameterNames.INSTANCE + "' not found.");
			hasErrors = true;
		}
		if (profiles && model.getDimMaxZ() == null) {
			logger.error("[dimensions] Mandatory dimension '" + ParameterNames.MAXZ + "' not found.");
			hasErrors = true;
		}
		if (series && model.getDimMaxT() == null) {
			logger.error("[dimensions] Mandatory dimension '" + ParameterNames.MAXT + "' not found.");
			hasErrors = true;
		}
	}

	@Override
	protected void checkSpecificSDNVars() {
		// Expected dimensions for the three text variables and for SDN_REFERENCE: INSTANCE
		// followed by a STRING dimension.
		String[] text = { ParameterNames.INSTANCE, "STRING" };
		for (String name : new String[] { ParameterNames.SDN_CRUISE, ParameterNames.SDN_STATION, ParameterNames.SDN_LOCAL_CDI_ID }) {
			try {
				Variable var = checkVarPresenceAndType(name, DataType.CHAR, CFModel.VAR_CATEGORY.SDN, PRESENCE.MANDATORY);
				checkVariableDimensions(var, text);
				checkAttributeStringNotEmpty(var, checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY), PRESENCE.MANDATORY);
			} catch (ValidationException e) {
				logger.error("Check on variable aborted " + name);
			}
		}
		// The ship code is checked against the C17 list, with the cruise's shipname attribute
		// passed along; that attribute is null when absent.
		Variable cruise = inputFile.findVariable(ParameterNames.SDN_CRUISE);
		if (cruise != null && model.getShipCode() != null) {
			checkBODCTerm(cruise, "C17", model.getShipCode(), cruise.findAttribute("shipname"));
		}
		try {
			Variable var = checkVarPresenceAndTypes(ParameterNames.SDN_EDMO_CODE, new DataType[] { DataType.INT, DataType.SHORT }, CFModel.VAR_CATEGORY.SDN, PRESENCE.MANDATORY);
			checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE });
		} catch (ValidationException e) {
			logger.error("Check on variable aborted " + ParameterNames.SDN_EDMO_CODE);
		}
		try {
			// var is null when the variable is absent, so only a present SDN_BOT_DEPTH gets its
			// SeaDataNet attributes checked.
			Variable var = checkVarPresence(ParameterNames.SDN_BOT_DEPTH, CFModel.VAR_CATEGORY.SDN, PRESENCE.OPTIONAL_RECOMMENDED);
			if (var != null) {
				checkSdnAttributes(var);
			}
		} catch (ValidationException e) {
			// not mandatory: never thrown
		}

		// The references branch runs after detectReferencesType. Links take precedence over
		// SDN_REFERENCE, and having neither is only a warning, not an error.
		detectReferencesType();
		try {
			if (model.hasSDNXLinks()) {
				Variable var = checkVarPresenceAndType(ParameterNames.SDN_XLINK, DataType.CHAR, CFModel.VAR_CATEGORY.SDN, PRESENCE.MANDATORY);
				// One link string per INSTANCE and REFMAX cell, stored as CHAR along a trailing
				// STRING dimension.
				checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE, ParameterNames.REFMAX, "STRING" });
				checkAttributeValueIsExpectedString(var, checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY), ParameterValues.SDN_XLINK_LONG_NAME);
			} else if (model.hasSDNReferences()) {
				Variable var = checkVarPresenceAndType(ParameterNames.SDN_REFERENCE, DataType.CHAR, CFModel.VAR_CATEGORY.SDN, PRESENCE.MANDATORY);
				checkVariableDimensions(var, text);
			} else {
				logger.warn("[variables] Recommended variable '" + ParameterNames.SDN_XLINK + "' not found: the references will be added on conversion.");
				hasWarnings = true;
			}
		} catch (ValidationException e) {
			logger.error("Check on the references aborted");
		}
	}

	/**
	 * LONGITUDE (X), LATITUDE (Y) and TIME (T) are mandatory, as is a variable whose axis is Z.
	 */
	@Override
	protected void checkSpecificCoordVars() {
		// Each pair is a co-ordinate name and the value its axis attribute must equal. Double and
		// float types are both accepted.
		String[][] coordinates = { { ParameterNames.LONGITUDE, ParameterValues.LONGITUDE_AXIS }, { ParameterNames.LATITUDE, ParameterValues.LATITUDE_AXIS },
				{ ParameterNames.TIME, ParameterValues.TIME_AXIS } };
		for (String[] coordinate : coordinates) {
			try {
				Variable var = checkVarPresenceAndTypes(coordinate[0], new DataType[] { DataType.DOUBLE, DataType.FLOAT }, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedString(var, checkAttributePresence(var, ParameterNames.AXIS, PRESENCE.MANDATORY), coordinate[1]);
			} catch (ValidationException e) {
				logger.error("Check on variable aborted " + coordinate[0]);
			}
		}
		// The Z co-ordinate comes from the model rather than a fixed name, so it is checked
		// separately from the three named co-ordinates.
		if (model.getzVar() == null) {
			logger.error("[variables] Mandatory variable with axis '" + ParameterValues.Z_AXIS + "' not found.");
			hasErrors = true;
		}
		// These checks run for each co-ordinate variable the model holds, whether or not the
		// checks above were aborted.
		for (Variable var : model.getCoordVars().values()) {
			checkAttributePresence(var, ParameterNames.STANDARD_NAME, PRESENCE.OPTIONAL_RECOMMENDED);
			checkSdnAttributes(var);
		}
	}

	@Override
	protected void checkSpecificGeophysicalVars(String zVarName) {
		for (Variable var : model.getGeophysicalVars().values()) {
			checkGeophysicalVariableDimensions(var);
			checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, PRESENCE.OPTIONAL_RECOMMENDED);
			checkAttributePresence(var, ParameterNames.COORDINATES, PRESENCE.OPTIONAL_RECOMMENDED);
			// _FillValue is required only for non-CHAR data variables.
			if (var.getDataType() != DataType.CHAR) {
				checkAttributePresence(var, ParameterNames.FILLVALUE, PRESENCE.MANDATORY);
			}
			checkSdnAttributes(var);
		}
	}

	@Override
	protected void checkSpecificGeophysicalQCVars() {
		for (Variable var : model.getGeophysicalQCVars().values()) {
			// A non-BYTE QC type is logged as an error, but the flag and attribute checks below
			// still run for that variable.
			if (var.getDataType() != DataType.BYTE) {
				logger.error("[" + var.getShortName() + "] Variable type is " + var.getDataType() + ", expecting " + DataType.BYTE + ".");
				hasErrors = true;
			}
			checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			checkAttributePresence(var, ParameterNames.FLAG_VALUE, PRESENCE.MANDATORY);
			checkAttributePresence(var, ParameterNames.FLAG_MEANINGS, PRESENCE.MANDATORY);
			checkAttributePresence(var, ParameterNames.SDN_CONVENTIONS_URN, PRESENCE.OPTIONAL_RECOMMENDED);
		}
	}

	/**
	 * units and the P01 and P06 terms are mandatory; the instrument (L22) and fall rate (L33)
	 * terms are checked when present.
	 */
	private void checkSdnAttributes(Variable var) {
		// CHAR variables are exempt from units, while the four vocabulary checks run for every
		// variable passed in.
		if (var.getDataType() != DataType.CHAR) {
			checkAttributePresence(var, ParameterNames.UNIT, PRESENCE.MANDATORY);
		}
		checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P01", ParameterNames.SDN_PARAMETER_URN, ParameterNames.SDN_PARAMETER_NAME, PRESENCE.MANDATORY);
		checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P06", ParameterNames.SDN_UOM_URN, ParameterNames.SDN_UOM_NAME, PRESENCE.MANDATORY);
		checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME, PRESENCE.OPTIONAL);
		checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L33", ParameterNames.SDN_FALLRATE_URN, ParameterNames.SDN_FALLRATE_NAME, PRESENCE.OPTIONAL);
	}
}
