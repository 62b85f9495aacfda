/*
 * Describes the parameter layout that the base OdvSpecificValidator checks for micro-litter
 * samples taken in water. It supplies two fixed tables, and every input-type detection hook
 * returns null. getSpecificParams maps each accepted code to its local label, value type, unit
 * code, unit label and column position. getExpectedParams states the requirement for each code or
 * group of codes. Both tables are rebuilt on each call, so a caller can change the map it gets
 * without affecting later calls; validation itself is the inherited validate, called unchanged.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.OdvUnsupportedFormatException;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * OdvSpecificValidator Micro implementation
 * 
 */
public class OdvSpecificValidatorMicro extends OdvSpecificValidator {
	
	/**
	 * Passes the model, the input file and its format straight to the base constructor; no
	 * instance state of its own is set here.
	 */
	public OdvSpecificValidatorMicro(SdnModel mySdnModel, ODVFile inputFile, Format fileFormat) {
		super(mySdnModel, inputFile, fileFormat);
	}

	private final static Logger logger = LogManager.getLogger(OdvSpecificValidatorMicro.class);		
	
	/**
	 * Validates the parameters.
	 * @param startDataPosition 
	 */
	@Override
	public void validate(int startDataPosition) throws OdvException, VocabularyException, SismerToolsException, SDNXLinkException, OdvUnsupportedFormatException {
		// Adds no checks of its own: the start position is handed unchanged to the base
		// validation.
		super.validate(startDataPosition);
	}
	
	@Override
	protected Parameter getPrimaryParameter() {
		// Returns null on every call, so no parameter of the model is named as primary for this
		// layout.
		return null;
	}

	@Override
	public HashMap<String, SpecificParameter> getSpecificParams() {		
		HashMap<String, SpecificParameter> specificParams = new HashMap<String, SpecificParameter>();
		// Each key equals the first constructor argument of its entry, and the last argument is
		// the position, numbered 0 to 8 across this table.
		specificParams.put("MINWDIST", new SpecificParameter("MINWDIST", "MinimumObservationDepth", Parameter.ParameterType.NUMERIC, "ULAA", "m",0));
		specificParams.put("MAXWDIST", new SpecificParameter("MAXWDIST", "MaximumObservationDepth", Parameter.ParameterType.NUMERIC, "ULAA", "m",1));
		specificParams.put("SAMPID01", new SpecificParameter("SAMPID01", "SampleID", Parameter.ParameterType.TEXT, "XXXX", null,2));

		// LENTRACK and VOLWBSMP share the local label SamplingEffort and position 3 and differ
		// only in unit (ULKM with km against ULIT with l), matching their single shared key in
		// getExpectedParams.
		specificParams.put("LENTRACK", new SpecificParameter("LENTRACK", "SamplingEffort", Parameter.ParameterType.NUMERIC, "ULKM", "km",3));
		specificParams.put("VOLWBSMP", new SpecificParameter("VOLWBSMP", "SamplingEffort", Parameter.ParameterType.NUMERIC, "ULIT", "l",3));
		specificParams.put("MTHWDTH1", new SpecificParameter("MTHWDTH1", "Net_opening", Parameter.ParameterType.NUMERIC, "ULCM", "cm",4));
		specificParams.put("MSHSIZE1", new SpecificParameter("MSHSIZE1", "Mesh_size", Parameter.ParameterType.NUMERIC, "UMIC", "um",5));
		specificParams.put("MLITTYPW", new SpecificParameter("MLITTYPW", "Microlitter_Type", Parameter.ParameterType.TEXT, "XXXX", null,6));
		specificParams.put("MLITSIZW", new SpecificParameter("MLITSIZW", "Microlitter_Size", Parameter.ParameterType.TEXT, "XXXX", null,7));
		specificParams.put("MLITCNTW", new SpecificParameter("MLITCNTW", "Microlitter_Count", Parameter.ParameterType.NUMERIC, "UUUU", "#",8));
		return specificParams;
	}

	@Override
	public HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams() {
		// Keys are String arrays, whose equals and hashCode use object identity, so an entry can
		// be reached only by iterating the map, never by looking up a newly built array holding
		// the same codes.
		HashMap<String[], PARAMETER_REQUIREMENT> expectedParams = new HashMap<String[], PARAMETER_REQUIREMENT>();
		// Every entry in this table is MAND, including SAMPID01.
		expectedParams.put(new String[] {"MINWDIST"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MAXWDIST"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"SAMPID01"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		// Both sampling-effort codes sit in one key array, unlike the single-code keys around
		// them.
		expectedParams.put(new String[] {"LENTRACK", "VOLWBSMP"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MTHWDTH1"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MSHSIZE1"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MLITTYPW"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MLITSIZW"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MLITCNTW"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		return expectedParams;
	}

	
	@Override
	protected InputType getDetect1LineFileInputType() throws OdvException {	
		// Returns null on every call; no one-line file input type is reported for this layout.
		return null;
	}

	@Override
	protected InputType getDetect1LineStationInputType(Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues) throws OdvException {
		// Returns null whatever the previous and current station values are.
		return null;
	}

	@Override
	protected InputType getDetectInputType(Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues)
			throws OdvException {
		// Delegates with a null previous input type; since the three-argument overload returns
		// null, the result is null whatever the maps hold.
		return getDetectInputType(null, mapPreviousValues, mapCurrentValues);
	}

	@Override
	protected InputType getDetectInputType(InputType previousInputType, Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues)
			throws OdvException {
		return null;
	}
}
