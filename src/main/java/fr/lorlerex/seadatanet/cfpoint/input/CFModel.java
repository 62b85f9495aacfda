package fr.lorlerex.seadatanet.cfpoint.input;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ucar.nc2.Dimension;
import ucar.nc2.Variable;

/**
 * Structure of one input file: feature type, netCDF format, instance, z and t dimensions, and its
 * variables sorted into categories keyed by name.
 */
public class CFModel {

	public enum VAR_CATEGORY {
		COORD, SDN, GEOPH, GEOPH_QC
	}

	/**
	 * Enum representing a feature type: <i>profile</i>, <i>time series</i>,
	 * <i>trajectory</i>, <i>time series profile</i> and <i>trajectory
	 * profile</i>.
	 */
	public enum FEATURE_TYPE {
		/**
		 * The label is the readable form of each feature type, e.g. "time series profile".
		 */
		profile("profile"), timeSeries("time series"), trajectory("trajectory"), timeSeriesProfile(
				"time series profile"), trajectoryProfile("trajectory profile");

		private String label;

		private FEATURE_TYPE(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

	}

	public enum NETCDF_FORMAT {
		CFPoint, HFRadar, EGOGlider, CFPointFromEGOGlider, ADCP, CFPointFromADCP, CODAS, CFPointFromCODAS
	}

	public enum HFRADAR_FORMAT {
		HFRADAR_RADIAL, HFRADAR_TOTAL
	}

	public enum HFRADAR_DIMENSIONS_FORMAT {
		HFRADAR_LATLON, HFRADAR_BEARRNGE
	}

	private FEATURE_TYPE feature_type;
	private NETCDF_FORMAT netcdfFormat;
	private HFRADAR_FORMAT hfradarFormat;
	private HFRADAR_DIMENSIONS_FORMAT hfradarDimensionsFormat;
	/* Dimensions */
	/**
	 * Dimension represents any cast or instance (profile). In ODV-Netcdf known as
	 * N_PROF. Found in netcdf like instance, station etc.
	 */
	private Dimension dimInstance;
	/**
	 * Dimension represents depth, height above or below some reference point.
	 * Found in CF like obs. In ODV-Netcdf known as DEPTH.
	 */
	private Dimension dimMaxZ;

	/**
	 * Dimension represents time.
	 */
	private Dimension dimMaxT;

	/* Variables */
	private HashMap<String, Variable> sdnVars;
	private HashMap<String, Variable> coordVars;
	/**
	 * A LinkedHashMap keeps geophysical variables in the order they were added. The other maps
	 * have no defined iteration order.
	 */
	private LinkedHashMap<String, Variable> geophysicalVars;
	private HashMap<String, Variable> geophysicalQCVars;

	/**
	 * Variable representing z, depth, height above or below some reference point.
	 * ODV-netCDF known as <i>DEPTH</i>, found in <i>CF</i> file as <i>obs</i>
	 * dimension.
	 */
	private Variable zVar;

	/**
	 * Boolean helping to verify SDN convention from CF
	 */
	private boolean hasSDNReferences = false;
	/**
	 * Boolean helping to verify SDN convention from ODV-netCDF
	 */
	private boolean hasSDNXLinks = false;

	/**
	 * Deprecated terms per code list. Values link a deprecated term to an
	 * alternative one.
	 */
	private HashMap<String, HashMap<String, String>> deprecatedTerms;

	private String shipCode;

	/**
	 * Constructor
	 */
	public CFModel() {
		// All maps are created empty, so their getters never return null.
		sdnVars = new HashMap<String, Variable>();
		coordVars = new HashMap<String, Variable>();
		geophysicalVars = new LinkedHashMap<String, Variable>();
		geophysicalQCVars = new HashMap<String, Variable>();
		deprecatedTerms = new HashMap<String, HashMap<String, String>>();
	}

	/**
	 * Adds a deprecated term for a code list, linking it to the new one. An
	 * already registered deprecated term is not overwritten.
	 * 
	 * @param bodcList  code list (collection number)
	 * @param deprecatedTerm deprecated term
	 * @param newTerm replacement term
	 */
	public void addDeprecated(String bodcList, String deprecatedTerm, String newTerm) {
		// The first registration wins. Adding A->B, then A->C, keeps B.
		if (!deprecatedTerms.containsKey(bodcList)) {
			deprecatedTerms.put(bodcList, new HashMap<String, String>());
		}

		if (!deprecatedTerms.get(bodcList).containsKey(deprecatedTerm)) {
			deprecatedTerms.get(bodcList).put(deprecatedTerm, newTerm);
		}

	}

	/**
	 * Returns null when either the code list or the term is unknown.
	 */
	public String getReplacementTerm(String bodcList, String currentTerm) {
		if (deprecatedTerms.containsKey(bodcList) && deprecatedTerms.get(bodcList).containsKey(currentTerm))
			return deprecatedTerms.get(bodcList).get(currentTerm);
		else
			return null;
	}

