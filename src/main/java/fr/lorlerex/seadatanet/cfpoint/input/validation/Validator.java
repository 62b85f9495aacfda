package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFDataModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Base of the validators of the netCDF inputs. validate() builds the model of the file: it sorts
 * the variables into SDN, coordinate, geophysical and QC variables and calls the format's hooks
 * after each step. Problems are logged and recorded in hasErrors and hasWarnings rather than
 * thrown. validateData() then checks the data through the ValidatorData.
 */
public abstract class Validator {

	private static final Logger logger = LogManager.getLogger(Validator.class);

	/**
	 * How much a missing variable or attribute matters: an error, a warning, or nothing.
	 */
	public enum PRESENCE {
		MANDATORY, OPTIONAL, OPTIONAL_RECOMMENDED
	}

	/**
	 * The co-ordinate a geospatial bound refers to.
	 */
	public enum GeoCoord {
		LAT, LON
	}

	protected NetcdfFile inputFile;
	protected CFModel.NETCDF_FORMAT format;
	protected CFModel model;
	protected boolean hasErrors = false;
	protected boolean hasWarnings = false;
	/** Reads the data of the file; created here because the hooks already use it. */
	private ValidatorData validationReader;

	public Validator(NetcdfFile inputFile, CFModel.NETCDF_FORMAT format) {
		this.inputFile = inputFile;
		this.format = format;
		this.model = new CFModel();
		this.model.setNetcdfFormat(format);
		this.validationReader = new ValidatorData(inputFile);
	}

	protected abstract void checkNetCdfFileId(NetcdfFile inputFile);

	protected abstract void checkGlobalAttributeConvention(Attribute att);

	/**
	 * Runs before the dimension and variable hooks, which may depend on what it records in the
	 * model.
	 */
	protected abstract void checkSpecificGlobalAttributes(NetcdfFile inputFile);

	protected abstract void checkSpecificDimensions(NetcdfFile inputFile, CFModel model);

	protected abstract void checkSpecificSDNVars();

	protected abstract void checkSpecificCoordVars();

	/**
	 * @param zVarName name of the variable whose axis is Z, null when there is none
	 */
	protected abstract void checkSpecificGeophysicalVars(String zVarName);

	protected abstract void checkSpecificGeophysicalQCVars();

	/**
	 * Builds the model of the file, running the format's checks after each step: file type,
	 * Conventions and global attributes, dimensions, SDN variables, co-ordinate variables (those
	 * with an axis attribute), geophysical variables (the others with an sdn_parameter_urn), and QC
	 * variables (named with the QC suffix).
	 */
	public CFModel validate() {
		checkNetCdfFileId(inputFile);

		Attribute conventions = inputFile.findGlobalAttribute(ParameterNames.CONVENTIONS);
		if (conventions == null || conventions.getStringValue() == null) {
			logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CONVENTIONS + "' not found.");
			hasErrors = true;
		} else {
			checkGlobalAttributeConvention(conventions);
		}
		Attribute featureType = inputFile.findGlobalAttribute(ParameterNames.FEATURE_TYPE);
		if (featureType != null && featureType.getStringValue() != null) {
			for (CFModel.FEATURE_TYPE type : CFModel.FEATURE_TYPE.values()) {
				if (type.toString().equalsIgnoreCase(featureType.getStringValue().trim())) {
					model.setFeature_type(type);
				}
			}
		}
		checkSpecificGlobalAttributes(inputFile);

		model.setDimInstance(inputFile.findDimension(ParameterNames.INSTANCE));
		model.setDimMaxZ(inputFile.findDimension(ParameterNames.MAXZ));
		model.setDimMaxT(inputFile.findDimension(ParameterNames.MAXT));
		checkSpecificDimensions(inputFile, model);

		for (String name : Arrays.asList(ParameterNames.SDN_CRUISE, ParameterNames.SDN_STATION, ParameterNames.SDN_LOCAL_CDI_ID,
				ParameterNames.SDN_EDMO_CODE, ParameterNames.SDN_BOT_DEPTH, ParameterNames.SDN_REFERENCE, ParameterNames.SDN_XLINK)) {
			Variable var = inputFile.findVariable(name);
			if (var != null) {
				model.addSDNVar(var);
			}
		}
		Variable cruise = inputFile.findVariable(ParameterNames.SDN_CRUISE);
		if (cruise != null && cruise.findAttribute("shipcode") != null) {
			model.setShipCode(SDNTools.getCodeWithoutSdnPrefix(cruise.findAttribute("shipcode").getStringValue()));
		}
		checkSpecificSDNVars();

