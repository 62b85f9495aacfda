/*
 * Builds the latitude variable from fixed names and vocabulary values handed to
 * CoOrdinateVariable, and adds one grid mapping entry to the inherited attribute map.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * Double latitude coordinate on the crs grid mapping. Its QC variable is the one it shares with
 * the longitude, POSITION_SEADATANET_QC.
 */
public class SdnY extends CoOrdinateVariable {

	public SdnY(List<Dimension> dims) {
		// Only dims comes from the caller; name, type, units, vocabulary terms, axis and QC
		// variable name are all constants.
		super(ParameterNames.LATITUDE,
				DataType.DOUBLE,
				dims,
				ParameterValues.LATITUDE_LONG_NAME,
				ParameterValues.LATITUDE_STANDARD_NAME,
				ParameterValues.LATITUDE_UNIT,
				ParameterValues.LATITUDE_SDN_PARAMETER_URN,
				ParameterValues.LATITUDE_SDN_PARAMETER_NAME,
				ParameterValues.LATITUDE_SDN_UOM_URN,
				ParameterValues.LATITUDE_SDN_UOM_NAME,
				ParameterValues.LATITUDE_AXIS,
				ParameterNames.POSITION_SEADATANET_QC);
	}

	@Override
	public Map<String, Object> getAttributes() {
		Map<String, Object> allAttributes = super.getAttributes();
		// Put after the parent's attributes, so it replaces any value already stored under this
		// key.
		allAttributes.put(ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
		return allAttributes;
	}

}
