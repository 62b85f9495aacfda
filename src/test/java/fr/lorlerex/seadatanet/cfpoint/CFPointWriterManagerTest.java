/*
 * Writes netCDF CF point files through CFPointWriterManager and reads them back with NetcdfFile to
 * check dimensions, values, QC and attributes. writeProfiles repeats the writer's sequence. It
 * registers each variable with add, which also records its QC variable, and fills one shared data
 * map through setDataValue for each station and record. After each station, the string and
 * reference dimensions are grown to the running maximum lengths, and the manager each update
 * returns takes the place of the previous one. Variables that hold only default values are then
 * removed, and the header is written before the data, followed by finish. station and pad build
 * strings of exact lengths, so the expected dimension sizes follow from the arguments.
 */
package fr.lorlerex.seadatanet.cfpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager.dim_ID;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnBotDepthVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCrs;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnLocalCdiIdVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnT;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnX;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnXLinkVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnY;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnZ;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;
import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Profiles written through CFPointWriterManager the way the Medatlas CF writer drives it: variables
 * registered with their QC variables, values set station by station with the string dimensions
 * updated after each one, all-default variables removed, then the header and the data written.
 */
public class CFPointWriterManagerTest {

	private static final String TEMP = "TEMPPR01";
	private static final String PSAL = "PSALST01";
	/**
	 * Fill value used for the salinity values and for the cells of records a station does not
	 * have.
	 */
	private static final double FILL = Double.parseDouble(ParameterValues.DEFAULT_FILLVALUE);

	/** A station: its local CDI id, references, position and (depth, temperature, QC) records. */
	private static class Station {
		String cdi;
		List<SdnXLinkReference> refs = new ArrayList<>();
		double lon, lat;
		double[][] records;
		byte qc;
	}

