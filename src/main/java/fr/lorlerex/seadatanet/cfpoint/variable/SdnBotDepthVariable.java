/*
 * Describes the float bottom-depth variable, whose name, units and vocabulary identifiers all come
 * from ParameterNames and ParameterValues constants. The feature-type constructor builds a phrase
 * and passes it to the phrase constructor, which fills the long-name template. getAttributes
 * appends standardName and fillValue to the map SdnVocabVariable builds.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnBotDepthVariable extends SdnVocabVariable{
	
	private static Logger logger = Logger.getLogger(SdnBotDepthVariable.class);

	/**
	 * Field initializers run after the parent constructor returns, so these two values are still
	 * unset while that constructor runs.
	 */
	protected String standardName = ParameterValues.SDN_BOT_DEPTH_STANDARD_NAME;
	protected float fillValue = ParameterValues.SDN_BOT_DEPTH_FILL_VALUE;

	public SdnBotDepthVariable(List<Dimension> dims, String featureTypePhrase){
		// Every "{0}" in the long-name template is replaced by featureTypePhrase. A null
		// featureTypePhrase throws NullPointerException here.
		super(ParameterNames.SDN_BOT_DEPTH,
				DataType.FLOAT,
				dims,
				ParameterValues.SDN_BOT_DEPTH_LONG_NAME.replace("{0}", featureTypePhrase),
				ParameterValues.SDN_BOT_DEPTH_UNIT,
				ParameterValues.SDN_BOT_DEPTH_PARAMETER_URN,
				ParameterValues.SDN_BOT_DEPTH_PARAMETER_NAME,
				ParameterValues.SDN_BOT_DEPTH_UOM_URN,
				ParameterValues.SDN_BOT_DEPTH_UOM_NAME);		
	}	

	/**
	 * The long name places the depth "along" a trajectory (profile) and "at" the other feature
	 * types, e.g. "at time series".
	 */
	public SdnBotDepthVariable(List<Dimension> dims, CFModel.FEATURE_TYPE featureType) {
		// For trajectory or trajectoryProfile the phrase starts with "along ", otherwise with "at
		// "; a type labelled "Profile" would give "at profile". A null featureType throws
		// NullPointerException at getLabel.
		this(dims, (featureType == CFModel.FEATURE_TYPE.trajectory || featureType == CFModel.FEATURE_TYPE.trajectoryProfile
				? "along " : "at ") + featureType.getLabel().toLowerCase());
	}
	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashMap<String,Object> getAttributes() {
		LinkedHashMap<String,Object>allAttributes = (LinkedHashMap<String,Object>) super.getAttributes();

		// With the static logger excluded, standardName and fillValue are the only fields emitted,
		// the float as a boxed value.
		Field[] allFields = SdnBotDepthVariable.class.getDeclaredFields();
		for (Field field : allFields) {
			String fieldName = field.getName();
			// only considers this class not the superior ones
			if ( ! fieldName.contains("_") && ! Modifier.isStatic(field.getModifiers())) {
				// retrieve value			
				Object value = null;
				try {
					value = field.get(this);
				} catch (Exception e) {
					// A failed read is logged at debug level, and the attribute is still put with
					// a null value.
					logger.debug(e.getMessage());
				}

					 allAttributes.put(ParameterNames.getString(field.getName()), value);
			}
		}		

		return allAttributes;
	}
	
	// Setters / Getters ---------------------------------------------------------

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public float getFillValue() {
		return fillValue;
	}

	public void setFillValue(float fillValue) {
		this.fillValue = fillValue;
	}
}
