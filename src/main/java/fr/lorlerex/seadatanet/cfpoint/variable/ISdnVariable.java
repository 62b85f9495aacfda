/*
 * Common contract for variable descriptions: name, data type and dimensions, a required attribute
 * map, optional attributes added one by one, and a compliance check.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public interface ISdnVariable {

	public void addVariableAttribute(String attributeName, Object value);

	public boolean isSDNCompliant();
	
	public Map<String, Object>  getAttributes();
	
	public Map<String, Object> getOptionalAttributes();

	public Object getOptionalAttributeValue(String attributeName);
	
	public String getVarName( );
	
	public List<Dimension> getDims();
	
	public DataType getDataType();

}
