/*
 * Char-typed cruise variable whose only fixed attribute is its long name; SdnVariable performs
 * every check.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnCruiseVariable extends SdnVariable {
	
	/**
	 * A null longName later fails isSDNCompliant; null dims throws NullPointerException.
	 */
	public SdnCruiseVariable(List<Dimension> dims, String longName) {
		super(ParameterNames.SDN_CRUISE, DataType.CHAR, dims, longName);
	}

}
