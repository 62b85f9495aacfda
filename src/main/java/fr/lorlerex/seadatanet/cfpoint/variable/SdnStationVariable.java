/*
 * Declares the character station variable with a fixed name and long name; its checks and
 * attributes are SdnVariable's, so only the long name is emitted.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnStationVariable extends SdnVariable {
	

	public SdnStationVariable(List<Dimension> dims) {
		super(ParameterNames.SDN_STATION, DataType.CHAR, dims, ParameterValues.SDN_STATION_LONG_NAME);
	}
	
	
}
