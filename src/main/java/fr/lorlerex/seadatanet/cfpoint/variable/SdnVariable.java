/*
 * Base description of a dimensioned variable: name, data type, dimensions and long name, plus an
 * ordered map of optional attributes. Subclasses chain both methods. Each isSDNCompliant
 * null-checks the fields its own class declares and then calls its parent's, ending here. Each
 * getAttributes casts the parent's map to LinkedHashMap and appends to it, so the long name put
 * here comes first.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnVariable implements ISdnVariable {

	private static Logger logger = Logger.getLogger(SdnVariable.class);
	protected String longName;
	// driven by the Netcdf Model
	protected String varName;
	protected DataType dataType;
	protected List<Dimension> dims;
	// hold the specific attribtues asked in model configuration
	protected Map<String, Object> _attributes = new LinkedHashMap<String, Object>();

	
	public SdnVariable(String varName, DataType dataType, List<Dimension> dims,  String longName) {
			
		// init lists
		this.dims = new ArrayList<Dimension>(); 
		// The list is copied, so later changes to the caller's list do not reach this variable; a
		// null dims throws NullPointerException.
		this.dims.addAll(dims);
		// set fields
		this.longName = longName;
		this.varName = varName;
		this.dataType = dataType;
		
	}

	public void addVariableAttribute(String attributeName, Object value) {
		_attributes.put(attributeName, value);
		}

	/**
	 * Test only fields that are declared in THIS class : not the superior ones!
	 */
	public boolean isSDNCompliant() {
		
		// Checks logger, longName, varName, dataType and dims for null, while the underscore
		// filter skips _attributes. An access failure is logged at debug level and counts as
		// non-compliant.
		Field[] allFields = SdnVariable.class.getDeclaredFields();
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
		return true;
	}
	


	public Map<String, Object> getAttributes() {
		LinkedHashMap<String,Object>allAttributes = new LinkedHashMap<String,Object>();
		allAttributes.put(ParameterNames.SDN_LONG_NAME, longName);
		
		return allAttributes;
	}

	public Map<String, Object> getOptionalAttributes() {
		return _attributes;
	}
	public Object getOptionalAttributeValue(String attributeName) {
		return this._attributes.get(attributeName);
	}

	public void AddData() {
	}
	
	
	public String getVarName( ) {
		return varName;
	}
	
	public DataType getDataType() {
		return dataType;
	}
		
	public List<Dimension> getDims() {
		return dims;
	}
	
	public String getLongName() {
		return longName;
	}
	
	
	public void setVarName(String varName) {
		this.varName = varName;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Unlike the constructor, this keeps the caller's list itself, and getDims returns it
	 * unchanged.
	 */
	public void setDims(List<Dimension> dims) {
		this.dims = dims;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}




	
}
