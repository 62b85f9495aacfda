/*
 * Builds small CF point netCDF inputs through CFPointSamples, rewrites chosen stations with
 * CFReader.print as CF point or SeaDataNet ODV, and opens each output to check its variables,
 * references and text. The print helper runs a conversion and checks that each requested id other
 * than ABSENT gives one coupling record. links flattens SDN_XLINK into one string per station so
 * whole rows can be compared. ODV outputs are also read back by OdvReader and printed again, and
 * only the table part of both prints is compared.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import static fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.cdiRef;
import static fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.station;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.lorlerex.TestResources;
import fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.Errors;
import fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.Spec;
import fr.lorlerex.seadatanet.cfpoint.input.CFPointSamples.Station;
import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import ucar.ma2.ArrayChar;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * J11 and J12: chosen stations of a CF point file rewritten as CF point or as SeaDataNet ODV.
 */
public class CFReaderPrintTest {

	/**
	 * Ship reference expected right after the station's CDI reference in the rewritten CF point
	 * and ODV outputs checked below.
	 */
	private static final String SHIP_REF = "<sdn_reference xlink:href=\"http://vocab.nerc.ac.uk/collection/C17/current/35TH/\" xlink:role=\"isObservedBy\" xlink:type=\"SDN:L23::NVS2CON\"/>";

	/** A requested id that the files do not hold. */
	private static final String ABSENT = "CDI_9999";

	@BeforeClass
	public static void resources() throws Exception {
		TestResources.erm();
	}

	/**
	 * Rewrites the stations of the given ids, in any order and possibly including ABSENT, into a
	 * file named out under CFPointSamples.DIR, using unitsTranslation.xml as units translation
	 * file.
	 */
	private static File print(File in, String out, Format format, String... cdis) throws Exception {
		File file = new File(CFPointSamples.DIR, out);
		CFReader reader = new CFReader(in.getPath());
		List<CouplingRecord> records = reader.print(List.of(cdis), file.getPath(), "test", "1.0", "unitsTranslation.xml", format);
		// Only ids found in the input give a record: asking for ABSENT and CDI_0002 expects 2 - 1
		// = 1 record.
		assertEquals(List.of(cdis).stream().filter(cdi -> !cdi.equals(ABSENT)).count(), records.size());
		reader.close();
		return file;
	}

	/** The references of each station of the SDN_XLINK variable. */
	private static String[] links(NetcdfFile nc) throws Exception {
		// SDN_XLINK is read as a char array of shape (station, reference slot, string length).
		ArrayChar.D3 links = (ArrayChar.D3) nc.findVariable("SDN_XLINK").read();
		String[] rows = new String[links.getShape()[0]];
		for (int st = 0; st < rows.length; st++) {
			rows[st] = "";
			// Each slot's string is read from the start of its last dimension and followed by '|',
			// so two slots holding a and b give "a|b|", and an empty slot still adds a lone '|'.
			for (int ref = 0; ref < links.getShape()[1]; ref++)
				rows[st] += links.getString(links.getIndex().set(st, ref, 0)) + "|";
		}
		return rows;
	}

