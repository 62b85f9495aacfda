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
 * Validator for the cytometry format. The data type comes only from whether a depth parameter is
 * present and whether the position changes between lines.
 */
public class OdvSpecificValidatorCyto extends OdvSpecificValidator{

	
	@SuppressWarnings("unused")
	private static final Logger logger = LogManager.getLogger(OdvSpecificValidatorCyto.class);

	public OdvSpecificValidatorCyto(SdnModel mySdnModel, ODVFile inputFile,
			Format format) {
		super(mySdnModel, inputFile, format);		
	}

	@Override
	public void validate(int startDataPosition) throws OdvException, VocabularyException, SismerToolsException, SDNXLinkException, OdvUnsupportedFormatException {
		// Only delegates to the base validation.
		super.validate(startDataPosition);
	}

	@Override
	protected Parameter getPrimaryParameter() {
		return mySdnModel.getParameters().get(0);

	}

	@Override
	public HashMap<String, SpecificParameter> getSpecificParams() {

		HashMap<String, SpecificParameter> specificParams = new HashMap<String, SpecificParameter>();
		specificParams.put("DTUT8601", new SpecificParameter("DTUT8601", "time_ISO8601", Parameter.ParameterType.NUMERIC, "TISO", "YYYY-MM-DDThh:mm", 0));
		specificParams.put("VOLWBSMP", new SpecificParameter("VOLWBSMP", "vol_ech", Parameter.ParameterType.NUMERIC, "MCUB", "m^3", 1));
		specificParams.put("NMCLFL02", new SpecificParameter("NMCLFL02", "sdn_ClusterName", Parameter.ParameterType.TEXT, "XXXX", null, 2));
		specificParams.put("IDCLFL02", new SpecificParameter("IDCLFL02", "sdn_ClusterNameID", Parameter.ParameterType.TEXT, "XXXX", null, 3));
		specificParams.put("SDBIOL01", new SpecificParameter("SDBIOL01", "abundance", Parameter.ParameterType.NUMERIC, "NCM3", "#/cm^3", 4));
		// ADEPZZ01 "param mesurée" is in the pattern but this optional parameter is considered as a parameter 'meta' and will be retrieved with all metaParams
		specificParams.put("ADEPZZ01", new SpecificParameter("ADEPZZ01", "DEPTH", Parameter.ParameterType.NUMERIC, "ULAA", "m", 0));
		
		return specificParams;
	}

	public HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams() {
		
		HashMap<String[], PARAMETER_REQUIREMENT> expectedParams = new HashMap<String[], OdvSpecificValidator.PARAMETER_REQUIREMENT>();
		
		expectedParams.put(new String[] {"DTUT8601"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"VOLWBSMP"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"NMCLFL02"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"IDCLFL02"}, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(new String[] {"SDBIOL01"}, PARAMETER_REQUIREMENT.MAND);
		// ADEPZZ01 is the only optional parameter here, and all the others are mandatory.
		expectedParams.put(new String[] {"ADEPZZ01"}, PARAMETER_REQUIREMENT.OPT);

		return expectedParams;	
	}
	/**
	 * 1 lines file data type : not detected for this format
	 * @return
	 */
	protected InputType getDetect1LineFileInputType() throws OdvException {
		// No type is detected for one-line files in this format.
		return null;
	}
	/**
	 * 
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return
	 */
	@Override
	protected InputType getDetect1LineStationInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException {
		return null;
	}
	
	/**
	 * To detect the inupt data type
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return
	 * @throws OdvException 
	 */
	@Override
	protected InputType getDetectInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException {
		return getDetectInputType(null, mapPreviousValues, mapCurrentValues);
	}
	/**
	 * Compare previous current value  to check if data is a profile
	 * Compare previous current value  to check if data is a trajectory
	 * Compare previous current value  to check if data is a timeseries
	 * @param previousInputType
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return
	 * @throws OdvException 
	 */
	protected InputType getDetectInputType(InputType previousInputType, Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException{
		// si pas d'altitude, donc c'est une série temporelle !
		if(mySdnModel.getParametersUsingP01("ADEPZZ01") == null)
				return InputType.TIMESERIES;
		
		// Test of position; a line without metadata tells nothing
		Value previousLatitude = mapPreviousValues.get("Latitude");
		Value currentLatitude = mapCurrentValues.get("Latitude");
		Value previousLongitude = mapPreviousValues.get("Longitude");
		Value currentLongitude = mapCurrentValues.get("Longitude");
		// TRAJECTORY
		if((currentLatitude.getValue() != null && previousLatitude.getValue() != null && !previousLatitude.getValue().toString().equals(currentLatitude.getValue().toString()))
				|| (currentLongitude.getValue() != null && previousLongitude.getValue() != null && !previousLongitude.getValue().toString().equals(currentLongitude.getValue().toString()))){
				return InputType.TRAJECTORY;
		}
		// a previous trajectory
		if (previousInputType == InputType.TRAJECTORY) {
			return InputType.TRAJECTORY;
		}
		// PROFILE
		else {
			// Depth is present, the position is unchanged, and there is no earlier trajectory, so
			// the data is a PROFILE.
			return InputType.PROFILE;
		}
		
	}
}