	@Test
	public void twoProfilesAreReadBack() throws Exception {
		// station 1: metadata and references both 50 characters long, so the links share the
		// metadata dimension; station 2: an 80-character CDI id and a 90-character reference
		Station s1 = station(50, new int[] { 50, 40 }, 5.5, 43.25, (byte) '1', new double[][] { { 1, 13.1 }, { 2, 13.0 }, { 3, 12.9 } });
		Station s2 = station(80, new int[] { 90 }, -4.5, 48.0, (byte) '2', new double[][] { { 1, 14.2 }, { 2, 14.0 } });
		File out = writeProfiles("twoProfiles.nc", s1, s2);

		try (NetcdfFile nc = NetcdfFile.open(out.getPath())) {
			assertEquals("profile", nc.findGlobalAttribute(ParameterNames.FEATURE_TYPE).getStringValue());
			assertEquals(ParameterValues.GLOBAL_ATTR_CONVENTIONS, nc.findGlobalAttribute(ParameterNames.CONVENTIONS).getStringValue());
			assertEquals(2, nc.findDimension(ParameterNames.INSTANCE).getLength());
			assertEquals(3, nc.findDimension(ParameterNames.MAXZ).getLength());

			// longer strings of the later station are kept whole
			Variable cdi = nc.findVariable(ParameterNames.SDN_LOCAL_CDI_ID);
			assertEquals("profile_id", cdi.findAttribute(ParameterNames.SDN_CF_ROLE).getStringValue());
			// 80 is the longest CDI id, from station 2, so station 1's 50-character id fits in the
			// same dimension.
			assertArrayEquals(new int[] { 2, 80 }, cdi.getShape());
			ArrayChar cdis = (ArrayChar) cdi.read();
			assertEquals(s1.cdi, cdis.getString(0));
			assertEquals(s2.cdi, cdis.getString(1));
			Variable xlink = nc.findVariable(ParameterNames.SDN_XLINK);
			// Two stations, at most two references each, and 90 characters, the longest reference
			// text.
			assertArrayEquals(new int[] { 2, 2, 90 }, xlink.getShape());
			ArrayChar.D3 links = (ArrayChar.D3) xlink.read();
			assertEquals(s1.refs.get(0).toString(), links.getString(links.getIndex().set(0, 0, 0)));
			assertEquals(s1.refs.get(1).toString(), links.getString(links.getIndex().set(0, 1, 0)));
			assertEquals(s2.refs.get(0).toString(), links.getString(links.getIndex().set(1, 0, 0)));

			// co-ordinates, with the position QC shared by longitude and latitude
			assertArrayEquals(new double[] { 5.5, -4.5 }, (double[]) nc.findVariable(ParameterNames.LONGITUDE).read().copyTo1DJavaArray(), 0);
			assertArrayEquals(new double[] { 43.25, 48.0 }, (double[]) nc.findVariable(ParameterNames.LATITUDE).read().copyTo1DJavaArray(), 0);
			for (String coordinate : new String[] { ParameterNames.LONGITUDE, ParameterNames.LATITUDE })
				assertEquals(ParameterNames.POSITION_SEADATANET_QC, nc.findVariable(coordinate).findAttribute(ParameterNames.ANCILLARY_VARIABLE).getStringValue());
			assertArrayEquals(new byte[] { '1', '2' }, (byte[]) nc.findVariable(ParameterNames.POSITION_SEADATANET_QC).read().copyTo1DJavaArray());
			assertEquals("crs", nc.findVariable(ParameterNames.LONGITUDE).findAttribute(ParameterNames.GRID_MAPPING).getStringValue());
			assertNotNull(nc.findVariable(ParameterValues.GRID_MAPPING_CRS));
			assertEquals("down", nc.findVariable(ParameterNames.DEPTH).findAttribute(ParameterNames.POSITIVE).getStringValue());
			// MAXZ is 3, and station 2 has only two records, so its third depth cell holds the
			// fill value.
			assertArrayEquals(new double[] { 1, 2, 3, 1, 2, FILL }, (double[]) nc.findVariable(ParameterNames.DEPTH).read().copyTo1DJavaArray(), 0);

			// the data, its QC (a missing value gets the QC fill value, 9) and their attributes
			Variable temp = nc.findVariable(TEMP);
			assertEquals("TIME DEPTH LATITUDE LONGITUDE", temp.findAttribute(ParameterNames.COORDINATES).getStringValue());
			assertEquals(TEMP + ParameterNames.SUFFIXE_QC, temp.findAttribute(ParameterNames.ANCILLARY_VARIABLE).getStringValue());
			assertArrayEquals(new double[] { 13.1, 13.0, 12.9, 14.2, 14.0, FILL }, (double[]) temp.read().copyTo1DJavaArray(), 0);
			Variable qc = nc.findVariable(TEMP + ParameterNames.SUFFIXE_QC);
			// The unfilled third cell of station 2 carries QC '9'.
			assertArrayEquals(new byte[] { '1', '1', '1', '2', '2', '9' }, (byte[]) qc.read().copyTo1DJavaArray());
			// Eleven flags, '0' to '9' and 'A', each with one word in flag meanings.
			assertArrayEquals(new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A' },
					(byte[]) qc.findAttribute(ParameterNames.FLAG_VALUE).getValues().copyTo1DJavaArray());
			assertEquals(11, qc.findAttribute(ParameterNames.FLAG_MEANINGS).getStringValue().split(" ").length);
			assertEquals("SDN:L20::", qc.findAttribute(ParameterNames.SDN_CONVENTIONS_URN).getStringValue());

			// the variable holding only fill values is left out with its QC
			assertNull(nc.findVariable(PSAL));
			assertNull(nc.findVariable(PSAL + ParameterNames.SUFFIXE_QC));

			// every attribute name and text comes from the bundles (a missing key gives "!key!")
			for (Variable v : nc.getVariables())
				for (Attribute a : v.getAttributes())
					assertFalse(v.getShortName() + ":" + a.getShortName(), a.getShortName().startsWith("!")
							|| a.isString() && a.getStringValue().startsWith("!"));
		}
	}