	/** The station found keeps its own CDI reference once when an id before it is absent. */
	@Test
	public void chosenStationIsRewrittenAndValidatesWithDeprecatedTermReplaced() throws Exception {
		Spec spec = new Spec();
		spec.code = "TEMPST01";
		File in = CFPointSamples.cfPoint("deprecated.nc", spec, CFReaderTest.twoStations());
		// ABSENT comes first so that the missing id must neither shift the found station nor give
		// it a second CDI reference.
		File out = print(in, "deprecated-CDI_0002.nc", Format.CFPOINT, ABSENT, "CDI_0002");
		// Errors is opened before the reader so that messages raised while validating the output
		// land in errors.messages, which must stay empty.
		try (Errors errors = new Errors()) {
			CFReader reader = new CFReader(out.getPath());
			assertEquals(errors.messages.toString(), List.of(), errors.messages);
			assertFalse(reader.getValidator().hasErrors());
			assertEquals(List.of("CDI_0002"), reader.getInputFileCdiIdList());
			NetcdfFile nc = reader.getInputFile();
			assertNull(nc.findVariable("TEMPST01"));
			Variable temp = nc.findVariable("TEMPPR01");
			assertEquals("SDN:P01::TEMPPR01", temp.findAttribute("sdn_parameter_urn").getStringValue());
			assertEquals("TEMPPR01_SEADATANET_QC", temp.findAttribute("ancillary_variables").getStringValue());
			// Station CDI_0002 holds 13.0 flagged '1' and NaN flagged '9'; the NaN is written as
			// CFPointSamples.FILL.
			assertArrayEquals(new double[] { 13.0, CFPointSamples.FILL }, (double[]) temp.read().copyTo1DJavaArray(), 0);
			assertArrayEquals(new byte[] { '1', '9' }, (byte[]) nc.findVariable("TEMPPR01_SEADATANET_QC").read().copyTo1DJavaArray());
			// The CDI reference is the input one with its sdn:scope attribute removed, followed by
			// the ship reference, on the single station row left.
			assertArrayEquals(new String[] { cdiRef("CDI_0002").replaceAll(" sdn:scope=\"[^\"]*\"", "") + "|" + SHIP_REF + "|" }, links(nc));
			reader.close();
		}
	}

	/**
	 * References are written on the row of their station whatever the order asked for; an invalid
	 * CSR reference is dropped alone, the station's other references are kept.
	 */
	@Test
	public void referencesStayWithTheirStation() throws Exception {
		Spec spec = new Spec();
		spec.xlink = false;
		File in = CFPointSamples.cfPoint("noLinks.nc", spec, CFReaderTest.twoStations());
		// CDI_0002 is asked for before CDI_0001, so it becomes station row 0 of the output even
		// though the input holds it second.
		try (NetcdfFile nc = NetcdfFile.open(print(in, "noLinks-reversed.nc", Format.CFPOINT, "CDI_0002", "CDI_0001").getPath())) {
			assertEquals("CDI_0002", ((ArrayChar) nc.findVariable("SDN_LOCAL_CDI_ID").read()).getString(0));
			String[] rows = links(nc);
			// The quoted end of each href ties the reference to the id of the station on that row.
			assertTrue(rows[0], rows[0].contains("/486/CDI_0002\""));
			assertTrue(rows[1], rows[1].contains("/486/CDI_0001\""));
		}
		String csr = "<sdn_reference xlink:href=\"https://csr.seadatanet.org/report/edmo/486/NO_SUCH_CRUISE\" xlink:role=\"isObservedBy\" xlink:type=\"SDN:L23::CSR\"/>";
		// The CSR reference is placed first among the station's references, so dropping it must
		// not take the CDI reference that follows.
		Station st = station("CDI_0003", "ST3", 1, 2, new double[][] { { 1, 10, '1' } }, csr, cdiRef("CDI_0003"));
		in = CFPointSamples.cfPoint("badCsr.nc", new Spec(), st);
		try (NetcdfFile nc = NetcdfFile.open(print(in, "badCsr-out.nc", Format.CFPOINT, "CDI_0003").getPath())) {
			assertArrayEquals(new String[] { cdiRef("CDI_0003").replaceAll(" sdn:scope=\"[^\"]*\"", "") + "|" + SHIP_REF + "|" }, links(nc));
		}
	}

