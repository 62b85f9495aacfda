/*
 * Builds an EGO glider netCDF sample with the Nc helper of ADCPSimpleReaderTest, converts it to a
 * CF point trajectory with EGOGliderSimpleReader, checks the output variables and references
 * directly, then validates the output again through CFReader. ego writes the input, convert runs
 * the conversion and returns the output file, and assertValid reopens it; the conversion tests
 * call them in that order. One test also captures the warnings EGOGliderSimpleWriter logs during
 * conversion, and another only loads the metadata through EGOGliderCFPointMgr.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import static fr.lorlerex.seadatanet.cfpoint.input.ADCPSimpleReaderTest.doubles;
import static fr.lorlerex.seadatanet.cfpoint.input.ADCPSimpleReaderTest.floats;
import static fr.lorlerex.seadatanet.cfpoint.input.ADCPSimpleReaderTest.qc;
import static fr.lorlerex.seadatanet.cfpoint.input.ADCPSimpleReaderTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.lorlerex.TestResources;
import fr.lorlerex.seadatanet.cfpoint.input.ADCPSimpleReaderTest.Nc;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.NETCDF_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.output.EGOGliderCFPointMgr;
import fr.lorlerex.seadatanet.cfpoint.output.EGOGliderSimpleWriter;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * J14: an EGO glider file converted to CF point trajectory through EGOGliderSimpleReader, read
 * back and validated through CFReader.
 */
public class EGOGliderSimpleReaderTest {

	/**
	 * Value expected in float output variables where the input holds ADCPSimpleReaderTest.FILL, as
	 * for the third adjusted temperature.
	 */
	static final float OUT_FILL = -99999f;
	/** Chronological Julian day of 2019-05-02T00:00:00Z. */
	static final double JULIAN_20190502 = 2458606;

	@BeforeClass
	public static void resources() throws Exception {
		TestResources.erm();
	}

	/**
	 * An EGO 1.2 file of the glider Tashtego (C17 32Z0) with 3 times (2019-05-02 00:00, 00:30,
	 * 01:00), pressure, the glider phase and a temperature TEMP of P01 code tempCode whose adjusted
	 * values (12.5, 12.4, missing) are the ones to keep.
	 */
	static File ego(String name, String id, String title, String tempCode) throws Exception {
		Nc nc = new Nc(name);
		// Global attributes as name/value pairs, read two at a time by the loop below.
		String[] globals = { "data_type", "EGO glider time-series data", "format_version", "1.2", "id", id, "title", title,
				"platform_code", "Tashtego", "source", "Glider observation", "sdn_edmo_code", "486", "area", "Bay of Biscay",
				"principal_investigator", "A. Glider", "time_coverage_start", "2019-05-02T00:00:00Z", "time_coverage_end",
				"2019-05-02T01:00:00Z", "deployment_code", "TASH01" };
		for (int i = 0; i < globals.length; i += 2)
			nc.global(globals[i], globals[i + 1]);
		// TIME has three records; STRING16 sizes the fixed text variables.
		Dimension t = nc.file.addDimension("TIME", 3);
		Dimension string = nc.file.addDimension("STRING16", 16);
		nc.text("GLIDER_SERIAL_NO", new Dimension[] { string }, "sn042");
		nc.text("PLATFORM_TYPE", new Dimension[] { string }, "SLOCUM G2");
		nc.text("PLATFORM_MAKER", new Dimension[] { string }, "TWR");
		// Times are 1556757000 - 1556755200 = 1800 s apart, which the output must show as steps of
		// 1/48 day after JULIAN_20190502.
		nc.doubles("TIME", 9999999999.0, t, 1556755200, 1556757000, 1556758800);
		nc.doubles("LATITUDE", 99999.0, t, 45.0, 45.01, 45.02);
		nc.doubles("LONGITUDE", 99999.0, t, -3.0, -3.01, -3.02);
		nc.floats("PRES", new Dimension[] { t }, 1.0f, 50.0f, 100.0f);
		String[] pres = { "long_name", "Sea water pressure", "standard_name", "sea_water_pressure", "units", "decibar", "axis", "Z",
				"positive", "down", "sdn_parameter_urn", "SDN:P01::PRESPR01", "sdn_uom_urn", "SDN:P06::UPDB", "sdn_uom_name", "Decibars" };
		for (int i = 0; i < pres.length; i += 2)
			nc.file.addVariableAttribute("PRES", pres[i], pres[i + 1]);
		// TEMP holds raw values that differ from the adjusted ones, so the output shows which set
		// was kept; only TEMP carries the P01 and P06 attributes.
		nc.floats("TEMP", new Dimension[] { t }, 12.6f, 12.5f, 12.3f);
		nc.floats("TEMP_ADJUSTED", new Dimension[] { t }, 12.5f, 12.4f, ADCPSimpleReaderTest.FILL);
		String[] temp = { "long_name", "Sea temperature", "standard_name", "sea_water_temperature", "units", "degree_Celsius",
				"sdn_parameter_urn", "SDN:P01::" + tempCode, "sdn_uom_urn", "SDN:P06::UPAA", "sdn_uom_name", "Degrees Celsius" };
		for (int i = 0; i < temp.length; i += 2)
			nc.file.addVariableAttribute("TEMP", temp[i], temp[i + 1]);
		// The raw QC variables all hold 1, while TEMP_ADJUSTED_QC holds 1, 2, 9, the flags
		// expected in the output as "129".
		for (String qc : new String[] { "TIME_QC", "POSITION_QC", "PRES_QC", "TEMP_QC" })
			nc.bytes(qc, t, (byte) 1, (byte) 1, (byte) 1);
		nc.bytes("TEMP_ADJUSTED_QC", t, (byte) 1, (byte) 2, (byte) 9);
		// PHASE values 0 and 1 are among flag_values 0 to 6 while -128 is not; the output flags of
		// PHASE are expected as "119".
		nc.bytes("PHASE", t, (byte) 0, (byte) 1, (byte) -128);
		nc.file.addVariableAttribute("PHASE", new Attribute("flag_values", Array.factory(new byte[] { 0, 1, 2, 3, 4, 5, 6 })));
		nc.file.addVariableAttribute("PHASE", "flag_meanings", "surface_drift descent subsurface_drift inflexion ascent grounded inconsistent");
		return nc.close();
	}

