/*
 * Describes one NetCDF output variable and writes it, along with a companion quality-flag
 * variable, through a NetcdfFileWriter. The fields come from the full constructor or from setters
 * after the no-argument constructor. createVariable declares the data variable and attaches its
 * SeaDataNet and CF attributes, taking the unit either from the stored UnitBean or from the P06
 * unit mapped to the P01 code. Its ancillary-variable attribute names the byte variable that
 * createQcVariable declares, built from the same name plus the QC suffix and the same dimensions.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitBean;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;

import java.util.List;

import sdn.vocabulary.interfaces.IElement;
import sdn.vocabulary.interfaces.VocabularyException;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;

public class AdcpVariableDescriptor {

	private String name;
	private String longName;
	private String standardName;
	private List<Dimension> dims;
	/**
	 * P01 code, possibly carrying the SDN prefix: the prefix is stripped for vocabulary lookups,
	 * but the value is written unchanged as the parameter URN.
	 */
	private String p01Name;
	/**
	 * Unit of the variable. When null, the P06 unit is looked up from the
	 * P01 code.
	 */
	private UnitBean p06;
	private DataType dataType;
	private String coordinates;
	/**
	 * Must be a String when dataType is STRING or CHAR and a Number otherwise, because
	 * createVariable casts it on that basis and a mismatch throws ClassCastException.
	 */
	private Object fillValue;

	private String inputVariable;

	public AdcpVariableDescriptor(String name, String longName, String standardName, List<Dimension> dims,
			String p01Name, UnitBean p06, DataType dataType, String coordinates, Object fillValue,
			String inputVariable) {
		super();
		this.name = name;
		this.longName = longName;
		this.standardName = standardName;
		this.dims = dims;
		this.p01Name = p01Name;
		this.p06 = p06;
		this.dataType = dataType;
		this.coordinates = coordinates;
		this.fillValue = fillValue;
		this.inputVariable = inputVariable;
	}

	/**
	 * Every field ends up null, so name, dims, dataType, p01Name and fillValue must be set before
	 * createVariable is called.
	 */
	public AdcpVariableDescriptor() {
		super();
		this.name = null;
		this.longName = null;
		this.standardName = null;
		this.dims = null;
		this.p01Name = null;
		this.p01Name = null;
		this.dataType = null;
		this.coordinates = null;
		this.fillValue = null;
	}

	/**
	 * Vocabulary failures propagate as SismerToolsException or VocabularyException.
	 */
	public void createVariable(SdnVocabularyManager mgr, NetcdfFileWriter out) throws SismerToolsException, VocabularyException {
		out.addVariable(name, dataType, dims);

		// The label comes from the shared ExternalResourcesManager vocabulary manager, not from
		// the mgr argument.
		String p01Label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP01Label(SDNTools.getCodeWithoutSdnPrefix(p01Name));
		String p06Code = null;
		String p06Label = null;
		String p06Unit = null;
		if (p06 != null) {
			p06Code = p06.getCode();
			p06Label = p06.getLabel();
			p06Unit = p06.getUnit();
		} else {
			// With no UnitBean, the P06 element mapped to the P01 code supplies the unit: its key
			// gets the semantic header prefix, and the unit text is the lowercased label, e.g.
			// "Degrees Celsius" gives "degrees celsius".
			IElement p06Element = mgr.getP06OfP01(SDNTools.getCodeWithoutSdnPrefix(p01Name));
			p06Code = ParameterValues.SEMANTIC_HEADER_SDN_P06 + p06Element.getKey();
			p06Label = p06Element.getLabel();
			p06Unit = p06Label.toLowerCase();
		}

		out.addVariableAttribute(name, ParameterNames.LONG_NAME, longName);
		out.addVariableAttribute(name, ParameterNames.SDN_PARAMETER_URN, p01Name);
		out.addVariableAttribute(name, ParameterNames.SDN_PARAMETER_NAME, p01Label);
		out.addVariableAttribute(name, ParameterNames.SDN_UOM_URN, p06Code);
		out.addVariableAttribute(name, ParameterNames.SDN_UOM_NAME, p06Label);
		out.addVariableAttribute(name, ParameterNames.UNIT, p06Unit);
		out.addVariableAttribute(name, ParameterNames.STANDARD_NAME, standardName);
		// The coordinates attribute is omitted entirely when no coordinates string is set.
		if (coordinates != null) {
			out.addVariableAttribute(name, ParameterNames.COORDINATES, coordinates);
		}
		// This name must stay identical to qcOutVarName in createQcVariable so the reference
		// resolves.
		out.addVariableAttribute(name, ParameterNames.ANCILLARY_VARIABLE, name + ParameterNames.SUFFIXE_QC);

		if (isFillValueAString()) {
			out.addVariableAttribute(name, ParameterNames.FILLVALUE, (String) fillValue);
		} else {
			out.addVariableAttribute(name, ParameterNames.FILLVALUE, (Number) fillValue);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Dimension> getDims() {
		return dims;
	}

	public void setDims(List<Dimension> dims) {
		this.dims = dims;
	}

	public String getP01Name() {
		return p01Name;
	}

	public void setP01Name(String p01Name) {
		this.p01Name = p01Name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public Object getFillValue() {
		return fillValue;
	}

	public void setFillValue(Object fillValue) {
		this.fillValue = fillValue;
	}

	public void createQcVariable(SdnVocabularyManager mgr, NetcdfFileWriter out) {
		// QCs
		String qcOutVarName = name + ParameterNames.SUFFIXE_QC;

		// The QC variable shares the data variable's dims list; subList returns a view of it, not
		// a copy.
		List<Dimension> qcDims = dims;
		// remove last dim if string (to not have 2 string length dimensions)
		if (dataType.equals(DataType.CHAR))
			qcDims = dims.subList(0, dims.size() - 1);

		out.addVariable(qcOutVarName, DataType.BYTE, qcDims);

		out.addVariableAttribute(qcOutVarName, ParameterNames.LONG_NAME, "SeaDataNet quality flag");
		out.addVariableAttribute(qcOutVarName, ParameterNames.CONVENTIONS, "SeaDataNet measurand qualifier flags");
		out.addVariableAttribute(qcOutVarName, ParameterNames.FILLVALUE, (byte) 0x39);
		out.addVariableAttribute(qcOutVarName, ParameterNames.SDN_CONVENTIONS_URN, ParameterValues.ANCILLARY_SDN_CONVENTIONS);
		// flag_values is passed as a complete Attribute built from the AncillaryVariable values,
		// not through the name-and-value overload used for the other attributes.
		Attribute qcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
		out.addVariableAttribute(qcOutVarName, qcValueAttr);
		out.addVariableAttribute(qcOutVarName, ParameterNames.FLAG_MEANINGS, AncillaryVariable.getFlagMeanings());
	}

	/**
	 * CHAR counts as textual here, so CHAR variables also get a String fill value.
	 */
	private boolean isFillValueAString() {
		return dataType == DataType.STRING || dataType == DataType.CHAR;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public String getInputVariable() {
		return inputVariable;
	}

	public void setInputVariable(String inputVariable) {
		this.inputVariable = inputVariable;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}
}
