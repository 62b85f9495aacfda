/*
 * Declares the integer EDMO code variable with a fixed name and long name; its checks and
 * attributes are SdnVariable's, so only the long name is emitted.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnEdmoCodeVariable extends SdnVariable {

	
	public SdnEdmoCodeVariable(List<Dimension> dims) {
		super(ParameterNames.SDN_EDMO_CODE, DataType.INT, dims, ParameterValues.SDN_EDMO_CODE_LONG_NAME);
	}
	
}
