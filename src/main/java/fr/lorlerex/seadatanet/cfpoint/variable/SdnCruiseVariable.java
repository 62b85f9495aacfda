package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnCruiseVariable extends SdnVariable {
	
	public SdnCruiseVariable(List<Dimension> dims, String cruiseIdentifier) {
		// The cruise identifier is passed as the long name, so it is what the long-name attribute
		// holds.
		super(ParameterNames.SDN_CRUISE, DataType.CHAR, dims, cruiseIdentifier);
	}

}