	public FEATURE_TYPE getFeature_type() {
		return feature_type;
	}

	/**
	 * Falls back to the current term. Only one level is followed: with A->B and B->C registered, A
	 * resolves to B, not C.
	 */
	public String getTermToUse(String bodcList, String currentTerm) {
		String repl = getReplacementTerm(bodcList, currentTerm);
		if (repl == null)
			return currentTerm;
		else
			return repl;
	}

	public void setFeature_type(FEATURE_TYPE feature_type) {
		this.feature_type = feature_type;
	}

	public Dimension getDimInstance() {
		return dimInstance;
	}

	public void setDimInstance(Dimension dimInstance) {
		this.dimInstance = dimInstance;
	}

	public Dimension getDimMaxZ() {
		return dimMaxZ;
	}

	public void setDimMaxZ(Dimension dimMaxZ) {
		this.dimMaxZ = dimMaxZ;
	}

	public Dimension getDimMaxT() {
		return dimMaxT;
	}

	public void setDimMaxT(Dimension dimMaxT) {
		this.dimMaxT = dimMaxT;
	}

	/**
	 * Variables are keyed by name. Adding a second variable with the same name replaces the first.
	 */
	public void addSDNVar(Variable var) {
		sdnVars.put(var.getName(), var);
	}

	public void addCoordVar(Variable var) {
		coordVars.put(var.getName(), var);
	}

	/**
	 * Returns null when the name is absent from the chosen category.
	 */
	public Variable getVariable(VAR_CATEGORY cat, String varName) {
		switch (cat) {
		case COORD:
			return coordVars.get(varName);
		case SDN:
			return sdnVars.get(varName);
		case GEOPH:
			return geophysicalVars.get(varName);
		case GEOPH_QC:
			return geophysicalQCVars.get(varName);
		default:
			return null;
		}
	}

	public HashMap<String, Variable> getSdnVars() {
		return sdnVars;
	}

	public HashMap<String, Variable> getCoordVars() {
		return coordVars;
	}

	public Variable getzVar() {
		return zVar;
	}

	public void setzVar(Variable zVar) {
		this.zVar = zVar;
	}

	/**
	 * The declared type is HashMap, but the instance is the LinkedHashMap above, so insertion
	 * order is kept.
	 */
	public HashMap<String, Variable> getGeophysicalVars() {
		return geophysicalVars;
	}

	public void addGeophysicalVar(Variable var) {
		geophysicalVars.put(var.getName(), var);
	}

	public HashMap<String, Variable> getGeophysicalQCVars() {
		return geophysicalQCVars;
	}

	public void addGeophysicalQCVar(Variable var) {
		geophysicalQCVars.put(var.getName(), var);
	}

	public boolean hasSDNReferences() {
		return hasSDNReferences;
	}

	public void setHasSDNReferences(boolean hasSDNReferences) {
		this.hasSDNReferences = hasSDNReferences;
	}

	public boolean hasSDNXLinks() {
		return hasSDNXLinks;
	}

	public void setHasSDNXLinks(boolean hasSDNXLinks) {
		this.hasSDNXLinks = hasSDNXLinks;
	}

	public String getShipCode() {
		return shipCode;
	}

	public void setShipCode(String shipCode) {
		this.shipCode = shipCode;
	}

	/**
	 * All feature type checks return false while feature_type is unset.
	 */
	public boolean isProfile() {
		return feature_type == FEATURE_TYPE.profile;
	}

	public boolean isTimeSeries() {
		return feature_type == FEATURE_TYPE.timeSeries;
	}

	public boolean isTrajectory() {
		return feature_type == FEATURE_TYPE.trajectory;
	}

	public boolean istimeSeriesProfile() {
		return feature_type == FEATURE_TYPE.timeSeriesProfile;
	}

	public boolean isTrajectoryProfile() {
		return feature_type == FEATURE_TYPE.trajectoryProfile;
	}

	public NETCDF_FORMAT getNetcdfFormat() {
		return netcdfFormat;
	}

	public void setNetcdfFormat(NETCDF_FORMAT netcdfFormat) {
		this.netcdfFormat = netcdfFormat;
	}

	public HFRADAR_FORMAT getHfradarFormat() {
		return hfradarFormat;
	}

	public void setHfradarFormat(HFRADAR_FORMAT hfradarFormat) {
		this.hfradarFormat = hfradarFormat;
	}

	public HFRADAR_DIMENSIONS_FORMAT getHfradarDimensionsFormat() {
		return hfradarDimensionsFormat;
	}

	public void setHfradarDimensionsFormat(HFRADAR_DIMENSIONS_FORMAT hfradarDimensionsFormat) {
		this.hfradarDimensionsFormat = hfradarDimensionsFormat;
	}

}
