/*
 * Describes the scalar integer CRS variable that carries the coordinate reference system
 * parameters. Its four values are initialised from ParameterValues constants, with the two numeric
 * ones parsed to double. getAttributes writes them into a new map in a fixed order rather than
 * extending the parent's, whose getAttributes returns null.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.LinkedHashMap;
import java.util.Map;

import ucar.ma2.DataType;

public class SdnCrs extends SdnScalarVariable{
	

	protected String grid_mapping_name = ParameterValues.SDN_CRS_GRID_MAPPING_NAME;
	protected String epsg_code = ParameterValues.SDN_CRS_ESPSG_CODE;
	/**
	 * Double.parseDouble runs at construction, so a non-numeric constant makes every new SdnCrs
	 * throw NumberFormatException.
	 */
	protected double semi_major_axis = Double.parseDouble(ParameterValues.SDN_CRS_SEMI_MAJOR_AXIS);
	protected double inverse_flattening =Double.parseDouble( ParameterValues.SDN_CRS_INVERSE_FLATTENING);

	public SdnCrs(){
		super(ParameterNames.CRS,
				DataType.INT);

	}
	@Override
	public boolean isSDNCompliant() {
		
		// SdnScalarVariable always returns true, so no attribute is checked here.
		return super.isSDNCompliant();
	}
	@Override
	public Map<String, Object> getAttributes() {

		LinkedHashMap<String,Object> allAttributes = new LinkedHashMap<String,Object>();
		
		// Each call reads the current field values, so a setter takes effect on the next call.
		allAttributes.put(ParameterNames.CRS_GRID_MAPPING_NAME, grid_mapping_name);
		allAttributes.put(ParameterNames.CRS_EPSG_CODE, epsg_code);
		allAttributes.put(ParameterNames.CRS_SEMI_MAJOR_AXIS, semi_major_axis);
		allAttributes.put(ParameterNames.CRS_INVERSE_FLATTENING, inverse_flattening);
		
		return allAttributes;
	}
		
	// Setters / Getters ---------------------------------------------------------


	public String getGrid_mapping_name() {
		return grid_mapping_name;
	}

	public void setGrid_mapping_name(String grid_mapping_name) {
		this.grid_mapping_name = grid_mapping_name;
	}

	public String getEpsg_code() {
		return epsg_code;
	}

	public void setEpsg_code(String epsg_code) {
		this.epsg_code = epsg_code;
	}

	public double getSemi_major_axis() {
		return semi_major_axis;
	}

	public void setSemi_major_axis(double semi_major_axis) {
		this.semi_major_axis = semi_major_axis;
	}

	public double getInverse_flattening() {
		return inverse_flattening;
	}

	public void setInverse_flattening(double inverse_flattening) {
		this.inverse_flattening = inverse_flattening;
	}


}
