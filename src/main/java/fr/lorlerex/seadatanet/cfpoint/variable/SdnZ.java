package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * Double vertical coordinate (depth, pressure or height), with its own QC variable. It points up
 * for the height standard names and down otherwise.
 */
public class SdnZ extends CoOrdinateVariable {

	private String positive;

	public SdnZ(String varName, List<Dimension> dims, String longName, String standardName, String unit,
			String sdnParameterUrn, String sdnParameterName, String sdnUomUrn, String sdnUomName) {
		super(varName, DataType.DOUBLE, dims, longName, standardName, unit, sdnParameterUrn, sdnParameterName,
				sdnUomUrn, sdnUomName, ParameterValues.Z_AXIS);
		this.positive = (ParameterValues.Z_HEIGHT.equals(standardName)
				|| ParameterValues.Z_HEIGHT_ABOVE_SEA_FLOOR.equals(standardName)) ? ParameterValues.Z_POSITIVE_UP
						: ParameterValues.Z_POSITIVE_DOWN;
	}

	@Override
	public Map<String, Object> getAttributes() {
		Map<String, Object> allAttributes = super.getAttributes();
		allAttributes.put(ParameterNames.POSITIVE, positive);
		return allAttributes;
	}

}
