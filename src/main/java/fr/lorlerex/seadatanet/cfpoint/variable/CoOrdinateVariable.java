/*
 * Adds the CF coordinate attributes standard name, axis and ancillary variables on top of
 * SdnVocabVariable. One constructor derives the ancillary variable name from the variable name
 * plus the QC suffix; the other takes it as given. isSDNCompliant null-checks this class's fields
 * by reflection and then chains to the parent check. getAttributes appends those same fields,
 * renamed through ParameterNames, to the map the parent builds.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class CoOrdinateVariable extends SdnVocabVariable {

	private static Logger logger = Logger.getLogger(CoOrdinateVariable.class);

	// specific fields for cf conventions
	protected String standardName;
	protected String axis;
	protected String ancillaryVariables;

	public CoOrdinateVariable(String name, DataType dataType, List<Dimension>dims, String longName, String standardName, String unit,
			String sdnParameterUrn, String sdnParameterName,String sdnUomUrn, String sdnUomName, String axis) {
		super(name, dataType,dims, longName, unit, sdnParameterUrn, sdnParameterName,sdnUomUrn, sdnUomName);
		// For a variable named TEMP this yields TEMP followed by the value of
		// ParameterNames.SUFFIXE_QC.
		this.ancillaryVariables = name + ParameterNames.SUFFIXE_QC;
		this.standardName = standardName;
		this.unit = unit;
		this.axis = axis;
	}

	public CoOrdinateVariable(String name, DataType dataType, List<Dimension>dims, String longName, String standardName, String unit,
			String sdnParameterUrn, String sdnParameterName,String sdnUomUrn, String sdnUomName, String axis, String ancillaryVariables) {
		super(name, dataType,dims, longName, unit, sdnParameterUrn, sdnParameterName,sdnUomUrn, sdnUomName);
		this.ancillaryVariables = ancillaryVariables;
		this.standardName = standardName;
		this.unit = unit;
		this.axis = axis;

	}

	/**
	 * Test only fields that are declared in THIS class : not the superior ones!
	 */
	public boolean isSDNCompliant() {
		// The fields checked are the logger, standardName, axis and ancillaryVariables. A null in
		// any of them returns false without consulting the parent.
		Field[] allFields = CoOrdinateVariable.class.getDeclaredFields();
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

	@Override
	public Map<String, Object> getAttributes() {
		// The parent's map is cast to LinkedHashMap, so the entries added below follow the
		// parent's in insertion order.
		@SuppressWarnings("unchecked")
		LinkedHashMap<String,Object>allAttributes = (LinkedHashMap<String,Object>) super.getAttributes();

		Field[] allFields = CoOrdinateVariable.class.getDeclaredFields();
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
				// Static fields are excluded here, unlike in isSDNCompliant, so only standardName,
				// axis and ancillaryVariables become attributes. A failed read still adds the
				// entry with a null value.
				String attributeName = ParameterNames.getString(field.getName());
				allAttributes.put(attributeName, value);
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

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getAncillaryVariables() {
		return ancillaryVariables;
	}

	public void setAncillaryVariables(String ancillaryVariables) {
		this.ancillaryVariables = ancillaryVariables;
	}


}