	static File convert(File in, String name) throws Exception {
		File out = new File(ADCPSimpleReaderTest.DIR, name);
		// The integer 486 matches the input's sdn_edmo_code and the SDN_EDMO_CODE checked in the
		// output.
		EGOGliderSimpleReader reader = new EGOGliderSimpleReader(in.getPath(), 486);
		// A null id list converts the whole file, which must give exactly one coupling record.
		List<CouplingRecord> records = reader.print(null, out.getPath(), "conv", "1.0", null, Format.CFPOINT);
		reader.close();
		assertEquals(1, records.size());
		return out;
	}

	/** The output is a CF point file made from EGO, which CFReader validates without error. */
	static void assertValid(File out, String cdi) throws Exception {
		CFReader reader = new CFReader(out.getPath());
		// detectInputFormat(false) must classify the output as a CF point file made from an EGO
		// glider file.
		assertEquals(NETCDF_FORMAT.CFPointFromEGOGlider, reader.detectInputFormat(false));
		assertFalse(reader.getValidator().hasErrors());
		assertEquals(List.of(cdi), reader.getInputFileCdiIdList());
		reader.close();
	}

	@Test
	public void egoGliderToCfPoint() throws Exception {
		String id = "EGO_TASH_20190502";
		File out = convert(ego("tashtego_ego.nc", id, "Tashtego deployment in the Bay of Biscay", "TEMPPR01"), "ego-out.nc");
		try (NetcdfFile nc = NetcdfFile.open(out.getPath())) {
			// One trajectory instance of three time records.
			assertEquals(1, nc.findDimension("INSTANCE").getLength());
			assertEquals(3, nc.findDimension("MAXT").getLength());
			assertEquals("trajectory", nc.findGlobalAttribute("featureType").getStringValue());
			// 00:30 and 01:00 become JULIAN_20190502 + 1/48 and + 2/48, checked to 1e-9 day.
			assertArrayEquals(new double[] { JULIAN_20190502, JULIAN_20190502 + 1 / 48., JULIAN_20190502 + 2 / 48. }, doubles(nc, "TIME"), 1e-9);
			assertArrayEquals(new double[] { 1, 50, 100 }, doubles(nc, "PRES"), 0);
			// the adjusted values and flags are kept
			assertArrayEquals(new float[] { 12.5f, 12.4f, OUT_FILL }, floats(nc, "TEMP"), 0);
			// The adjusted temperatures keep their flags 1, 2 and 9, and long_name becomes the
			// TEMPPR01 label instead of the input's Sea temperature.
			assertEquals("129", qc(nc, "TEMP_SEADATANET_QC"));
			assertEquals("Temperature of the water body", nc.findVariable("TEMP").findAttribute("long_name").getStringValue());
			// The PHASE flags come out as 1, 1, 9, the last for the -128 value outside
			// flag_values.
			assertEquals("119", qc(nc, "PHASE_SEADATANET_QC"));
			assertEquals(List.of(id), texts(nc, "SDN_LOCAL_CDI_ID"));
			assertEquals(486, nc.findVariable("SDN_EDMO_CODE").read().getInt(0));
			assertEquals(List.of("Tashtego deployment in the Bay of Biscay"), texts(nc, "SDN_CRUISE"));
			// The cruise carries the platform code 32Z0, country FR and the date part of
			// time_coverage_start.
			assertEquals("32Z0", nc.findVariable("SDN_CRUISE").findAttribute("shipcode").getStringValue());
			assertEquals("FR", nc.findVariable("SDN_CRUISE").findAttribute("country").getStringValue());
			assertEquals("2019-05-02", nc.findVariable("SDN_CRUISE").findAttribute("start_date").getStringValue());
			// Two references: first the CDI one built from EDMO 486 and the id, then the platform
			// one from C17 with 32Z0.
			List<String> links = texts(nc, "SDN_XLINK");
			assertEquals(links.toString(), 2, links.size());
			assertTrue(links.get(0), links.get(0).contains("/486/" + id) && links.get(0).contains("SDN:L23::CDI"));
			assertTrue(links.get(1), links.get(1).contains("C17") && links.get(1).contains("32Z0"));
		}
		assertValid(out, id);
	}

