/*
 * Base for dimensionless variables. It holds a name, a data type and a map of optional attributes,
 * reports itself compliant and returns an empty dimension list.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnScalarVariable implements ISdnVariable {


	protected String varName;
	protected DataType dataType;
	protected Map<String,Object> _attributes = new LinkedHashMap<String, Object>();


	public SdnScalarVariable(String name, DataType dataType) {
		this.varName = name;
		this.dataType = dataType;
	}


public void addVariableAttribute(String attributeName, Object value) {
	// Insertion order is kept; adding a name again replaces its value without moving it.
	_attributes.put(attributeName, value);
	}

	public boolean isSDNCompliant() {
		return true;
	}

	public Map<String, Object> getAttributes() {
		// Returns null, so a subclass that needs attributes builds its own map, as SdnCrs does.
		return null;
	}

	// Getters / Setters ---------------------------------------------------------

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public Map<String, Object> getOptionalAttributes() {
		return _attributes;
	}
	public Object getOptionalAttributeValue(String attributeName) {
		return this._attributes.get(attributeName);
	}
	public List<Dimension> getDims() {

		// A new empty list on each call, since a scalar has no dimensions.
		return new ArrayList<Dimension>();
	}

}
