/*
 * Describes the parameter layout that the base OdvSpecificValidator checks for micro-litter
 * samples taken from sediment. It supplies two fixed tables, and every input-type detection hook
 * returns null. The primary parameter is the first parameter held by the model. getSpecificParams
 * gives label, type, units and position for each code. getExpectedParams gives the requirement for
 * each code or code group: four sampling-effort codes form one group, and the sample identifier is
 * the only optional entry. Both maps are rebuilt on each call, and validation is the inherited
 * validate, called unchanged.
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
 * OdvSpecificValidator MicroInSed implementation
 * 
 */
public class OdvSpecificValidatorMicroInSed extends OdvSpecificValidator {
	
	/**
	 * Passes the model, the input file and its format straight to the base constructor; no
	 * instance state of its own is set here.
	 */
	public OdvSpecificValidatorMicroInSed(SdnModel mySdnModel, ODVFile inputFile, Format fileFormat) {
		super(mySdnModel, inputFile, fileFormat);
	}

	private final static Logger logger = LogManager.getLogger(OdvSpecificValidatorMicroInSed.class);		
	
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
		// Takes the element at index 0 of the model's parameters, so the result depends on the
		// order in which they were loaded; if that collection is a java.util.List and is empty,
		// get(0) throws IndexOutOfBoundsException.
		return mySdnModel.getParameters().get(0);
	}

	@Override
	public HashMap<String, SpecificParameter> getSpecificParams() {		
		HashMap<String, SpecificParameter> specificParams = new HashMap<String, SpecificParameter>();
		// Positions run from 0 to 7; the three depth codes COREDIST, MINCDIST and MAXCDIST take 0,
		// 1 and 2.
		specificParams.put("COREDIST", new SpecificParameter("COREDIST", "COREDIST [m]", Parameter.ParameterType.NUMERIC, "ULAA", "m",0));
		specificParams.put("MINCDIST", new SpecificParameter("MINCDIST", "MINCDIST [m]", Parameter.ParameterType.NUMERIC, "ULAA", "m",1));
		specificParams.put("MAXCDIST", new SpecificParameter("MAXCDIST", "MAXCDIST [m]", Parameter.ParameterType.NUMERIC, "ULAA", "m",2));
		specificParams.put("SAMPID01", new SpecificParameter("SAMPID01", "SampleID", Parameter.ParameterType.TEXT, "XXXX", null,3));
		// AREABEDS, NEWCXX02, PEWCXX02 and VOLSEDSM all share the label SamplingEffort and
		// position 4, with units m^2, kg, kg and l; the two kg codes also share the unit code
		// KGXX.
		specificParams.put("AREABEDS", new SpecificParameter("AREABEDS", "SamplingEffort", Parameter.ParameterType.NUMERIC, "UMSQ", "m^2",4));
		specificParams.put("NEWCXX02", new SpecificParameter("NEWCXX02", "SamplingEffort", Parameter.ParameterType.NUMERIC, "KGXX", "kg",4));
		specificParams.put("PEWCXX02", new SpecificParameter("PEWCXX02", "SamplingEffort", Parameter.ParameterType.NUMERIC, "KGXX", "kg",4));
		specificParams.put("VOLSEDSM", new SpecificParameter("VOLSEDSM", "SamplingEffort", Parameter.ParameterType.NUMERIC, "ULIT", "l",4));
		specificParams.put("MLITTYPS", new SpecificParameter("MLITTYPS", "Microlitter_Type", Parameter.ParameterType.TEXT, "XXXX", null,5));
		specificParams.put("MLITSIZS", new SpecificParameter("MLITSIZS", "Microlitter_Size", Parameter.ParameterType.TEXT, "XXXX", null,6));
		// Unlike the other numeric entries here, the count carries a null unit label, with UUUU as
		// its unit code.
		specificParams.put("MLITCNTS", new SpecificParameter("MLITCNTS", "Microlitter_Count", Parameter.ParameterType.NUMERIC, "UUUU", null,7));
		return specificParams;
	}

	@Override
	public HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams() {
		// Keys are String arrays compared by identity, so entries are reached only by iterating
		// the map; MINCDIST and MAXCDIST appear in getSpecificParams but have no entry in this
		// map.
		HashMap<String[], PARAMETER_REQUIREMENT> expectedParams = new HashMap<String[], PARAMETER_REQUIREMENT>();
		expectedParams.put(new String[] {"COREDIST"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		// All four sampling-effort codes sit in one key array.
		expectedParams.put(new String[] {"AREABEDS", "NEWCXX02", "PEWCXX02", "VOLSEDSM"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		// SAMPID01 is the only OPT entry in this table; every other entry is MAND.
		expectedParams.put(new String[] {"SAMPID01"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.OPT);
		expectedParams.put(new String[] {"MLITTYPS"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MLITSIZS"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MLITCNTS"}, OdvSpecificValidator.PARAMETER_REQUIREMENT.MAND);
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
