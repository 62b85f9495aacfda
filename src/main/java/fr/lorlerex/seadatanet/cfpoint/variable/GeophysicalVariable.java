/*
 * Describes a measured parameter with CF coordinates and an ancillary-variable link, built on
 * SdnVocabVariable. The constructor derives the ancillary variable name from the variable name
 * plus the QC suffix. isSDNCompliant null-checks this class's own fields by reflection before
 * chaining to the parent. getAttributes appends coordinates and ancillaryVariables to the parent's
 * map. The default-value flag is reached only through its accessors.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class GeophysicalVariable extends SdnVocabVariable {

	private static Logger logger = Logger.getLogger(GeophysicalVariable.class);
	// specific fields for cf conventions
	protected String coordinates;
	protected String ancillaryVariables;
	/**
	 * True until a value other than the fill value is set. The "_" keeps it out of the reflected
	 * attributes.
	 */
	private boolean _allValuesDefault = true;

	public GeophysicalVariable(String varName, DataType dataType, List<Dimension> dims,  String longName, String coordinates, String unit,
			String sdnParameterUrn, String sdnParameterName,String sdnUomUrn, String sdnUomName) {
			super(varName, dataType, dims, longName, unit, sdnParameterUrn, sdnParameterName,sdnUomUrn, sdnUomName);
			// A variable named PSAL gets ancillaryVariables equal to PSAL followed by the value of
			// ParameterNames.SUFFIXE_QC.
			this.ancillaryVariables = varName + ParameterNames.SUFFIXE_QC;
			this.coordinates = coordinates;

	}

	/**
	 * Test only fields that are declared in THIS class : not the superior ones!
	 */
	public boolean isSDNCompliant() {
		// Only logger, coordinates and ancillaryVariables pass the underscore filter, which skips
		// the static OPTIONAL_ATTR constants and _allValuesDefault. A null in any of those three
		// returns false.
		Field[] allFields = GeophysicalVariable.class.getDeclaredFields();
		for (Field field : allFields) {
			String fieldName = field.getName();
			// only considers this class field
			if ( ! fieldName.contains("_")) {
				// retrieve value			
				Object value = null;
				try {
					value = field.get(this);
				} catch (Exception e) {
					logger.debug(e.getMessage());
					return false;
				}
				if (value == null) {
					return false;
				}
			}
		}		
		return super.isSDNCompliant();
	}


	/**
	 * Public names for optional attributes. Their field names contain underscores, so the
	 * reflective passes in this class neither emit nor check them.
	 */
	public static String OPTIONAL_ATTR_sdn_fall_rate_urn="sdn_fall_rate_urn",
						OPTIONAL_ATTR_sdn_fall_rate_name="sdn_fall_rate_name",
						OPTIONAL_ATTR_sdn_instrument_urn="sdn_instrument_urn",
						OPTIONAL_ATTR_sdn_instrument_name="sdn_instrument_name";
	

	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashMap<String,Object> getAttributes() {
		LinkedHashMap<String,Object>allAttributes = (LinkedHashMap<String,Object>) super.getAttributes();
		
		Field[] allFields = GeophysicalVariable.class.getDeclaredFields();
		for (Field field : allFields) {
			String fieldName = field.getName();
			// only considers this class not the superior ones
			if ( ! fieldName.contains("_") && ! Modifier.isStatic(field.getModifiers())) {
				// retrieve value			
				Object value = null;
				try {
					value = field.get(this);
					} catch (Exception e) {
					e.printStackTrace();
					}
				// A failed read leaves value null, and the attribute is still added under the name
				// ParameterNames gives for the field.
				String attributeName = ParameterNames.getString(field.getName());
				allAttributes.put(attributeName, value);
			}
		}		
		return allAttributes;
			}
	// Setters / Getters ---------------------------------------------------------

	
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}

	public String getAncillaryVariables() {
		return ancillaryVariables;
	}

	public void setAncillaryVariables(String ancillaryVariables) {
		this.ancillaryVariables = ancillaryVariables;
	}

	public boolean isAllValuesDefault() {
		return _allValuesDefault;
	}

	public void setAllValuesDefault(boolean allValuesDefault) {
		this._allValuesDefault = allValuesDefault;
	}



}
