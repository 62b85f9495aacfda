/*
 * Describes the double time coordinate, taking every CF and vocabulary attribute from
 * ParameterValues constants. It adds a calendar attribute after those that CoOrdinateVariable
 * emits.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnT extends CoOrdinateVariable {

	private String calendar = ParameterValues.TIME_CALENDAR;
	
	public SdnT(List<Dimension>dims) {
		// The explicit ancillary name equals what the shorter constructor would derive from
		// ParameterNames.TIME.
		super(ParameterNames.TIME,
				DataType.DOUBLE,
				dims,
				ParameterValues.TIME_LONG_NAME,
				ParameterValues.TIME_STANDARD_NAME,
				ParameterValues.TIME_UNIT,
				ParameterValues.TIME_SDN_PARAMETER_URN,
				ParameterValues.TIME_SDN_PARAMETER_NAME,
				ParameterValues.TIME_SDN_UOM_URN,
				ParameterValues.TIME_SDN_UOM_NAME,
				ParameterValues.TIME_AXIS,
				ParameterNames.TIME + ParameterNames.SUFFIXE_QC);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getAttributes() {

		LinkedHashMap<String,Object>allAttributes = (LinkedHashMap<String,Object>) super.getAttributes();

		// Added by hand because CoOrdinateVariable reflects only on its own declared fields and
		// never sees calendar.
		allAttributes.put(ParameterNames.CALENDAR, calendar);

		return allAttributes;
	}

}