	@Test
	public void stringDimensionsFollowTheLongestValue() throws Exception {
		// a reference longer than the earlier one (100 after 60) is kept whole
		Station s1 = station(20, new int[] { 60 }, 1, 1, (byte) '1', new double[][] { { 1, 10 } });
		Station s2 = station(60, new int[] { 100 }, 2, 2, (byte) '1', new double[][] { { 1, 11 } });
		try (NetcdfFile nc = NetcdfFile.open(writeProfiles("longerReference.nc", s1, s2).getPath())) {
			Variable xlink = nc.findVariable(ParameterNames.SDN_XLINK);
			// The reference dimension grows to 100 characters because of the later station, so
			// station 2's reference is not cut short.
			assertArrayEquals(new int[] { 2, 1, 100 }, xlink.getShape());
			ArrayChar.D3 links = (ArrayChar.D3) xlink.read();
			assertEquals(s2.refs.get(0).toString(), links.getString(links.getIndex().set(1, 0, 0)));
		}
		// metadata reaching the earlier reference length: one 40-character dimension for both
		s1 = station(20, new int[] { 40 }, 1, 1, (byte) '1', new double[][] { { 1, 10 } });
		// Station 2's 40-character CDI id reaches the 40-character reference length, so the CDI id
		// and the references share one dimension.
		s2 = station(40, new int[] { 40 }, 2, 2, (byte) '1', new double[][] { { 1, 11 } });
		try (NetcdfFile nc = NetcdfFile.open(writeProfiles("sharedLength.nc", s1, s2).getPath())) {
			assertArrayEquals(new int[] { 2, 1, 40 }, nc.findVariable(ParameterNames.SDN_XLINK).getShape());
			assertEquals(s2.cdi, ((ArrayChar) nc.findVariable(ParameterNames.SDN_LOCAL_CDI_ID).read()).getString(1));
		}
	}

	@Test
	public void valueWithoutRegisteredQcVariableIsStoredAlone() throws Exception {
		File out = new File("target/cfcore/noQc.nc");
		out.getParentFile().mkdirs();
		CFPointWriterManager mgr = new CFPointWriterManager(out.getPath());
		// One instance and one depth level.
		SdnDimensionManager dims = new SdnDimensionManager(1, 1, null);
		SdnZ z = depth(dims);
		Map<String, ISdnVariable> vars = new HashMap<>();
		// Only the depth variable is in the map; no QC variable is registered for it.
		vars.put(z.getVarName(), z);
		Map<String, Object> data = new HashMap<>();
		// The value "5" is passed as a string and stored as 5.0 in an Object[][] indexed by
		// station, then record.
		mgr.setDataValue(dims, vars, data, z.getVarName(), "5", (byte) '1', 0, 0);
		assertEquals(5.0, ((Object[][]) data.get(z.getVarName()))[0][0]);
		assertFalse(data.containsKey(z.getVarName() + ParameterNames.SUFFIXE_QC));
		mgr.close();
	}

	/** Without its instance dimension, the state isSDNCompliant asks for, only the set dimensions are listed. */
	@Test
	public void dimensionsWithoutInstanceAreListed() {
		SdnDimensionManager dims = new SdnDimensionManager(2, 3, null);
		// Leaves the dimension manager without an instance dimension.
		dims.setDimInstance(null);
		assertTrue(dims.isSDNCompliant());
		// The expected list, in this order, is MaxZ, the three string dimensions and refMax.
		assertEquals(Arrays.asList(dims.getDimMaxZ(), dims.getDimension(dim_ID.STRING_METADATA), dims.getDimension(dim_ID.STRING_DATA),
				dims.getDimension(dim_ID.STRING_SDNREF), dims.getRefMax()), dims.getDimensions());
	}

	/**
	 * The co-ordinate, data, QC and bottom depth variables, registered as the Medatlas CF writer
	 * does, list only attributes a netCDF attribute can hold.
	 */
	@Test
	public void variablesListOnlyNetcdfAttributes() throws Exception {
		File out = new File("target/cfcore/attributes.nc");
		out.getParentFile().mkdirs();
		CFPointWriterManager mgr = new CFPointWriterManager(out.getPath());
		SdnDimensionManager dims = new SdnDimensionManager(1, 1, null);
		GeophysicalVariable temp = new GeophysicalVariable(TEMP, ucar.ma2.DataType.DOUBLE, Arrays.asList(dims.getDimInstance(), dims.getDimMaxZ()), TEMP,
				"TIME DEPTH LATITUDE LONGITUDE", "degrees Celsius", "SDN:P01::" + TEMP, TEMP, "SDN:P06::UPAA", "Degrees Celsius");
		// Depth, temperature and bottom depth; addSdnVariable returns the QC variable it created,
		// or null.
		List<ISdnVariable> vars = new ArrayList<>(Arrays.asList(depth(dims), temp, new SdnBotDepthVariable(Arrays.asList(dims.getDimInstance()), CFModel.FEATURE_TYPE.profile)));
		// Iterates over a copy, because the returned QC variables are appended to vars inside the
		// loop.
		for (ISdnVariable v : new ArrayList<>(vars)) {
			ISdnVariable qc = mgr.addSdnVariable(v);
			if (qc != null)
				vars.add(qc);
		}
		// Three variables plus two QC variables.
		assertEquals(5, vars.size());
		List<String> others = new ArrayList<>();
		for (ISdnVariable v : vars)
			for (Map<String, Object> attributes : Arrays.asList(v.getAttributes(), v.getOptionalAttributes()))
				for (Map.Entry<String, Object> a : attributes.entrySet())
					if (!(a.getValue() instanceof String || a.getValue() instanceof Number || a.getValue() instanceof Array))
						others.add(v.getVarName() + ":" + a.getKey());
		assertEquals(List.of(), others);
		mgr.close();
	}

