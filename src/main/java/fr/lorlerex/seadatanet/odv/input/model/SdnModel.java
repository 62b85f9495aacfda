/*
 * Holds everything read from one input: cruises in a TreeMap sorted by their string key,
 * parameters keyed by column index, an index of those parameters by P01 code, the z parameter,
 * comments, XLink references, the input type and the variant. setParameters is the step that links
 * the two parameter maps. It gives every column a unique name derived from its P01 code and
 * records whether any code appears in more than one column.
 */
package fr.lorlerex.seadatanet.odv.input.model;

import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SdnModel {

	private static final Logger logger = LogManager.getLogger(SdnModel.class);

	private InputType inputType;
	/**
	 * Declared as a TreeMap so iteration follows key order; setCruises takes a TreeMap for the
	 * same reason.
	 */
	private TreeMap<String, Cruise> mapCruise;
	private Map<Integer, Parameter> mapParameter;
	private Map<String, List<Parameter>> mapParametersByP01;
	private Parameter zParameter;
	private String comments;
	private List<SdnXLinkReference> sdnXLinkList;
	/**
	 * Stays false until setParameters finds another column whose P01 code is already indexed.
	 */
	private boolean hasDuplicateP01 = false;
	private ODVConstants.E_Variant variant;

	// ---------------------------------------------------------------------------
	public SdnModel() {
		mapCruise = new TreeMap<String, Cruise>();
		mapParameter = new TreeMap<Integer, Parameter>();
		// key = p01, value = list of parameter
		mapParametersByP01 = new TreeMap<String, List<Parameter>>();
		comments = "";
		sdnXLinkList = new ArrayList<>();
	}

	// ---------------------------------------------------------------------------
	public List<SdnXLinkReference> getSdnXLinkList() {
		return sdnXLinkList;
	}

	// ---------------------------------------------------------------------------
	public InputType getInputType() {
		return inputType;
	}

	// ---------------------------------------------------------------------------
	public void setInputType(InputType inputType) {
		this.inputType = inputType;
	}

	// ---------------------------------------------------------------------------
	public Map<String, Cruise> getCruises() {
		return mapCruise;
	}

	// ---------------------------------------------------------------------------
	public void setCruises(TreeMap<String, Cruise> mapCruise) {
		this.mapCruise = mapCruise;
	}

	// ---------------------------------------------------------------------------
	// key is column index
	public Map<Integer, Parameter> getParameters() {

		return mapParameter;
	}

	// ---------------------------------------------------------------------------
	// each p01 code has a list of parameter's columns
	public List<Parameter> getParametersUsingP01(String codeP01) {

		// Returns null, not an empty list, for a code that no column uses; the lists are filled
		// only by setParameters.
		return mapParametersByP01.get(codeP01);
	}

	// ---------------------------------------------------------------------------
	public void setParameters(Map<Integer, Parameter> mapParameter) throws OdvException {
		// The given map is stored as is. The P01 index is added to, not cleared, so calling this a
		// second time keeps the entries from the first call.
		this.mapParameter = mapParameter;

		for (Parameter param : mapParameter.values()) {
			// set unique name to the parameter
			String uniqueName = getComputedVarName(mapParametersByP01, param.getCodeP01());
			param.setUniqueName(uniqueName);

			if (!mapParametersByP01.containsKey(param.getCodeP01())) {
				mapParametersByP01.put(param.getCodeP01(), new ArrayList<Parameter>());
				mapParametersByP01.get(param.getCodeP01()).add(param);
			} else {
				// contains compares by reference, since Parameter does not override equals, so any
				// distinct column sharing the code is appended and sets the duplicate flag; the
				// first column of a code never sets it.
				if (!mapParametersByP01.get(param.getCodeP01()).contains(param)) {
					mapParametersByP01.get(param.getCodeP01()).add(param);
					hasDuplicateP01 = true;
				}
			}

		}

	}

	// ---------------------------------------------------------------------------
	private String getComputedVarName(Map<String, List<Parameter>> mapParametersByP01, String p01) {
		// Returns the code itself when no key equals it, otherwise code + "_" + n from n = 2,
		// raising n while n columns of the code are already named. Example: a second TEMPPR01
		// column is named TEMPPR01_2, a third TEMPPR01_3.
		String varComputedName = p01;
		boolean alreadyExist = mapParametersByP01.containsKey(p01);
		int increment = 1;
		while (alreadyExist) {
			increment++;
			varComputedName = p01 + "_" + increment;
			// The loop ends once increment exceeds the number of columns already listed, so for a
			// list of n columns, with n at least 1, the result is code_(n + 1).
			alreadyExist = increment <= mapParametersByP01.get(p01).size();
		}
		return varComputedName;
	}

	// ---------------------------------------------------------------------------
	public Parameter getzParameter() {
		return zParameter;
	}

	// ---------------------------------------------------------------------------
	public void setzParameter(Parameter zParameter) {
		this.zParameter = zParameter;
	}

	// ---------------------------------------------------------------------------
	public String getComments() {
		return comments;
	}

	// ---------------------------------------------------------------------------
	public void setComments(String comments) {
		this.comments = comments;
	}

	// ---------------------------------------------------------------------------
	public void addSdnXLinkReference(SdnXLinkReference xLinkReference) {
		sdnXLinkList.add(xLinkReference);
	}

	// ---------------------------------------------------------------------------
	// set to true if 2 columns use the same P01 code
	public boolean hasDuplicateP01() {
		return hasDuplicateP01;
	}

	// ---------------------------------------------------------------------------
	public ODVConstants.E_Variant getVariant() {
		return variant;
	}

	// ---------------------------------------------------------------------------
	public void setVariant(ODVConstants.E_Variant variant) {
		this.variant = variant;
	}

}
