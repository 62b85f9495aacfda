package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.CFPointUtils;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * Variable described by SeaDataNet vocabulary terms: its units text, its P01 parameter and its
 * P06 unit. They follow the long name as units, sdn_parameter_urn, sdn_parameter_name,
 * sdn_uom_urn and sdn_uom_name, and all must be set for compliance. The instrument (L22), the
 * fall rate (L33) and the fill value are optional attributes.
 */
public class SdnVocabVariable extends SdnVariable {

	protected String unit;
	protected String sdnParameterUrn;
	protected String sdnParameterName;
	protected String sdnUomUrn;
	protected String sdnUomName;

	public SdnVocabVariable(String varName, DataType dataType, List<Dimension> dims, String longName, String unit,
			String sdnParameterUrn, String sdnParameterName, String sdnUomUrn, String sdnUomName) {
		super(varName, dataType, dims, longName);
		this.unit = unit;
		this.sdnParameterUrn = sdnParameterUrn;
		this.sdnParameterName = sdnParameterName;
		this.sdnUomUrn = sdnUomUrn;
		this.sdnUomName = sdnUomName;
	}

	@Override
	public boolean isSDNCompliant() {
		if (unit == null || sdnParameterUrn == null || sdnParameterName == null || sdnUomUrn == null
				|| sdnUomName == null)
			return false;
		return super.isSDNCompliant();
	}

	@Override
	public Map<String, Object> getAttributes() {
		Map<String, Object> allAttributes = super.getAttributes();
		allAttributes.put(ParameterNames.UNIT, unit);
		allAttributes.put(ParameterNames.SDN_PARAMETER_URN, sdnParameterUrn);
		allAttributes.put(ParameterNames.SDN_PARAMETER_NAME, sdnParameterName);
		allAttributes.put(ParameterNames.SDN_UOM_URN, sdnUomUrn);
		allAttributes.put(ParameterNames.SDN_UOM_NAME, sdnUomName);
		return allAttributes;
	}

	/**
	 * Sets the optional _FillValue to the default fill value, in the variable's type.
	 *
	 * @throws CFPointException if the default fill value does not convert to that type
	 */
	public void addDefaultFillValue() throws CFPointException {
		// convertValue gives a Double for FLOAT; the fill value of a float variable must be a float
		Object fillValue = (dataType == DataType.FLOAT) ? Float.valueOf(ParameterValues.DEFAULT_FILLVALUE)
				: CFPointUtils.convertValue(dataType, ParameterValues.DEFAULT_FILLVALUE);
		addVariableAttribute(ParameterNames.FILLVALUE, fillValue);
	}

	/**
	 * Sets the optional instrument attributes.
	 *
	 * @param label the L22 label
	 * @param code  the L22 code, without its "SDN:L22::" prefix
	 */
	public void setInstrument(String label, String code) {
		addVariableAttribute(ParameterNames.SDN_INSTRUMENT_URN, "SDN:L22::" + code);
		addVariableAttribute(ParameterNames.SDN_INSTRUMENT_NAME, label);
	}

	/**
	 * Sets the optional fall rate attributes.
	 *
	 * @param label the L33 label
	 * @param code  the L33 code, without its "SDN:L33::" prefix
	 */
	public void setFall_rate(String label, String code) {
		addVariableAttribute(ParameterNames.SDN_FALLRATE_URN, "SDN:L33::" + code);
		addVariableAttribute(ParameterNames.SDN_FALLRATE_NAME, label);
	}

}