	private static Station station(int cdiLength, int[] refLengths, double lon, double lat, byte qc, double[][] records) {
		Station s = new Station();
		// The CDI id is "CDI" padded with 'x' to exactly cdiLength characters.
		s.cdi = pad("CDI", cdiLength);
		for (int length : refLengths) {
			// the reference text adds 30 characters to its href
			s.refs.add(new SdnXLinkReference(pad("r" + s.refs.size() + "/", length - 30)));
		}
		s.lon = lon;
		s.lat = lat;
		s.qc = qc;
		s.records = records;
		return s;
	}

	/**
	 * Appends 'x' until the length is reached; a start already that long is returned unchanged.
	 */
	private static String pad(String start, int length) {
		StringBuilder b = new StringBuilder(start);
		while (b.length() < length)
			b.append('x');
		return b.toString();
	}

	private static SdnZ depth(SdnDimensionManager dims) throws Exception {
		SdnZ z = new SdnZ(ParameterNames.DEPTH, Arrays.asList(dims.getDimInstance(), dims.getDimMaxZ()), "Depth",
				ParameterValues.Z_DEPTH, "meters", "SDN:P01::ADEPZZ01",
				"Depth (spatial coordinate) relative to water surface in the water body", "SDN:P06::ULAA", "Metres");
		// The depth gets the default fill value, which appears in the cells of records a station
		// does not have.
		z.addDefaultFillValue();
		return z;
	}

