/*
 * Writes CF point, HF radar and globals-only netCDF samples through CFPointSamples and opens them
 * with CFReader to check the format and validator it picks, what its model and CDI id list hold,
 * and which validation messages come out. Messages are gathered by an Errors object opened before
 * each reader, so a test can demand an empty list, an exact list or a count of matching messages.
 * twoStations builds the two-station data shared with CFReaderPrintTest.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import static fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.cdiRef;
import static fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.station;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.lorlerex.TestResources;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.NETCDF_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.Errors;
import fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.Spec;
import fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.Station;
import fr.lorlerex.seadatanet.cfpoint.input.validation.CODASValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.CFPointValidator;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

/**
 * J10: netCDF inputs recognised and validated by CFReader.
 */
public class CFReaderTest {

	@BeforeClass
	public static void resources() throws Exception {
		TestResources.erm();
	}

	/**
	 * CDI_0001 has three rows, the last flagged '2', and CDI_0002 has two, the second a NaN
	 * flagged '9'; each row is three numbers ending with its flag char, as in {1, 12.5, '1'}.
	 * Package-private so CFReaderPrintTest builds its inputs from the same data.
	 */
	static Station[] twoStations() {
		return new Station[] { station("CDI_0001", "ST1", -4.5, 48.3, new double[][] { { 1, 12.5, '1' }, { 10, 12.1, '1' }, { 20, 11.8, '2' } }, cdiRef("CDI_0001")),
				station("CDI_0002", "ST2", -4.6, 48.4, new double[][] { { 1, 13.0, '1' }, { 10, Double.NaN, '9' } }, cdiRef("CDI_0002")) };
	}

	@Test
	public void cfPointProfileAndTimeSeriesValidateClean() throws Exception {
		// FEATURE_TYPE.valueOf takes these strings as they are, so each must match an enum
		// constant name exactly.
		for (String featureType : new String[] { "profile", "timeSeries" }) {
			Spec spec = new Spec();
			spec.featureType = featureType;
			File file = CFPointSamples.cfPoint(featureType + ".nc", spec, twoStations());
			try (Errors errors = new Errors()) {
				CFReader reader = new CFReader(file.getPath());
				// The message list is the assertion text, so any unexpected message is shown on
				// failure.
				assertEquals(errors.messages.toString(), List.of(), errors.messages);
				assertTrue(reader.getValidator() instanceof CFPointValidator);
				assertFalse(reader.getValidator().hasErrors());
				assertEquals(CFModel.FEATURE_TYPE.valueOf(featureType), reader.getModel().getFeature_type());
				assertEquals(ParameterNames.DEPTH, reader.getModel().getzVar().getShortName());
				assertEquals(Arrays.asList("CDI_0001", "CDI_0002"), reader.getInputFileCdiIdList());
				assertTrue(reader.getModel().hasSDNXLinks());
				// 35TH is the same code found in the ship reference that CFReaderPrintTest expects
				// in its outputs.
				assertEquals("35TH", reader.getModel().getShipCode());
				reader.close();
			}
		}
	}

	/** It is reported; one the data checks need also refuses the reader. */
	@Test
	public void missingMandatoryVariableIsReported() throws Exception {
		// Each pass leaves one mandatory variable out of an otherwise valid two-station file.
		for (String omit : new String[] { "SDN_STATION", "SDN_LOCAL_CDI_ID" }) {
			Spec spec = new Spec();
			spec.omit = omit;
			File file = CFPointSamples.cfPoint("no" + omit + ".nc", spec, twoStations());
			try (Errors errors = new Errors()) {
				// Without SDN_STATION the reader is still built and only its validator holds
				// errors.
				if (omit.equals("SDN_STATION")) {
					CFReader reader = new CFReader(file.getPath());
					assertTrue(reader.getValidator().hasErrors());
					reader.close();
				} else {
					assertThrows(CFPointException.class, () -> new CFReader(file.getPath()));
				}
				// Either way exactly one message names the omitted variable, for example
				// 'SDN_STATION' not found, so it is neither missed nor repeated.
				assertEquals(errors.messages.toString(), 1, errors.messages.stream().filter(m -> m.contains("'" + omit + "' not found")).count());
			}
		}
	}

	@Test
	public void hfRadarRadialAndTotalValidate() throws Exception {
		for (boolean total : new boolean[] { false, true }) {
			// The flag byte '1' is given to every value, so the valid platform codes here must
			// yield no message at all.
			File file = CFPointSamples.hfRadar(total ? "total.nc" : "radial.nc", total, total ? "HFR-TirLig-Total" : "HFR-TirLig-VIAR", (byte) '1');
			try (Errors errors = new Errors()) {
				CFReader reader = new CFReader(file.getPath());
				assertEquals(errors.messages.toString(), List.of(), errors.messages);
				assertFalse(reader.getValidator().hasErrors());
				// HFRADAR_TOTAL must pair with HFRADAR_LATLON and HFRADAR_RADIAL with
				// HFRADAR_BEARRNGE.
				assertEquals(total ? CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL : CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL, reader.getModel().getHfradarFormat());
				assertEquals(total ? CFModel.HFRADAR_DIMENSIONS_FORMAT.HFRADAR_LATLON : CFModel.HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE,
						reader.getModel().getHfradarDimensionsFormat());
				// The CDI id is the same for radial and total files, whatever platform code is
				// passed.
				assertEquals(List.of("HFR-TirLig-201906"), reader.getInputFileCdiIdList());
				// both references of the (REFMAX, STRING) SDN_XLINK are read for a conversion
				reader.readAllReferences(new int[] { 0 }, reader.getInputFileCdiIdList());
				// Station index 0 must hold the two references read from SDN_XLINK.
				assertEquals(2, reader.getDataModel().getReferences_existing().get(0).size());
				reader.close();
			}
		}
	}