	/**
	 * A deprecated P01 code is replaced, with the label of its replacement, and the warning names
	 * the deprecated code, then its replacement. The id and the title have the same length, so
	 * their string dimensions are one.
	 */
	@Test
	public void deprecatedP01IsReplaced() throws Exception {
		List<String> warnings = new ArrayList<>();
		// The appender collects the warnings of EGOGliderSimpleWriter only while it is attached
		// around the conversion.
		AbstractAppender appender = new AbstractAppender("ego-warnings", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				if (event.getLevel() == Level.WARN)
					warnings.add(event.getMessage().getFormattedMessage());
			}
		};
		// The appender must be started before it is attached, or it would not receive events.
		appender.start();
		Logger logger = (Logger) LogManager.getLogger(EGOGliderSimpleWriter.class);
		Level level = logger.getLevel();
		logger.addAppender(appender);
		// The level is forced to WARN so the warning is emitted whatever the configuration says.
		logger.setLevel(Level.WARN);
		File out;
		try {
			out = convert(ego("tashtego_tempst01.nc", "EGO_TASHTEGO_2019_01", "Tashtego 2019 flight", "TEMPST01"), "ego-tempst01-out.nc");
		} finally {
			// Detaching the appender and restoring the old level in finally leaves logging
			// unchanged for other tests even if the conversion throws.
			logger.removeAppender(appender);
			logger.setLevel(level);
		}
		assertTrue(warnings.toString(),
				warnings.contains("Term TEMPST01 of the BODC vocabulary P01 is deprecated in the variable TEMP, it is replaced by TEMPPR01."));
		try (NetcdfFile nc = NetcdfFile.open(out.getPath())) {
			Variable temp = nc.findVariable("TEMP");
			// The URN and both name attributes follow the replacement code, not the input's
			// TEMPST01.
			assertEquals("SDN:P01::TEMPPR01", temp.findAttribute("sdn_parameter_urn").getStringValue());
			assertEquals("Temperature of the water body", temp.findAttribute("sdn_parameter_name").getStringValue());
			assertEquals("Temperature of the water body", temp.findAttribute("long_name").getStringValue());
		}
		assertValid(out, "EGO_TASHTEGO_2019_01");
	}

	/**
	 * The CF point manager of a glider file loads its metadata: the dimensions and global
	 * attributes come first, and the variables with no SDN parameter URN (TIME, the QC and adjusted
	 * variables, PHASE) are left out of the geophysical variables.
	 */
	@Test
	public void cfPointManagerLoadsMetadata() throws Exception {
		File in = ego("tashtego_mgr.nc", "EGO_TASH_MGR", "Tashtego manager", "TEMPPR01");
		EGOGliderSimpleReader reader = new EGOGliderSimpleReader(in.getPath(), 486);
		try {
			// loadCFPointMetadata gets the tool name and version that convert uses; the test
			// passes when it completes without throwing.
			new EGOGliderCFPointMgr(reader, new File(ADCPSimpleReaderTest.DIR, "ego-mgr-out.nc").getPath(), null)
					.loadCFPointMetadata("conv", "1.0");
		} finally {
			// The reader is closed even when loading throws.
			reader.close();
		}
	}
}
