package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * Character variable of the external resource links of each instance, on (INSTANCE, REFMAX,
 * reference string length). The long name is its only attribute.
 */
public class SdnXLinkVariable extends SdnVariable {

	public SdnXLinkVariable(List<Dimension> dims) {
		super(ParameterNames.SDN_XLINK, DataType.CHAR, dims, ParameterValues.SDN_XLINK_LONG_NAME);
	}

}
