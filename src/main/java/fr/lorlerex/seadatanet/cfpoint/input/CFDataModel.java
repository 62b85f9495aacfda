package fr.lorlerex.seadatanet.cfpoint.input;

import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;

/**
 * Per-station data gathered during validation: CDI ids, EDMO codes, and SDN references that
 * already exist or are added, grouped by station index.
 */
public class CFDataModel {

	/**
	 * List of CDI carried by the input file
	 */
	protected List<String> inputFileCdiIdList = null;
	/**
	 * Array of cfCdi_ids
	 */
	private ArrayChar cfCdiIds;

	/**
	 * Array of cfEdmos
	 */
	private Array cfEdmos;

	/**
	 * Map of existing sdnReferences, sorted by station index
	 */
	private TreeMap<Integer, List<SdnXLinkReference>> references_existing = new TreeMap<Integer, List<SdnXLinkReference>>();
	/**
	 * Map of added sdnReferences, sorted by station index
	 */
	private TreeMap<Integer, List<SdnXLinkReference>> references_added = new TreeMap<Integer, List<SdnXLinkReference>>();

	/**
	 * @return the references
	 */
	public TreeMap<Integer, List<SdnXLinkReference>> getReferences_existing() {
		return references_existing;
	}

	/**
	 * @param stInd      the position of the station where the reference belongs
	 * @param ref        the reference
	 */
	public void addReferenceExisting(int stInd, SdnXLinkReference ref) {
		// A station's list is created on its first reference. The TreeMap iterates stations in
		// ascending index order.
		if (references_existing.get(stInd) == null) {
			references_existing.put(stInd, new ArrayList<SdnXLinkReference>());
		}
		references_existing.get(stInd).add(ref);
	}

	/**
	 * @return the references
	 */
	public TreeMap<Integer, List<SdnXLinkReference>> getReferences_added() {
		return references_added;
	}

	/**
	 * Add new reference.
	 * 
	 * @param stInd      the position where the reference belongs
	 * @param ref the reference
	 */
	public void addReferenceAdded(int stInd, SdnXLinkReference ref) {
		if (references_added.get(stInd) == null) {
			references_added.put(stInd, new ArrayList<SdnXLinkReference>());
		}
		references_added.get(stInd).add(ref);
	}

	public ArrayChar getCfCdiIds() {
		return cfCdiIds;
	}

	public void setCfCdiIds(ArrayChar cfCdiIds) {
		this.cfCdiIds = cfCdiIds;
	}

	public List<String> getInputFileCdiIdList() {
		return inputFileCdiIdList;
	}

	public void setInputFileCdiIdList(List<String> inputFileCdiIdList) {
		this.inputFileCdiIdList = inputFileCdiIdList;
	}

	public boolean containsCdi(String cdi) {
		// inputFileCdiIdList starts null and must be set before this is called. The match is exact
		// and case-sensitive.
		for (String inCdi : this.inputFileCdiIdList) {
			if (inCdi.equals(cdi))
				return true;
		}
		return false;
	}

	public Array getCfEdmos() {
		return cfEdmos;
	}

	public void setCfEdmos(Array cfEdmos) {
		this.cfEdmos = cfEdmos;
	}

	/**
	 * The maps are replaced, not cleared. Maps previously returned by the getters keep their old
	 * contents.
	 */
	public void reinitReferences() {
		references_existing = new TreeMap<Integer, List<SdnXLinkReference>>();
		references_added = new TreeMap<Integer, List<SdnXLinkReference>>();
	}

}
