/*
 * Validates classic data files whose column at map key 0 is the primary parameter. That parameter
 * decides the data type: an AHGT parameter gives a profile or trajectory, found by comparing the
 * date stamps of consecutive lines. An MBAN parameter gives a trajectory only while dates strictly
 * increase, and a date parameter gives a time series. After the base validation, validate picks a
 * vertical reference parameter from the detected type and stores it on the model. For a time
 * series that has only an ASLV parameter, this step also switches the inherited format field to
 * ODV_SDN_GAUGE.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.OdvUnsupportedFormatException;
import fr.lorlerex.seadatanet.odv.input.ValuesParser;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.medatlas.exceptions.ConverterException;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

public class OdvSpecificValidatorClassic extends OdvSpecificValidator{

	public OdvSpecificValidatorClassic(SdnModel mySdnModel, ODVFile inputFile,
			Format format) {
		super(mySdnModel, inputFile, format);
	}
	/**
	 * With the flag set, no vertical reference is looked for.
	 */
	public OdvSpecificValidatorClassic(SdnModel mySdnModel, ODVFile inputFile,
			Format format, boolean isWithoutVerticalReference) {
		super(mySdnModel, inputFile, format, isWithoutVerticalReference);
	}
	private static final Logger logger = LogManager.getLogger(OdvSpecificValidatorClassic.class);

	
	
	/**
	 * The vertical reference step reads the model's input type and parameter map, so it runs after
	 * the base validation.
	 */
	public void validate(int startDataPosition) throws OdvException, VocabularyException, SismerToolsException, SDNXLinkException, OdvUnsupportedFormatException {
		super.validate(startDataPosition);
		
		// zParameter management
		try{
			// Any failure here is logged and sets hasErrors instead of propagating, so validate
			// itself does not throw for a missing vertical reference.
			if (!isWithoutVerticalReference)
				mySdnModel.setzParameter(detectVerticalReference());
		}
		catch(Exception e){
			logger.error(e.getMessage());
			hasErrors=true;
		}
	}
	
	/**
	 * Returns the inherited field itself, so callers share the same map.
	 */
	public HashMap<String, String> getMapCDIsEdmos() {
		return mapCDIsEdmos;
	}
	
	@Override
	protected Parameter getPrimaryParameter() {
		// The primary parameter is the one stored under key 0, not the smallest key present.
		return mySdnModel.getParameters().get(0);
	}
	
	@Override
	public HashMap<String, SpecificParameter> getSpecificParams() {
		// The classic format has no fixed parameter layout, so both hooks return empty maps.
		return new HashMap<String, SpecificParameter>();
	}
	@Override
	public HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams() {
		return new HashMap<String[], OdvSpecificValidator.PARAMETER_REQUIREMENT>();
	}

	/**
	 * Depend on the input data type
	 *  PROFILE => first parameter if AHGT
	 *  TRAJECTORY => first parameter if AHGT or MBAN
	 *  TIMESERIES => AHGT parameter, else ASLV parameter
	 * @return
	 * @throws OdvException
	 * @throws OdvUnsupportedFormatException 
	 */
	protected Parameter detectVerticalReference() throws OdvException, OdvUnsupportedFormatException{
			// A null input type skips the switch and reaches the final throw.
			InputType inputType = mySdnModel.getInputType();
			Map<Integer, Parameter> mapParameter = mySdnModel.getParameters();
				if(inputType != null)
					try {
						switch (inputType) {
						case PROFILE:
							// A profile whose first parameter is not AHGT breaks out of the switch
							// and fails at the final throw.
							if(mapParameter.get(0).isAHGT())
									return mapParameter.get(0);
							break;
						case TRAJECTORY:
							// A trajectory accepts either AHGT or MBAN as the first parameter, and
							// AHGT is tested first.
							if(mapParameter.get(0).isAHGT()){
								return mapParameter.get(0);
							}
							if(mapParameter.get(0).isMBAN())
								return mapParameter.get(0);					
							break;
						case TIMESERIES:
							// Only the time-series case scans every parameter instead of just the
							// first.
							return getZparamForTimeseries(mapParameter);
						default:
							break;	
						}
					} catch (Exception e) {
						logger.error(e.getMessage());
						throw new OdvException(MessagesODV.ERROR_DETECT_VERTICAL_REFERENCE);
					}
			// Reached when the type is null, is not one of the three cases, or when the first
			// parameter does not qualify.
			throw new OdvException(MessagesODV.ERROR_DETECT_VERTICAL_REFERENCE);
	}
	
	/**
	 * Look if ahgt exists 
	 * Got ASLV if previous not found
	 * @param mapParameter
	 * @return
	 * @throws VocabularyException
	 * @throws OdvException
	 */
	private Parameter getZparamForTimeseries(Map<Integer, Parameter> mapParameter)
			throws VocabularyException, OdvException {
		
		Parameter paramAHGT = null;
		Parameter paramASLV = null;
		
		// An AHGT parameter wins at once and stops the scan, while an ASLV keeps being
		// overwritten. With an ASLV, then another ASLV, then an AHGT in iteration order, the AHGT
		// is returned.
		for (Integer posParam : mapParameter.keySet()){
			Parameter aParam = mapParameter.get(posParam);
			if(aParam.isAHGT()){
				paramAHGT = aParam;
				break;
			}
			if(aParam.isASLV()){
				paramASLV = aParam;
			}
		}
		if (paramAHGT != null)
			return paramAHGT;
		else if(paramASLV != null){
			// change format for I/O to ODV_SDN_GAUGE
			format = Format.ODV_SDN_GAUGE;
			return paramASLV;
		}
		throw new OdvException(MessagesODV.ERROR_DETECT_VERTICAL_REFERENCE);
	}
	
	
	/**
	 * 1 lines file data type : the first parameter is a depth/elevation or a date
	 * @return
	 * @throws OdvException 
	 */
	@Override
	protected InputType getDetect1LineFileInputType() throws OdvException {
		// Only VocabularyException is wrapped here. AHGT is tested before date, so a parameter
		// that is both gives PROFILE.
		try {
			Parameter primaryParameter = getPrimaryParameter();
			if(primaryParameter.isAHGT())
				return InputType.PROFILE;
			if(primaryParameter.isDate())
				return InputType.TIMESERIES;		
		} catch (VocabularyException e) {
			logger.error(e.getMessage());
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()), e);
		}
		// A primary parameter that is neither AHGT nor a date makes a one-line file undetectable.
		throw new OdvException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
	}
	
	/**
	 * 
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return
	 * @throws OdvException
	 */
	@Override
	protected InputType getDetect1LineStationInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException {
		try {
			Parameter primaryParameter = getPrimaryParameter();
			// A missing LOCAL_CDI_ID key fails here and is rethrown below as the generic detection
			// error.
			String previousLocalCDIID = (String)mapPreviousValues.get("LOCAL_CDI_ID").getValue();
			String currentLocalCDIID = (String)mapCurrentValues.get("LOCAL_CDI_ID").getValue();
			// A type is only derived when the station identifier changes between the two lines; an
			// identical identifier always ends in the throw below.
			if(!previousLocalCDIID.equals(currentLocalCDIID)){
				if(primaryParameter.isAHGT())
					return InputType.PROFILE;
				if(primaryParameter.isDate())
					return InputType.TIMESERIES;
			}
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
		} catch (Exception e) {
			logger.error(e.getMessage());			
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
		}
	}
	
	/**
	 * To detect the input data type comparing previous values (line before) with current values (line field)
	 * @param mapPreviousValues  // key = field name / value => Value with quality & value
	 * @param mapCurrentValues 		// key = field name / value => Value with quality & value
	 * @return
	 * @throws OdvException 
	 */
	@Override
	protected InputType getDetectInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException{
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
			Map<String, Value> mapCurrentValues) throws OdvException {
		
		
		try {
			Parameter primaryParameter = getPrimaryParameter();

			// TRAJECTORY / PROFILE cases
			if (primaryParameter.isAHGT()) {
				// Dates are read under this fixed field name and must be stored as Long values for
				// the casts below.
				Value previousDate = mapPreviousValues.get("YYYY-MM-DDThh:mm:ss.sss");
				Value currentDate = mapCurrentValues.get("YYYY-MM-DDThh:mm:ss.sss");
				// date not set : cannot using this method to detect Trajectory
				// data pattern => PROFILE
				if (currentDate.getQualityValue().byteValue() == ValuesParser.MISSING_VALUE || previousDate.getQualityValue().byteValue() == ValuesParser.MISSING_VALUE) {
					return InputType.PROFILE;
				}
				long previousDateValue = (Long)previousDate.getValue();
				long currentDateValue = (Long)currentDate.getValue();
				// With equal dates, for example 1000 and 1000, the result is PROFILE unless the
				// previous line was already classed TRAJECTORY, in which case it is an error.
				if (previousDateValue == currentDateValue)
					if (previousInputType==InputType.TRAJECTORY) {
						logger.error("Input type looks like a trajectory, but data line " + inputFile.getIndiceLine()
								+ " does not respect this type specifications: records must be ordered by increasing datestamp, "
								+ "but datestamp values lines " + inputFile.getIndiceLine() + " and " + (inputFile.getIndiceLine() - 1)
								+ " are equal.");
						throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));	
					}
					else 
						return InputType.PROFILE;
				else if(previousDateValue < currentDateValue){
						// Any strictly increasing date, for example from 1000 to 2000, yields
						// TRAJECTORY regardless of the previous type.
						return InputType.TRAJECTORY;
					}
					else if(previousDateValue > currentDateValue){
						// A decreasing date is an error at the start (null previous type) or
						// inside a trajectory, and is accepted only after a PROFILE.
						if (previousInputType==null || previousInputType==InputType.TRAJECTORY)  {
							logger.error("Input type looks like a trajectory, but data line " + inputFile.getIndiceLine()
									+ " does not respect this type specifications: records must be ordered by increasing datestamp, "
									+ "but datestamp values lines " + (inputFile.getIndiceLine() - 1) + " and " + inputFile.getIndiceLine()
									+ " are decreasing.");
							throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
						}
						// decreasing date is tolerated in a PROFILE 'slash'
						else if (previousInputType==InputType.PROFILE)
							return InputType.PROFILE;
					}
						// Reached only for a decreasing date whose previous type is another value
						// such as TIMESERIES.
						throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
					
			}
			else if(primaryParameter.isMBAN()){
				// For MBAN a missing date is only logged, and the code then goes on to cast the
				// date values.
				Value previousDate = mapPreviousValues.get("YYYY-MM-DDThh:mm:ss.sss");
				Value currentDate = mapCurrentValues.get("YYYY-MM-DDThh:mm:ss.sss");
				if (currentDate.getQualityValue().byteValue() == ValuesParser.MISSING_VALUE || previousDate.getQualityValue().byteValue() == ValuesParser.MISSING_VALUE){
					// date not set, JUST LOG THIS ERROR AS "Input type looks like a trajectory, but .... "
					logger.error("Input type looks like a trajectory, but data line " + inputFile.getIndiceLine()
							+ " does not respect this type specifications: records must be ordered by increasing datestamp, "
							+ "but datestamp value is not set.");
				}
				long previousDateValue = (Long)previousDate.getValue();
				long currentDateValue = (Long)currentDate.getValue();
				// Unlike the AHGT branch, equal dates are always an error for MBAN.
				if (previousDateValue == currentDateValue)  {
					logger.error("Input type looks like a trajectory, but data line " + inputFile.getIndiceLine()
							+ " does not respect this type specifications: records must be ordered by increasing datestamp, "
							+ "but datestamp values lines " + inputFile.getIndiceLine() + " and " + (inputFile.getIndiceLine() - 1)
							+ " are equal.");
					throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
				}
				else if(previousDateValue < currentDateValue){
					// Only a strictly increasing date gives a result for MBAN.
					return InputType.TRAJECTORY;
				}
				else if(previousDateValue > currentDateValue){
					if (previousInputType==InputType.TRAJECTORY)  {
						logger.error("Input type looks like a trajectory, but data line " + inputFile.getIndiceLine()
								+ " does not respect this type specifications: records must be ordered by increasing datestamp, "
								+ "but datestamp values lines " + (inputFile.getIndiceLine() - 1) + " and " + inputFile.getIndiceLine()
								+ " are decreasing.");
						throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
					}
				}
				// Reached when the date decreases after a previous type other than TRAJECTORY,
				// which is therefore an error too.
				throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
			}
			// TIME SERIES case
			else if(primaryParameter.isDate()){
				return InputType.TIMESERIES;
			}
		} catch (Exception e) {
			// Every failure above, including the ConverterExceptions, sets hasErrors and surfaces
			// as one OdvException carrying the current line index.
			hasErrors=true;
			logger.error(e.getMessage());
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
		}
		// A primary parameter that is neither AHGT, MBAN nor a date yields no type.
		return null;
	}

	

}
