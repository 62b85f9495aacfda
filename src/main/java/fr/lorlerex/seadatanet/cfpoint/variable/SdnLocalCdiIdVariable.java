/*
 * Describes the character variable holding the local CDI identifier. It adds a cf_role attribute
 * after the long name that SdnVariable supplies.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.LinkedHashMap;
import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnLocalCdiIdVariable extends SdnVariable {
	
	
	protected String cf_role;
	
	public SdnLocalCdiIdVariable(List<Dimension> dims, String cfRole) {
		
		super(ParameterNames.SDN_LOCAL_CDI_ID, DataType.CHAR, dims, ParameterValues.SDN_LOCAL_CDI_ID);

		this.cf_role = cfRole;
	}
	@Override
	public boolean isSDNCompliant() {

		// An empty role fails, and a null one throws NullPointerException here. The parent check
		// then covers only SdnVariable's own fields.
		if (cf_role.isEmpty()) return false;
		
		return super.isSDNCompliant();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashMap<String, Object> getAttributes() {
		
		LinkedHashMap<String,Object>allAttributes = (LinkedHashMap<String,Object>) super.getAttributes();
		
		// Appended after the long name, so the role is the second attribute.
		allAttributes.put(ParameterNames.SDN_CF_ROLE, cf_role);
		
		return allAttributes;
	}
	
	// Setters / Getters 
	
	public String getCf_role() {
		return cf_role;
	}

	public void setCf_role(String cf_role) {
		this.cf_role = cf_role;
	}

}