	/**
	 * A platform_code that does not start with the site_code is reported, an empty one as empty,
	 * and so is a value flagged missing, also after a variable with several QC variables.
	 */
	@Test
	public void hfRadarPlatformCodeAndFlagsAreChecked() throws Exception {
		// Compared with the valid HFR-TirLig-VIAR, this code drops its first part, and the start
		// check gives the only message.
		File file = CFPointSamples.hfRadar("badPlatform.nc", false, "TirLig-VIAR", (byte) '1');
		try (Errors errors = new Errors()) {
			CFReader reader = new CFReader(file.getPath());
			assertTrue(reader.getValidator().hasErrors());
			assertEquals(errors.messages.toString(), List.of("[global attributes] Mandatory global attribute 'platform_code' value must start with 'site_code' value."),
					errors.messages);
			reader.close();
		}
		// A single space counts as empty; other messages may come with it, so only the presence of
		// this one is checked.
		file = CFPointSamples.hfRadar("emptyPlatform.nc", false, " ", (byte) '1');
		try (Errors errors = new Errors()) {
			CFReader reader = new CFReader(file.getPath());
			assertTrue(reader.getValidator().hasErrors());
			assertTrue(errors.messages.toString(), errors.messages.contains("[global attributes] Mandatory global attribute 'platform_code' is empty."));
			reader.close();
		}
		// Flag '9' on values that are present gives value/flag messages, exactly four of them
		// about NSCT.
		file = CFPointSamples.hfRadar("missingFlags.nc", false, "HFR-TirLig-VIAR", (byte) '9');
		try (Errors errors = new Errors()) {
			CFReader reader = new CFReader(file.getPath());
			assertTrue(reader.getValidator().hasErrors());
			assertEquals(errors.messages.toString(), 4, errors.messages.stream().filter(m -> m.startsWith("value/flag inconsistency") && m.contains("variable NSCT")).count());
			reader.close();
		}
	}

	/** The flags of a station text variable (INSTANCE, STRING) are checked like the others. */
	@Test
	public void stationTextFlagsAreChecked() throws Exception {
		// Station 1 gets a time string and station 2 an empty one, both flagged '9' as missing.
		File file = CFPointSamples.withStationText(CFPointSamples.cfPoint("stationText.nc", new Spec(), twoStations()),
				new String[] { "2010-05-04T10:20", "" }, new byte[] { '9', '9' });
		try (Errors errors = new Errors()) {
			CFReader reader = new CFReader(file.getPath());
			assertTrue(reader.getValidator().hasErrors());
			// Only station 1 breaks the rule, its flag saying missing while its text is set; the
			// empty string of station 2 agrees with its flag. Stations and records are counted
			// from 1 in the message.
			assertEquals(List.of("value/flag inconsistency: flag indicates a missing-value, but value is not the default value, variable DTUT8601, station nb 1, record nb 1"),
					errors.messages);
			// The flag errors do not stop the CDI ids from being read.
			assertEquals(Arrays.asList("CDI_0001", "CDI_0002"), reader.getInputFileCdiIdList());
			reader.close();
		}
	}

	@Test
	public void adcpCodasAndEgoFilesAreRecognised() throws Exception {
		// Each sample holds only two global attribute pairs, so detection rests on them alone;
		// ADCP uses upper-case names, CODAS lower or mixed case.
		File adcp = CFPointSamples.globalsOnly("adcp.nc", "SOFTWARE", "Cascade Exploitation 6.1", "CONVENTIONS", "OceanSite dictionary");
		File codas = CFPointSamples.globalsOnly("codas.nc", "software", "pycurrents", "Conventions", "COARDS");
		File ego = CFPointSamples.globalsOnly("ego.nc", "data_type", "EGO glider time-series data", "format_version", "1.2");
		assertEquals(NETCDF_FORMAT.ADCP, new CFReader(adcp.getPath(), false).detectInputFormat());
		assertEquals(NETCDF_FORMAT.CODAS, new CFReader(codas.getPath(), false).detectInputFormat());
		assertEquals(NETCDF_FORMAT.EGOGlider, new CFReader(ego.getPath(), false).detectInputFormat());
		// a CODAS file, like ADCP and EGO ones, is not validated as CF point
		CFReader reader = new CFReader(codas.getPath());
		assertTrue(reader.getValidator() instanceof CODASValidator);
		assertFalse(reader.getValidator().hasErrors());
	}
}
