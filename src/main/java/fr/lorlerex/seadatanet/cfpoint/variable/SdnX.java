/*
 * Builds the longitude variable by passing fixed names and vocabulary values to
 * CoOrdinateVariable, then extends the inherited attribute map with one grid mapping entry.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * Double longitude coordinate on the crs grid mapping. Its QC variable is the one it shares with
 * the latitude, POSITION_SEADATANET_QC.
 */
public class SdnX extends CoOrdinateVariable {

	public SdnX(List<Dimension> dims) {
		// Every argument apart from dims is a constant, so each longitude variable gets the same
		// name, units and vocabulary terms; only its dimensions vary.
		super(ParameterNames.LONGITUDE,
				DataType.DOUBLE,
				dims,
				ParameterValues.LONGITUDE_LONG_NAME,
				ParameterValues.LONGITUDE_STANDARD_NAME,
				ParameterValues.LONGITUDE_UNIT,
				ParameterValues.LONGITUDE_SDN_PARAMETER_URN,
				ParameterValues.LONGITUDE_SDN_PARAMETER_NAME,
				ParameterValues.LONGITUDE_SDN_UOM_URN,
				ParameterValues.LONGITUDE_SDN_UOM_NAME,
				ParameterValues.LONGITUDE_AXIS,
				ParameterNames.POSITION_SEADATANET_QC);
	}

	@Override
	public Map<String, Object> getAttributes() {
		Map<String, Object> allAttributes = super.getAttributes();
		// Written after super.getAttributes() fills the map, so this value wins if that map
		// already holds the key.
		allAttributes.put(ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
		return allAttributes;
	}

}