	/**
	 * Writes the stations as profiles, as the Medatlas CF writer does: header variables, one pass
	 * over the stations setting values and updating the dimensions, removal of the all-default
	 * variables, then writeHeader, the data and finish. The salinity variable only gets fill
	 * values.
	 */
	private static File writeProfiles(String name, Station... stations) throws Exception {
		File out = new File("target/cfcore", name);
		out.getParentFile().mkdirs();
		CFPointWriterManager mgr = new CFPointWriterManager(out.getPath());
		mgr.addGlobalAttributes(new SdnGlobalAttribute(CFModel.FEATURE_TYPE.profile.toString(), "two profiles"));
		// MAXZ is sized by the station with the most records.
		int maxZ = 0;
		for (Station s : stations)
			maxZ = Math.max(maxZ, s.records.length);
		SdnDimensionManager dims = new SdnDimensionManager(stations.length, maxZ, null);
		List<Dimension> instanceDim = Arrays.asList(dims.getDimInstance());
		List<Dimension> geoDim = Arrays.asList(dims.getDimInstance(), dims.getDimMaxZ());
		Map<String, ISdnVariable> vars = new HashMap<>();
		Map<String, Object> data = new HashMap<>();

		// The CDI id spans instance × metadata string length, and the references span instance ×
		// refMax × reference string length.
		add(mgr, vars, new SdnLocalCdiIdVariable(Arrays.asList(dims.getDimInstance(), dims.getDimension(dim_ID.STRING_METADATA)), "profile_id"));
		add(mgr, vars, new SdnXLinkVariable(Arrays.asList(dims.getDimInstance(), dims.getRefMax(), dims.getDimension(dim_ID.STRING_SDNREF))));
		SdnX lon = new SdnX(instanceDim);
		lon.addDefaultFillValue();
		add(mgr, vars, lon);
		SdnY lat = new SdnY(instanceDim);
		lat.addDefaultFillValue();
		add(mgr, vars, lat);
		SdnCrs crs = new SdnCrs();
		add(mgr, vars, crs);
		// The CRS variable holds a single value, set once at station 0, record 0.
		mgr.setDataValue(dims, vars, data, crs.getVarName(), ParameterValues.SDN_CRS_DEFAULT_VALUE, (byte) 0, 0, 0);
		SdnT time = new SdnT(instanceDim);
		time.addDefaultFillValue();
		add(mgr, vars, time);
		SdnZ z = depth(dims);
		add(mgr, vars, z);
		String coordinates = mgr.getCoordinatesAttributeString(lon, lat, z, time);
		for (String code : new String[] { TEMP, PSAL }) {
			GeophysicalVariable v = new GeophysicalVariable(code, ucar.ma2.DataType.DOUBLE, geoDim, code, coordinates,
					"degrees Celsius", "SDN:P01::" + code, code, "SDN:P06::UPAA", "Degrees Celsius");
			v.addVariableAttribute(ParameterNames.FILLVALUE, FILL);
			add(mgr, vars, v);
		}

		int metadataLength = 0, linksLength = 0, nbRefs = 0;
		for (int st = 0; st < stations.length; st++) {
			Station s = stations[st];
			mgr.setDataValue(dims, vars, data, ParameterNames.SDN_LOCAL_CDI_ID, s.cdi, (byte) 0, st, 0);
			// The list is passed as a copy of the station's references.
			mgr.setDataValue(dims, vars, data, ParameterNames.SDN_XLINK, new ArrayList<>(s.refs), (byte) 0, st, 0);
			for (int r = 0; r < s.records.length; r++) {
				mgr.setDataValue(dims, vars, data, ParameterNames.LONGITUDE, s.lon, s.qc, st, r);
				mgr.setDataValue(dims, vars, data, ParameterNames.LATITUDE, s.lat, s.qc, st, r);
				// The times of successive stations differ by 1.
				mgr.setDataValue(dims, vars, data, ParameterNames.TIME, 2451545.5 + st, s.qc, st, r);
				mgr.setDataValue(dims, vars, data, ParameterNames.DEPTH, s.records[r][0], s.qc, st, r);
				// The temperature is passed as text, which is turned into a number as in
				// valueWithoutRegisteredQcVariableIsStoredAlone.
				mgr.setDataValue(dims, vars, data, TEMP, String.valueOf(s.records[r][1]), s.qc, st, r);
				// Every record gets the fill value with QC '9', so PSAL is left holding only
				// default values.
				mgr.setDataValue(dims, vars, data, PSAL, FILL, (byte) '9', st, r);
			}
			// running maxima, as the Medatlas CF writer keeps them
			metadataLength = Math.max(metadataLength, s.cdi.length());
			for (SdnXLinkReference ref : s.refs)
				linksLength = Math.max(linksLength, ref.toString().length());
			nbRefs = Math.max(nbRefs, s.refs.size());
			// Each update returns the dimension manager to use from then on, so dims is reassigned
			// after every call.
			dims = mgr.updateRefmaxDimension(dims, nbRefs);
			dims = mgr.updateStringMetadataDimension(dims, metadataLength);
			// Takes both lengths; when the references fit within the metadata length they share
			// its dimension, as in the 50-character case of twoProfilesAreReadBack.
			dims = mgr.updateStringSdnRefDimension(dims, metadataLength, linksLength);
		}
		// Removal happens only after every station has been set, because a variable counts as
		// all-default only once it has seen every value; only geophysical variables are checked.
		for (String varName : data.keySet()) {
			ISdnVariable v = vars.get(varName);
			if (v instanceof GeophysicalVariable && ((GeophysicalVariable) v).isAllValuesDefault())
				mgr.removeVariableWithAncillary(v);
		}
		// The header is written with the final dimensions, before any data.
		mgr.writeHeader(dims);
		for (Map.Entry<String, Object> entry : data.entrySet())
			mgr.writeDataToVariable(dims, vars.get(entry.getKey()), entry.getValue());
		mgr.finish();
		return out;
	}

	/** Registers a variable and its QC variable, as CFPointMgr.addVariableToNetCDF does. */
	private static void add(CFPointWriterManager mgr, Map<String, ISdnVariable> vars, ISdnVariable v) {
		// Checked only when assertions are enabled.
		assert v.isSDNCompliant();
		vars.put(v.getVarName(), v);
		mgr.addSdnVariable(v);
		// The QC variable is fetched after registration and also stored by name, so setDataValue
		// can find it from the variable it belongs to.
		AncillaryVariable qc = mgr.getAncillaryVariableFromSdnVariable(v);
		if (qc != null)
			vars.put(qc.getVarName(), qc);
	}
}
