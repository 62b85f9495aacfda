/*
 * Declares the fixed parameter layout for one biological sampling format, for use by the shared
 * validation in OdvSpecificValidator. getSpecificParams maps each code to a SpecificParameter
 * carrying a label, a value type, a unit code, a unit and a position index. getExpectedParams
 * marks which codes or code groups are mandatory. The input-type detection hooks all return null,
 * so this class derives no data type from line comparisons.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OdvSpecificValidatorBio extends OdvSpecificValidator{

	public OdvSpecificValidatorBio(SdnModel mySdnModel, ODVFile inputFile,
			Format format) {
		super(mySdnModel, inputFile, format);
	}

	@SuppressWarnings("unused")
	private static final Logger logger = LogManager.getLogger(OdvSpecificValidatorBio.class);
	
	@Override
	public HashMap<String, SpecificParameter> getSpecificParams() {
		// The last argument is the position index, and five codes share index 3 and the label
		// SamplingEffort, so at most one effort code can take that slot. A new effort code needs
		// index 3 and a matching entry in the group array of getExpectedParams.
		HashMap<String, SpecificParameter> specificParams = new HashMap<String, SpecificParameter>();
		specificParams.put("MINWDIST", new SpecificParameter("MINWDIST", "MinimumObservationDepth", Parameter.ParameterType.NUMERIC, "ULAA", "m", 0));
		specificParams.put("MAXWDIST", new SpecificParameter("MAXWDIST","MaximumObservationDepth",Parameter.ParameterType.NUMERIC, "ULAA", "m", 1));
		specificParams.put("SAMPID01", new SpecificParameter("SAMPID01","SampleID",Parameter.ParameterType.TEXT, "XXXX", null, 2));
		specificParams.put("VOLWBSMP", new SpecificParameter("VOLWBSMP","SamplingEffort",Parameter.ParameterType.NUMERIC, "ULIT", "l", 3));
		specificParams.put("AREABEDS", new SpecificParameter("AREABEDS","SamplingEffort",Parameter.ParameterType.NUMERIC, "UMSQ", "m^2", 3));
		specificParams.put("LENTRACK", new SpecificParameter("LENTRACK","SamplingEffort",Parameter.ParameterType.NUMERIC, "ULAA", "m", 3));
		specificParams.put("AZDRZZ01", new SpecificParameter("AZDRZZ01","SamplingEffort",Parameter.ParameterType.NUMERIC, "UMIN", "min", 3));
		specificParams.put("VOLFFMXX", new SpecificParameter("VOLFFMXX","SamplingEffort",Parameter.ParameterType.NUMERIC, "ULIT", "l", 3));
		// Both scientific-name entries are typed TEXT and still carry the unit "#", unlike the
		// other text entries, which pass null as the unit.
		specificParams.put("SCNAME01", new SpecificParameter("SCNAME01","ScientificName",Parameter.ParameterType.TEXT, "XXXX", "#", 4));
		specificParams.put("SNANID01", new SpecificParameter("SNANID01","ScientificNameID",Parameter.ParameterType.TEXT, "XXXX", "#", 5));
		specificParams.put("ENTSEX01", new SpecificParameter("ENTSEX01","Sex",Parameter.ParameterType.TEXT, "XXXX", null, 6));
		specificParams.put("LSTAGE01", new SpecificParameter("LSTAGE01","LifeStage",Parameter.ParameterType.TEXT, "XXXX", null, 7));
		// OCOUNT01 is numeric with the unit code UUUU, and its index 8 is the highest, so it is
		// the last column of the layout.
		specificParams.put("OCOUNT01", new SpecificParameter("OCOUNT01","ObservedIndividualCount",Parameter.ParameterType.NUMERIC, "UUUU", "#", 8));
		
		return specificParams;
	}

	@Override
	public HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams() {
		
		// The keys are String arrays, which hash and compare by identity, so a lookup with a newly
		// built array never matches; callers can only iterate the entries.
		HashMap<String[], PARAMETER_REQUIREMENT> expectedParams = new HashMap<String[], OdvSpecificValidator.PARAMETER_REQUIREMENT>();		
		expectedParams.put(new String[] {"MINWDIST"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"MAXWDIST"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"SAMPID01"}, PARAMETER_REQUIREMENT.MAND);
		// The five effort codes form one entry, so the whole group carries a single MAND
		// requirement, unlike the single-code entries around it.
		expectedParams.put(new String[] {"VOLWBSMP", "AREABEDS", "LENTRACK", "AZDRZZ01", "VOLFFMXX"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"SCNAME01"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"SNANID01"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"ENTSEX01"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"LSTAGE01"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"OCOUNT01"}, PARAMETER_REQUIREMENT.MAND);
		
		return expectedParams;
	}

	@Override
	protected Parameter getPrimaryParameter() {
		return null;
	}

	@Override
	protected InputType getDetect1LineFileInputType() throws OdvException {
		return null;
	}

	@Override
	protected InputType getDetect1LineStationInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException {
		return null;
	}

	@Override
	protected InputType getDetectInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException {
		// Delegates with a null previous type, which the three-argument overload ignores here
		// because it returns null.
		return getDetectInputType(null, mapPreviousValues, mapCurrentValues);
	}

	@Override
	protected InputType getDetectInputType(InputType previousInputType, Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException {
		return null;
	}
}