	/**
	 * Text data of one of two stations, as long as the CDI ids: one string dimension for both. A
	 * station without text is written without the text variable.
	 */
	@Test
	public void textDataOfOneStationIsWritten() throws Exception {
		Spec spec = new Spec();
		spec.text = true;
		Station[] stations = CFReaderTest.twoStations();
		stations[0].texts = new String[] { "2010-05-04T10:20", "2010-05-04T10:21", "2010-05-04T10:22" };
		stations[1].texts = new String[] { "2010-05-04T14:00", "2010-05-04T14:01" };
		// Both ids are 16 characters long, like the time strings, so ids and texts can share one
		// string dimension of 16.
		stations[0].cdi = "CDI_0001_PROFILE";
		stations[1].cdi = "CDI_0002_PROFILE";
		File in = CFPointSamples.cfPoint("text.nc", spec, stations);
		try (NetcdfFile nc = NetcdfFile.open(print(in, "text-out.nc", Format.CFPOINT, "CDI_0002_PROFILE").getPath())) {
			ArrayChar text = (ArrayChar) nc.findVariable("DTUT8601").read();
			// Shape (1, 2, 16): one station kept, its two text rows, 16 characters each; the
			// record dimension follows the kept station, not the three rows of CDI_0001.
			assertArrayEquals(new int[] { 1, 2, 16 }, text.getShape());
			assertEquals("2010-05-04T14:00", text.getString(text.getIndex().set(0, 0, 0)));
			assertEquals("2010-05-04T14:01", text.getString(text.getIndex().set(0, 1, 0)));
			assertEquals("CDI_0002_PROFILE", ((ArrayChar) nc.findVariable("SDN_LOCAL_CDI_ID").read()).getString(0));
		}
		// With only empty strings for the kept station, the text variable must disappear while the
		// numeric data stay as before.
		stations[1].texts = new String[] { "", "" };
		in = CFPointSamples.cfPoint("noText.nc", spec, stations);
		try (NetcdfFile nc = NetcdfFile.open(print(in, "noText-out.nc", Format.CFPOINT, "CDI_0002_PROFILE").getPath())) {
			assertNull(nc.findVariable("DTUT8601"));
			assertArrayEquals(new double[] { 13.0, CFPointSamples.FILL }, (double[]) nc.findVariable("TEMPPR01").read().copyTo1DJavaArray(), 0);
		}
	}

	/**
	 * The ODV file reads back through the ODV reader as a valid file of the feature type, with the
	 * station and parameters written; rewritten by it, its header and data rows are the same.
	 */
	private static void readBack(File odv, InputType type, String cdi, String... p01s) throws Exception {
		// OdvReader must find the SeaDataNet ODV format, the feature type written, the single CDI
		// id and the P01 codes of the parameters in column order.
		OdvReader back = new OdvReader(odv.getPath());
		assertFalse(back.getValidator().hasErrors());
		assertEquals(Format.ODV_SDN, back.getFormat());
		assertEquals(type, back.getModel().getInputType());
		assertEquals(List.of(cdi), back.getInputFileCdiIdList());
		assertEquals(List.of(p01s), back.getModel().getParameters().values().stream().map(p -> p.getCodeP01()).collect(Collectors.toList()));
		File again = new File(odv.getPath() + ".again");
		// A null id list and no units file rewrite the whole ODV file to a sibling path ending in
		// .again.
		back.print(null, again.getPath(), "test", "1.0", null, Format.ODV_SDN);
		back.close();
		assertEquals(table(odv), table(again));
	}

	/** The column header and data rows of an ODV file. */
	private static List<String> table(File odv) throws Exception {
		// dropWhile skips the comment header and keeps the first line starting with "Cruise\t" and
		// every later one, read as ISO-8859-1.
		return Files.readAllLines(odv.toPath(), StandardCharsets.ISO_8859_1).stream().dropWhile(l -> !l.startsWith("Cruise\t")).collect(Collectors.toList());
	}