		for (Variable var : inputFile.getVariables()) {
			Attribute axis = var.findAttribute(ParameterNames.AXIS);
			if (axis != null && axis.getStringValue() != null && model.getVariable(CFModel.VAR_CATEGORY.SDN, var.getName()) == null) {
				model.addCoordVar(var);
				if (axis.getStringValue().equals("Z")) {
					model.setzVar(var);
				}
			}
		}
		checkSpecificCoordVars();

		for (Variable var : inputFile.getVariables()) {
			if (var.findAttribute(ParameterNames.SDN_PARAMETER_URN) != null
					&& model.getVariable(CFModel.VAR_CATEGORY.SDN, var.getName()) == null
					&& model.getVariable(CFModel.VAR_CATEGORY.COORD, var.getName()) == null) {
				model.addGeophysicalVar(var);
			}
		}
		checkSpecificGeophysicalVars(model.getzVar() != null ? model.getzVar().getName() : null);

		for (Variable var : inputFile.getVariables()) {
			if (var.getName().endsWith(ParameterNames.SUFFIXE_QC)) {
				model.addGeophysicalQCVar(var);
			}
		}
		checkSpecificGeophysicalQCVars();

		return model;
	}

	/**
	 * Checks the data of the file against the model built by validate(): CDI ids, EDMO codes,
	 * references and value/flag consistency. Its errors and warnings add to the validator's.
	 *
	 * @throws CFPointException when the data cannot be read, e.g. a variable it needs is missing
	 */
	public CFDataModel validateData() throws CFPointException {
		try {
			CFDataModel dataModel = validationReader.validate(model);
			hasErrors = hasErrors || validationReader.hasErrors();
			hasWarnings = hasWarnings || validationReader.hasWarnings();
			return dataModel;
		} catch (RuntimeException e) {
			hasErrors = true;
			throw new CFPointException("Data of the file can not be read: " + e, e);
		}
	}

	public void setHasErrors() {
		this.hasErrors = true;
	}

	public boolean hasErrors() {
		return hasErrors;
	}

	public boolean hasWarnings() {
		return hasWarnings;
	}

	public ValidatorData getValidationReader() {
		return validationReader;
	}

	/**
	 * Logs a problem: at ERROR level (or worse) it is an error, otherwise a warning.
	 */
	private void report(Level level, String message) {
		logger.log(level, message);
		if (level.isMoreSpecificThan(Level.ERROR)) {
			hasErrors = true;
		} else {
			hasWarnings = true;
		}
	}

	/**
	 * @return true when the (mandatory) global attribute is present and not empty
	 */
	protected boolean checkGlobalAttributePresentNotEmpty(String name) {
		return checkGlobalAttributePresentNotEmpty(name, true);
	}

	/**
	 * A missing or empty attribute is an error when mandatory, a warning otherwise. A numeric
	 * attribute counts as not empty.
	 *
	 * @return true when the global attribute is present and not empty
	 */
	protected boolean checkGlobalAttributePresentNotEmpty(String name, boolean mandatory) {
		Level level = mandatory ? Level.ERROR : Level.WARN;
		String kind = mandatory ? "Mandatory" : "Recommended";
		Attribute att = inputFile.findGlobalAttribute(name);
		if (att == null) {
			report(level, "[global attributes] " + kind + " global attribute '" + name + "' not found.");
			return false;
		}
		if (att.isString() && (att.getStringValue() == null || att.getStringValue().trim().isEmpty())) {
			report(level, "[global attributes] " + kind + " global attribute '" + name + "' is empty.");
			return false;
		}
		return true;
	}

	/**
	 * Finds a variable and records it in the model under the category. A missing mandatory
	 * variable is an error and throws; a missing recommended one is a warning.
	 *
	 * @return the variable, or null when a variable that is not mandatory is missing
	 */
	protected Variable checkVarPresence(String name, CFModel.VAR_CATEGORY category, PRESENCE presence) throws ValidationException {
		Variable var = inputFile.findVariable(name);
		if (var == null) {
			String message = "[variables] " + presence + " variable '" + name + "' not found.";
			if (presence == PRESENCE.MANDATORY) {
				report(Level.ERROR, message);
				throw new ValidationException(message);
			} else if (presence == PRESENCE.OPTIONAL_RECOMMENDED) {
				report(Level.WARN, message);
			}
			return null;
		}
		switch (category) {
		case COORD:
			model.addCoordVar(var);
			break;
		case SDN:
			model.addSDNVar(var);
			break;
		case GEOPH:
			model.addGeophysicalVar(var);
			break;
		case GEOPH_QC:
			model.addGeophysicalQCVar(var);
			break;
		}
		return var;
	}

	protected Variable checkVarPresenceAndType(String name, DataType type, CFModel.VAR_CATEGORY category, PRESENCE presence) throws ValidationException {
		return checkVarPresenceAndTypes(name, new DataType[] { type }, category, presence);
	}

	/**
	 * As checkVarPresence; a variable of none of the types is an error and throws.
	 */
	protected Variable checkVarPresenceAndTypes(String name, DataType[] types, CFModel.VAR_CATEGORY category, PRESENCE presence) throws ValidationException {
		Variable var = checkVarPresence(name, category, presence);
		if (var != null && !Arrays.asList(types).contains(var.getDataType())) {
			String message = "[" + name + "] Variable type is " + var.getDataType() + ", expecting " + Arrays.toString(types) + ".";
			report(Level.ERROR, message);
			throw new ValidationException(message);
		}
		return var;
	}

	/**
	 * The variable's dimensions must be the given ones, in order. "STRING" stands for any string
	 * dimension (STRING80, STRING100...).
	 */
	protected void checkVariableDimensions(Variable var, String[] dimNames) {
		String[] actual = new String[var.getDimensions().size()];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = var.getDimensions().get(i).getShortName();
		}
		boolean ok = actual.length == dimNames.length;
		for (int i = 0; ok && i < actual.length; i++) {
			ok = actual[i].equals(dimNames[i]) || dimNames[i].equals("STRING") && actual[i].startsWith("STRING");
		}
		if (!ok) {
			report(Level.ERROR, "[" + var.getShortName() + "] Variable dimensions are " + Arrays.toString(actual) + ", expecting " + Arrays.toString(dimNames) + ".");
		}
	}

	/**
	 * HF radar data are gridded on (TIME, DEPTH, BEAR, RNGE) or (TIME, DEPTH, LATITUDE,
	 * LONGITUDE), following the layout found in the model. CF point data have INSTANCE first, then
	 * MAXZ, MAXT or a string dimension.
	 */
	protected void checkGeophysicalVariableDimensions(Variable var) {
		if (model.getNetcdfFormat() == CFModel.NETCDF_FORMAT.HFRadar) {
			if (model.getHfradarDimensionsFormat() == CFModel.HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE) {
				checkVariableDimensions(var, new String[] { ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.BEAR, ParameterNames.RNGE });
			} else {
				checkVariableDimensions(var, new String[] { ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.LATITUDE, ParameterNames.LONGITUDE });
			}
			return;
		}
		boolean ok = !var.getDimensions().isEmpty() && var.getDimensions().get(0).getShortName().equals(ParameterNames.INSTANCE);
		for (Dimension dim : var.getDimensions().subList(Math.min(1, var.getDimensions().size()), var.getDimensions().size())) {
			ok = ok && (dim.getShortName().equals(ParameterNames.MAXZ) || dim.getShortName().equals(ParameterNames.MAXT) || dim.getShortName().startsWith("STRING"));
		}
		if (!ok) {
			report(Level.ERROR, "[" + var.getShortName() + "] Variable dimensions must be " + ParameterNames.INSTANCE + " followed by "
					+ ParameterNames.MAXZ + ", " + ParameterNames.MAXT + " or a string dimension.");
		}
	}

	/**
	 * A missing mandatory attribute is an error, a missing recommended one a warning.
	 *
	 * @return the attribute, or null when missing
	 */
	protected Attribute checkAttributePresence(Variable var, String attName, PRESENCE presence) {
		Attribute att = var.findAttribute(attName);
		if (att == null) {
			if (presence == PRESENCE.MANDATORY) {
				report(Level.ERROR, "[" + var.getShortName() + "] Mandatory attribute '" + attName + "' not found.");
			} else if (presence == PRESENCE.OPTIONAL_RECOMMENDED) {
				report(Level.WARN, "[" + var.getShortName() + "] Recommended attribute '" + attName + "' not found.");
			}
		}
		return att;
	}

	/**
	 * A missing attribute (null) is not checked again.
	 */
	protected void checkAttributeValueIsExpectedString(Variable var, Attribute att, String expected) {
		checkAttributeValueIsExpectedString(var, att, expected, Level.ERROR);
	}

	/**
	 * A value other than expected is reported at the level: an error, or a warning below ERROR.
	 */
	protected void checkAttributeValueIsExpectedString(Variable var, Attribute att, String expected, Level level) {
		if (att != null && !expected.equals(att.getStringValue())) {
			report(level, "[" + var.getShortName() + "] Attribute '" + att.getShortName() + "' value is '" + att.getStringValue() + "', expecting '" + expected + "'.");
		}
	}

	/**
	 * An empty value is an error when mandatory, a warning when recommended. A missing attribute
	 * (null) is not checked again.
	 */
	protected void checkAttributeStringNotEmpty(Variable var, Attribute att, PRESENCE presence) {
		if (att != null && att.isString() && (att.getStringValue() == null || att.getStringValue().trim().isEmpty())) {
			String message = "[" + var.getShortName() + "] Attribute '" + att.getShortName() + "' is empty.";
			if (presence == PRESENCE.MANDATORY) {
				report(Level.ERROR, message);
			} else if (presence == PRESENCE.OPTIONAL_RECOMMENDED) {
				report(Level.WARN, message);
			}
		}
	}

	/**
	 * The parameter (P01) and unit (P06) attributes must be present and hold the given terms; the
	 * names are compared ignoring case.
	 */
	protected void checkAttributesSDNParameterAndUomIsExpectedValues(Variable var, String p01Urn, String p01Name, String p06Urn, String p06Name) {
		String[][] expected = { { ParameterNames.SDN_PARAMETER_URN, p01Urn }, { ParameterNames.SDN_PARAMETER_NAME, p01Name },
				{ ParameterNames.SDN_UOM_URN, p06Urn }, { ParameterNames.SDN_UOM_NAME, p06Name } };
		for (String[] pair : expected) {
			Attribute att = checkAttributePresence(var, pair[0], PRESENCE.MANDATORY);
			if (att != null && !pair[1].equalsIgnoreCase(att.getStringValue())) {
				report(Level.ERROR, "[" + var.getShortName() + "] Attribute '" + pair[0] + "' value is '" + att.getStringValue() + "', expecting '" + pair[1] + "'.");
			}
		}
	}

	/**
	 * The urn attribute must hold a term of the vocabulary list. A deprecated term is a warning,
	 * and its replacement is recorded in the model for the conversions; an unknown term is an
	 * error. A name other than the term's label is a warning.
	 */
	protected void checkAttributesSDNParameterAndUomIsBODCCompliant(Variable var, String bodcList, String urnAttName, String nameAttName, PRESENCE presence) {
		Attribute urn = checkAttributePresence(var, urnAttName, presence);
		Attribute name = checkAttributePresence(var, nameAttName, presence);
		if (urn == null || urn.getStringValue() == null) {
			return;
		}
		String code = SDNTools.getCodeWithoutSdnPrefix(urn.getStringValue());
		checkBODCTerm(var, bodcList, code, name);
	}

	/**
	 * Checks a code of a vocabulary list, as checkAttributesSDNParameterAndUomIsBODCCompliant.
	 *
	 * @param name the attribute holding the label, null when there is none to compare
	 */
	protected void checkBODCTerm(Variable var, String bodcList, String code, Attribute name) {
		try {
			SdnVocabularyManager vocabulary = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
			String replacement = vocabulary.checkBODCTerm(code, bodcList);
			if (replacement != null) {
				model.addDeprecated(bodcList, code, replacement);
				report(Level.WARN, "[" + var.getShortName() + "] " + bodcList + " term '" + code + "' is deprecated, replaced by '" + replacement + "'.");
			} else if (name != null && !vocabulary.getLabel(code, bodcList).equalsIgnoreCase(name.getStringValue())) {
				report(Level.WARN, "[" + var.getShortName() + "] Attribute '" + name.getShortName() + "' value is '" + name.getStringValue() + "', expecting the " + bodcList + " label '"
						+ vocabulary.getLabel(code, bodcList) + "'.");
			}
		} catch (Exception e) {
			report(Level.ERROR, "[" + var.getShortName() + "] " + bodcList + " term '" + code + "' is not valid: " + e.getMessage());
		}
	}

	/**
	 * Records in the model whether the file holds its references in SDN_REFERENCES or SDN_XLINK.
	 */
	protected void detectReferencesType() {
		model.setHasSDNReferences(inputFile.findVariable(ParameterNames.SDN_REFERENCE) != null);
		model.setHasSDNXLinks(inputFile.findVariable(ParameterNames.SDN_XLINK) != null);
	}

	protected boolean isNumeric(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NullPointerException | NumberFormatException e) {
			return false;
		}
	}
}