	@Test
	public void odvOutputHoldsTheChosenStation() throws Exception {
		Spec spec = new Spec();
		spec.code = "TEMPST01";
		File in = CFPointSamples.cfPoint("odvProfile.nc", spec, CFReaderTest.twoStations());
		File odv = print(in, "profile.txt", Format.ODV_SDN, "CDI_0002");
		readBack(odv, InputType.PROFILE, "CDI_0002", "ADEPZZ01", "TEMPPR01");
		List<String> lines = Files.readAllLines(odv.toPath(), StandardCharsets.ISO_8859_1);
		// The first line is a generated comment, so only its prefix and the words Generated by are
		// checked; every later line is compared exactly.
		assertTrue(lines.get(0), lines.get(0).startsWith("//") && lines.get(0).contains("Generated by"));
		// The first data row carries the station metadata, type B, depth 1.0 and 13.0; the second
		// leaves the nine metadata columns empty and writes the missing temperature as an empty
		// field with flag 9.
		assertEquals(List.of("//" + cdiRef("CDI_0002"), "//" + SHIP_REF, "//SDN_parameter_mapping",
				"//<subject>SDN:LOCAL:DEPTH</subject><object>SDN:P01::ADEPZZ01</object><units>SDN:P06::ULAA</units>",
				"//<subject>SDN:LOCAL:TEMPPR01</subject><object>SDN:P01::TEMPPR01</object><units>SDN:P06::UPAA</units>", "//",
				"Cruise\tStation\tType\tyyyy-mm-ddThh:mm:ss.sss\tLongitude [degrees_east]\tLatitude [degrees_north]\tLOCAL_CDI_ID\tEDMO_code\tBot. Depth [m]"
						+ "\tDEPTH [m]\tQV:SEADATANET\tTEMPPR01 [degC]\tQV:SEADATANET",
				"CRUISE1\tST2\tB\t2010-05-04T12:00:00.000\t-4.600000\t+48.400000\tCDI_0002\t486\t120.0\t1.0\t1\t13.0\t1",
				"\t\t\t\t\t\t\t\t\t10.0\t1\t\t9"), lines.subList(1, lines.size()));

		spec = new Spec();
		// A timeSeries input adds a time_ISO8601 column mapped to DTUT8601 before depth and
		// temperature, and its rows use type * instead of B.
		spec.featureType = "timeSeries";
		in = CFPointSamples.cfPoint("odvTimeSeries.nc", spec, CFReaderTest.twoStations());
		odv = print(in, "timeSeries.txt", Format.ODV_SDN, "CDI_0001");
		readBack(odv, InputType.TIMESERIES, "CDI_0001", "DTUT8601", "ADEPZZ01", "TEMPPR01");
		// The generated line, the two references and the mapping header are skipped, so comparison
		// starts at the first mapping entry.
		lines = Files.readAllLines(odv.toPath(), StandardCharsets.ISO_8859_1);
		assertEquals(List.of("//<subject>SDN:LOCAL:time_ISO8601</subject><object>SDN:P01::DTUT8601</object><units>SDN:P06::TISO</units>",
				"//<subject>SDN:LOCAL:DEPTH</subject><object>SDN:P01::ADEPZZ01</object><units>SDN:P06::ULAA</units>",
				"//<subject>SDN:LOCAL:TEMPPR01</subject><object>SDN:P01::TEMPPR01</object><units>SDN:P06::UPAA</units>", "//",
				"Cruise\tStation\tType\tyyyy-mm-ddThh:mm:ss.sss\tLongitude [degrees_east]\tLatitude [degrees_north]\tLOCAL_CDI_ID\tEDMO_code\tBot. Depth [m]"
						+ "\ttime_ISO8601 [YYYY-MM-DDThh:mm:ss.sss]\tQV:SEADATANET\tDEPTH [m]\tQV:SEADATANET\tTEMPPR01 [degC]\tQV:SEADATANET",
				"CRUISE1\tST1\t*\t2010-05-04T13:00:00.000\t-4.500000\t+48.300000\tCDI_0001\t486\t120.0\t2010-05-04T13:00:00.000\t1\t1.0\t1\t12.5\t1",
				"\t\t\t\t\t\t\t\t\t2010-05-04T22:00:00.000\t1\t1.0\t1\t12.1\t1",
				"\t\t\t\t\t\t\t\t\t2010-05-05T08:00:00.000\t1\t1.0\t1\t11.8\t2"), lines.subList(4, lines.size()));
	}
}
