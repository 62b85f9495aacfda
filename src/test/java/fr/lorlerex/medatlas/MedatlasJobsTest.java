/*
 * Reads Medatlas sample files through MedatlasInputFileManager, checks the cruise, station and
 * data values it parses, and converts the files with print to SDN Medatlas (J2) or ODV (J3), often
 * reading the output back to compare it with the input. The helpers sample, variant and
 * withStationCopy give paths to samples or to edited copies written under OUT. The helper data
 * turns each station's rows into "value/qc" strings, so two managers can be compared with one
 * equality check. setUp must run first, because OUT has to exist before any copy or converted file
 * is written into it. Each test closes its managers in finally blocks.
 */
package fr.lorlerex.medatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTimeZone;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.lorlerex.TestResources;
import fr.lorlerex.medatlas.controller.ApiController;
import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.exceptions.MedatlasWriterException;
import fr.lorlerex.medatlas.input.DataReader;
import fr.lorlerex.medatlas.input.MedatlasInputFileManager;
import fr.lorlerex.medatlas.input.MedatlasValidator.InputType;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;

/**
 * J1 (read and validate Medatlas), J2 (to SDN Medatlas), J3 (to ODV), through
 * MedatlasInputFileManager and ApiController as a caller uses them.
 */
public class MedatlasJobsTest {

	/**
	 * All edited copies and converted files go here; each run overwrites files of the same name.
	 */
	private static final File OUT = new File("target/medatlas-out");

	/**
	 * The CDI ids of the two stations of sdn_profile.med, in file order, which the list
	 * comparisons depend on.
	 */
	private static final String CDI1 = "FI3520050000100001";

	private static final String CDI2 = "FI3520050000100002";

	@BeforeClass
	public static void setUp() throws Exception {
		TestResources.erm();
		// Runs once, before any test writes its files into this directory.
		OUT.mkdirs();
	}

	private static String sample(String name) {
		// Returns a path string because the managers and converters are given paths rather than
		// files.
		return TestResources.file("medatlas/" + name).getPath();
	}

	/**
	 * @return a copy of a sample under target/, with texts replaced: from, to, from, to...
	 */
	private static String variant(String name, String target, String... fromTo) throws Exception {
		String text = new String(Files.readAllBytes(new File(sample(name)).toPath()), StandardCharsets.UTF_8);
		// fromTo is read in pairs, so an odd count makes fromTo[i + 1] throw once its text has
		// been found.
		for (int i = 0; i < fromTo.length; i += 2) {
			// A pattern that is not in the sample fails the test here instead of producing an
			// unchanged copy; String.replace then changes every occurrence, not just the first.
			assertTrue(fromTo[i], text.contains(fromTo[i]));
			text = text.replace(fromTo[i], fromTo[i + 1]);
		}
		File out = new File(OUT, target);
		Files.write(out.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return out.getPath();
	}

	/**
	 * @return a copy of a sample under target/ with one more station: a copy of the station cdi,
	 *         with texts replaced: from, to, from, to...
	 */
	private static String withStationCopy(String name, String cdi, String target, String... fromTo) throws Exception {
		String text = new String(Files.readAllBytes(new File(sample(name)).toPath()), StandardCharsets.UTF_8);
		// Takes the text from the station's "*cdi Data Type" line to the end of the file, which is
		// only that station when it is the last one; an unknown cdi makes indexOf return -1 and
		// substring throw.
		String copy = text.substring(text.indexOf("*" + cdi + " Data Type"));
		for (int i = 0; i < fromTo.length; i += 2) {
			assertTrue(fromTo[i], copy.contains(fromTo[i]));
			copy = copy.replace(fromTo[i], fromTo[i + 1]);
		}
		File out = new File(OUT, target);
		// The unchanged file plus the edited copy, so the result has one more station at the end.
		Files.write(out.toPath(), (text + copy).getBytes(StandardCharsets.UTF_8));
		return out.getPath();
	}

	private static List<String> lines(String path) throws Exception {
		// ISO-8859-1 maps every byte to a character, so reading never fails on bytes that are not
		// valid UTF-8.
		return Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the data lines of each station as "value/qc" strings
	 */
	private static List<List<String>> data(MedatlasInputFileManager in) throws Exception {
		List<List<String>> all = new ArrayList<List<String>>();
		// A single reader serves every station; each station is positioned explicitly before its
		// rows are read.
		DataReader reader = in.getNewDataReader();
		for (Station st : in.getCruise().getStationList()) {
			List<String> rows = new ArrayList<String>();
			// Resets the station's count of data lines and moves the reader to the station's
			// metadata, so the loop below reads that station's rows from the beginning; null ends
			// its data.
			st.resetRealDataLinesNb();
			reader.getStationMetadataFirstLine(st);
			List<Value> values;
			while ((values = reader.getStationNextDataLineAsList(st)) != null) {
				StringBuilder row = new StringBuilder();
				for (Value v : values) {
					// A row such as "5.0/1 13.52/1 38.123/1"; the trailing space is trimmed on the
					// next step.
					row.append(v.getValue()).append('/').append(v.getQualityValue()).append(' ');
				}
				rows.add(row.toString().trim());
			}
			all.add(rows);
		}
		return all;
	}

	// ---------------------------------------------------------------- J1

	@Test
	public void j1ReadsSdnProfile() throws Exception {
		// The true flag is strict mode: as the bad-header tests show, a header error then throws
		// MedatlasReaderException instead of only being flagged.
		MedatlasInputFileManager in = new MedatlasInputFileManager(sample("sdn_profile.med"), true);
		try {
			assertTrue(in.isSDNMedatlas());
			assertFalse(in.getMetadataReader().hasError());
			assertFalse(in.getMetadataReader().isBodcTermError());
			assertEquals(InputType.PROFILE, in.getMetadataReader().getInputType());
			assertEquals(Arrays.asList(CDI1, CDI2), in.getInputFileCdiIdList());
			assertTrue(in.containsCdi(CDI2));
			// CDI lookup is case-sensitive: the lower-case spelling of CDI2 is not found.
			assertFalse(in.containsCdi("fi3520050000100002"));
			assertEquals("35TH", in.getCruise().getShipcode());
			assertEquals(1109635200000L, in.getCruise().getStartDate()); // 2005-03-01 UTC
			assertEquals("H10", in.getCruise().getDataTypes().get(0).getCode());
			assertEquals(2, in.getCruise().getDataTypes().get(0).getNb());

			Station st = in.getCruise().getStationList().get(0);
			assertEquals("00001", st.getNumber());
			assertEquals(1110897000000L, st.getDateTime()); // 2005-03-15T14:30Z
			assertEquals(43.205833, st.getLatitude(), 1e-6);
			assertEquals(5.359333, st.getLongitude(), 1e-6);
			assertEquals(Integer.valueOf(2500), st.getBottomDepth());
			assertEquals("486", st.getEdmoCode());
			assertEquals(4, st.getNbRecords());
			assertEquals(9, st.getStartPosition());
			assertEquals(31, st.getStartDataposition());
			// The map is keyed by column position from 0, so key 2 is the third column, PSAL,
			// after PRES and TEMP.
			MedatlasParameter psal = st.getParametersMap().get(2);
			assertEquals("PSALPR01", psal.getCodeP01());
			assertEquals("UUUU", psal.getUnitCode());
			assertEquals("P.S.S.78", psal.getMedatlasUnit());
			assertEquals("Practical salinity of the water body", psal.getNameP01());
			assertEquals("PRES", st.getZReference().getCode());
			// One reference in the input; after conversion by ApiController the same station holds
			// two.
			assertEquals(1, in.getCruise().getStationList().get(1).getXLinkReferences().size());
			assertTrue(in.getMetadataReader().isSdnRefExist());

			// The -99.99 flagged 9 in the second station is a default value; in ODV it becomes an
			// empty cell flagged 9.
			assertEquals(Arrays.asList(
					Arrays.asList("5.0/1 13.52/1 38.123/1", "10.0/1 13.50/1 38.125/1", "20.0/1 13.41/1 38.130/2"),
					Arrays.asList("5.0/1 14.01/1 38.200/1", "15.0/1 -99.99/9 38.210/1")), data(in));
		} finally {
			in.close();
		}
	}

	@Test
	public void j1ReadsTimeSeriesAndTrajectory() throws Exception {
		MedatlasInputFileManager ts = new MedatlasInputFileManager(sample("sdn_timeseries.med"), true);
		MedatlasInputFileManager tr = new MedatlasInputFileManager(sample("sdn_trajectory.med"), true);
		try {
			assertEquals(InputType.TIMESERIES, ts.getMetadataReader().getInputType());
			Station st = ts.getCruise().getStationList().get(0);
			assertEquals(1110909600000L, st.getEDateTime()); // 2005-03-15T18:00Z
			assertEquals(Integer.valueOf(100), st.getEDepth());
			assertEquals("10", st.getSensorDepth().getValue());
			// The 90 expected equals the EDepth of 100 minus the sensor depth of 10.
			assertEquals(90.0, (Double) st.getDistanceToBottom().getValue(), 0);
			assertEquals("3600", st.getSamplingRate());
			assertEquals(1.5, st.getMagneticDeclination(), 0);
			// YEAR is the second column, after TEMP, so the date columns do not begin at index 0;
			// j3TimeSeriesToOdv depends on this.
			assertEquals(Integer.valueOf(1), st.getParameterIndex("YEAR"));

			assertEquals(InputType.TRAJECTORY, tr.getMetadataReader().getInputType());
			st = tr.getCruise().getStationList().get(0);
			assertNull(st.getBottomDepth());
			// Without a bottom depth, the distance to the bottom is a NaN value, not null.
			assertTrue(((Double) st.getDistanceToBottom().getValue()).isNaN());
			assertEquals("ALONZZ01", st.getParamFromP09("LONX").getCodeP01());
		} finally {
			ts.close();
			tr.close();
		}
	}

	@Test
	public void j1ReadsNonSdnMedatlasGivenEdmo() throws Exception {
		// The EDMO code 486 is given by the caller because a non-SDN file has none; the station's
		// local CDI id is expected to be CDI1 as well.
		MedatlasInputFileManager in = new MedatlasInputFileManager(sample("profile.med"), 486, true);
		try {
			assertFalse(in.isSDNMedatlas());
			Station st = in.getCruise().getStationList().get(0);
			assertEquals("486", st.getEdmoCode());
			assertEquals(CDI1, st.getLocalcdiId());
			assertEquals("PRESPR01", st.getParamFromP09("PRES").getCodeP01());
			assertEquals("UPAA", st.getParamFromP09("TEMP").getUnitCode());
		} finally {
			in.close();
		}
		// a non-SDN time series maps its date and time columns as the SDN files do
		File series = new File(OUT, "timeseries.med");
		// Turns the SDN time series into a non-SDN one by dropping its parameter mapping, subject,
		// EDMO and local CDI lines.
		Files.write(series.toPath(), lines(sample("sdn_timeseries.med")).stream()
				.filter(l -> !l.startsWith("*SDN_parameter_mapping") && !l.startsWith("*<subject>") && !l.startsWith("*EDMO_CODE") && !l.startsWith("*LOCAL_CDI_ID"))
				.collect(Collectors.toList()), StandardCharsets.ISO_8859_1);
		in = new MedatlasInputFileManager(series.getPath(), 43, false);
		try {
			assertFalse(in.getMetadataReader().hasError());
			assertEquals("DTUT8601", in.getCruise().getStationList().get(0).getParamFromP09("YEAR").getCodeP01());
			// print returns one coupling record per station written; this file has a single
			// station.
			assertEquals(1, in.print(null, new File(OUT, "timeseries.txt").getPath(), "test", "1.0", null, Format.ODV_SDN).size());
		} finally {
			in.close();
		}
		// without EDMO code, the non-SDN file can't be converted
		in = new MedatlasInputFileManager(sample("profile.med"));
		try {
			in.print(null, new File(OUT, "nonsdn.med").getPath(), "test", "1.0", null, Format.MEDATLAS_SDN);
			fail("converted without EDMO code");
		} catch (MedatlasWriterException e) {
			assertTrue(e.getMessage().contains("EDMO"));
		} finally {
			in.close();
		}
	}

	/**
	 * A header line with a wrong keyword, and one too short for its fields.
	 */
	@Test
	public void j1BadHeaderLineRefusedWhenStrictFlaggedOtherwise() throws Exception {
		// Each case pairs an edited file with the line number its error message must contain; the
		// second case shortens the unit field so the header line is too short for its fields.
		String[][] cases = { { variant("sdn_profile.med", "bad_header.med", "LAT=N43 12.35", "LAX=N43 12.35"), "line 10" },
				{ variant("sdn_profile.med", "short_header.med", "(P.S.S.78                    ) def.", "(P.S.S.78) def."), "line 14" } };
		for (String[] badCase : cases) {
			String bad = badCase[0];
			try {
				new MedatlasInputFileManager(bad, true);
				fail("strict mode accepted a bad header line");
			} catch (MedatlasReaderException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(badCase[1]));
			}
			// In non-strict mode the same file loads, with hasError set and both stations still
			// listed.
			MedatlasInputFileManager in = new MedatlasInputFileManager(bad, false);
			try {
				assertTrue(in.getMetadataReader().hasError());
				assertEquals(Arrays.asList(CDI1, CDI2), in.getInputFileCdiIdList());
				File out = new File(OUT, "bad_header_out.med");
				// Deleted first, so the exists check below proves that the refused print left no
				// file behind.
				out.delete();
				try {
					in.print(null, out.getPath(), "test", "1.0", null, Format.MEDATLAS_SDN);
					fail("converted a file with errors");
				} catch (MedatlasWriterException e) {
					assertFalse(out.exists());
				}
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Wrong RECORD LINES, a station line too short for its data type, an unknown term.
	 */
	@Test
	public void j1OtherHeaderErrors() throws Exception {
		// Declares five record lines for a station that has four; in non-strict mode this is
		// flagged, and both stations are still kept.
		String records = variant("sdn_profile.med", "bad_records.med", "RECORD LINES=00004", "RECORD LINES=00005");
		MedatlasInputFileManager in = new MedatlasInputFileManager(records, false);
		assertTrue(in.getMetadataReader().hasError());
		assertEquals(2, in.getCruise().getStationList().size());
		in.close();

		// Turning "H10" into "H1" makes the station line one character shorter than its data type
		// requires.
		String shortLine = variant("sdn_profile.med", "short_datatype.med", CDI1 + " Data Type=H10", CDI1 + " Data Type=H1");
		try {
			new MedatlasInputFileManager(shortLine, true);
			fail("strict mode accepted a short station line");
		} catch (MedatlasReaderException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("incorrect datatype"));
		}

		// An unknown P01 code still loads in strict mode and only sets isBodcTermError; the
		// refusal comes from print, whose message names BODC.
		String unknown = variant("sdn_profile.med", "unknown_term.med", "SDN:P01::TEMPPR01", "SDN:P01::TEMPXX99");
		in = new MedatlasInputFileManager(unknown, true);
		try {
			assertTrue(in.getMetadataReader().isBodcTermError());
			in.print(null, new File(OUT, "unknown_term_out.med").getPath(), "test", "1.0", null, Format.MEDATLAS_SDN);
			fail("converted a file with an unknown term");
		} catch (MedatlasWriterException e) {
			assertTrue(e.getMessage().contains("BODC"));
		} finally {
			in.close();
		}
	}

	/**
	 * An unknown date 99999999 is accepted, its time kept, and written back unknown.
	 */
	@Test
	public void j1UnknownDate() throws Exception {
		String path = variant("sdn_profile.med", "unknown_date.med", "DATE=15032005 TIME=1430", "DATE=99999999 TIME=1430");
		MedatlasInputFileManager in = new MedatlasInputFileManager(path, true);
		String out = new File(OUT, "unknown_date_out.med").getPath();
		try {
			Station st = in.getCruise().getStationList().get(0);
			assertTrue(st.isDateUnknown());
			assertFalse(st.isTimeUnknown());
			// Only the first station is written, which is enough for the line check below.
			in.print(Collections.singletonList(CDI1), out, "test", "1.0", null, Format.MEDATLAS_SDN);
		} finally {
			in.close();
		}
		assertTrue(lines(out).contains("*DATE=99999999 TIME=1430 LAT=N43 12.35 LON=E005 21.56 DEPTH=2500   QC=1111"));
	}

	// ---------------------------------------------------------------- J2

	@Test
	public void j2ApiControllerRewritesWholeFile() throws Exception {
		String out = new File(OUT, "api.med").getPath();
		// The null argument leaves the station choice empty; the whole file is rewritten, as the
		// round-trip comparison shows.
		new ApiController("test", "1.0").print(new File(sample("sdn_profile.med")), out, null);

		List<String> written = lines(out);
		// The eighth line of the output must carry the "Generated by" text.
		assertTrue(written.get(7), written.get(7).contains("Generated by"));
		MedatlasInputFileManager in = new MedatlasInputFileManager(sample("sdn_profile.med"), true);
		MedatlasInputFileManager back = new MedatlasInputFileManager(out, true);
		try {
			assertEquals(in.getInputFileCdiIdList(), back.getInputFileCdiIdList());
			assertEquals(data(in), data(back));
			Station st = back.getCruise().getStationList().get(1);
			assertEquals(1110960900000L, st.getDateTime()); // 2005-03-16T08:15Z
			assertEquals(43.333333, st.getLatitude(), 1e-6);
			assertEquals("UPAA", st.getParamFromP09("TEMP").getUnitCode());
			// the CDI reference of the input, plus a ship reference
			assertEquals(2, st.getXLinkReferences().size());
		} finally {
			in.close();
			back.close();
		}
	}

	/**
	 * Each kind of file, all stations and one chosen station, reads back with the same stations
	 * and values; cruise dates are written in UTC and numbers with a decimal point whatever the
	 * JVM's zone and locale.
	 */
	@Test
	public void j2PrintAllOrChosenStations() throws Exception {
		// The JVM and Joda default zones and the default locale are saved here and restored in the
		// finally block, so the New York zone and French locale set for this loop do not reach
		// other tests.
		TimeZone zone = TimeZone.getDefault();
		DateTimeZone jodaZone = DateTimeZone.getDefault();
		Locale locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
		// The French locale formats decimals with a comma, so output that used the default locale
		// would differ from the values read back.
		Locale.setDefault(Locale.FRANCE);
		try {
			for (String name : new String[] { "sdn_profile.med", "sdn_timeseries.med", "sdn_trajectory.med" }) {
				MedatlasInputFileManager in = new MedatlasInputFileManager(sample(name), true);
				String out = new File(OUT, "all_" + name).getPath();
				try {
					List<CouplingRecord> records = in.print(null, out, "test", "1.0", null, Format.MEDATLAS_SDN);
					assertEquals(in.getCruise().getStationList().size(), records.size());
					MedatlasInputFileManager back = new MedatlasInputFileManager(out, true);
					try {
						assertEquals(in.getMetadataReader().getInputType(), back.getMetadataReader().getInputType());
						assertEquals(in.getInputFileCdiIdList(), back.getInputFileCdiIdList());
						assertEquals(data(in), data(back));
						assertEquals(in.getCruise().getEndDate(), back.getCruise().getEndDate());
						assertEquals(in.getCruise().getStationList().get(0).getMagneticDeclination(),
								back.getCruise().getStationList().get(0).getMagneticDeclination());
					} finally {
						back.close();
					}
				} finally {
					in.close();
				}
				// The cruise starts at midnight UTC on 01/03/2005; formatted in the New York zone,
				// that instant would fall on 28/02/2005.
				assertTrue(lines(out).get(1).startsWith("01/03/2005-15/03/2005 "));
			}
		} finally {
			TimeZone.setDefault(zone);
			DateTimeZone.setDefault(jodaZone);
			Locale.setDefault(locale);
		}

		MedatlasInputFileManager in = new MedatlasInputFileManager(sample("sdn_profile.med"), true);
		String out = new File(OUT, "chosen.med").getPath();
		try {
			// "NOT_THERE" matches no station and is skipped, so only CDI2 produces a record.
			List<CouplingRecord> records = in.print(Arrays.asList(CDI2, "NOT_THERE"), out, "test", "1.0", null, Format.MEDATLAS_SDN);
			assertEquals(1, records.size());
			assertTrue(records.get(0).toString().contains(CDI2));
			MedatlasInputFileManager back = new MedatlasInputFileManager(out, true);
			try {
				assertEquals(Collections.singletonList(CDI2), back.getInputFileCdiIdList());
				// subList(1, 2) holds the rows of the second station only.
				assertEquals(data(in).subList(1, 2), data(back));
			} finally {
				back.close();
			}
			File none = new File(OUT, "none.med");
			// When no requested CDI matches, print returns an empty list and creates no file.
			assertTrue(in.print(Collections.singletonList("NOT_THERE"), none.getPath(), "test", "1.0", null, Format.MEDATLAS_SDN).isEmpty());
			assertFalse(none.exists());
		} finally {
			in.close();
		}
	}

	/**
	 * A first column holding only default values is left out, and the code line still starts
	 * with '*'.
	 */
	@Test
	public void j2FirstColumnAllDefault() throws Exception {
		// Both TEMP values in front of the year become the -99.99 default, so the first column
		// holds only default values.
		String path = variant("sdn_timeseries.med", "temp_default.med", "13.60 2005", "-99.99 2005", "13.52 2005", "-99.99 2005");
		MedatlasInputFileManager in = new MedatlasInputFileManager(path, true);
		String out = new File(OUT, "temp_default_out.med").getPath();
		try {
			in.print(null, out, "test", "1.0", null, Format.MEDATLAS_SDN);
		} finally {
			in.close();
		}
		// The column code line now begins with YEAR, and it keeps its leading '*'.
		assertTrue(lines(out).contains("*YEAR MNTH DAYX TIME   PSAL   "));
		MedatlasInputFileManager back = new MedatlasInputFileManager(out, true);
		try {
			// Five columns are left once TEMP has been dropped.
			assertEquals(5, back.getCruise().getStationList().get(0).getNbParams());
			assertEquals(Arrays.asList(Arrays.asList("2005/1 03/1 15/1 143000/1 38.123/1", "2005/1 03/1 15/1 153000/1 38.125/2")), data(back));
		} finally {
			back.close();
		}
	}

	// ---------------------------------------------------------------- J3

	private static List<String> odv(String path) throws Exception {
		// Converts a file to ODV, requires one record per station, and rejects any output line
		// that contains the text "null".
		MedatlasInputFileManager in = new MedatlasInputFileManager(path, true);
		String out = new File(OUT, new File(path).getName() + ".txt").getPath();
		try {
			assertEquals(in.getCruise().getStationList().size(), in.print(null, out, "test", "1.0", null, Format.ODV_SDN).size());
		} finally {
			in.close();
		}
		List<String> lines = lines(out);
		for (String line : lines) {
			assertFalse(line, line.contains("null"));
		}
		return lines;
	}

	/**
	 * Index of the ODV column header, the first line that starts with "Cruise" and a tab; fail
	 * throws, so the return of -1 is never reached.
	 */
	private static int header(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("Cruise\t")) {
				return i;
			}
		}
		fail("no column header");
		return -1;
	}

	@Test
	public void j3ProfileToOdv() throws Exception {
		List<String> lines = odv(sample("sdn_profile.med"));
		assertTrue(lines.get(0).startsWith("//"));
		assertTrue(lines.contains("//<subject>SDN:LOCAL:TEMP</subject><object>SDN:P01::TEMPPR01</object><units>SDN:P06::UPAA</units>"));
		int h = header(lines);
		assertEquals("Cruise\tStation\tType\tYYYY-MM-DDThh:mm:ss.sss\tLongitude [degrees_east]\tLatitude [degrees_north]\tLOCAL_CDI_ID\tEDMO_code\tBot. Depth [m]"
				+ "\tPRES [decibar]\tQV:SEADATANET\tTEMP [Celsius degree]\tQV:SEADATANET\tPSAL [P.S.S.78]\tQV:SEADATANET", lines.get(h));
		// Only a station's first row fills the nine metadata columns; its later rows begin with
		// nine tabs.
		assertEquals("SAMPLE CRUISE\t00001\tC\t2005-03-15T14:30:00.000\t+5.359333\t+43.205833\t" + CDI1 + "\t486\t2500.0\t5.0\t1\t13.52\t1\t38.123\t1", lines.get(h + 1));
		assertEquals("\t\t\t\t\t\t\t\t\t20.0\t1\t13.41\t1\t38.130\t2", lines.get(h + 3));
		// The -99.99 default flagged 9 in the input becomes an empty TEMP cell with QC 9.
		assertEquals("\t\t\t\t\t\t\t\t\t15.0\t1\t\t9\t38.210\t1", lines.get(h + 5));
		// Three rows for the first station and two for the second, with nothing after them.
		assertEquals(h + 6, lines.size());
	}

	@Test
	public void j3TimeSeriesToOdv() throws Exception {
		List<String> lines = odv(sample("sdn_timeseries.med"));
		int h = header(lines);
		assertTrue(lines.get(h), lines.get(h).endsWith("\tBot. Depth [m]\ttime_ISO8601 [YYYY-MM-DDThh:mm:ss.sss]\tQV:SEADATANET\tDEPH [meter]\tQV:SEADATANET"
				+ "\tTEMP [Celsius degree]\tQV:SEADATANET\tPSAL [P.S.S.78]\tQV:SEADATANET"));
		// date from the YEAR MNTH DAYX TIME columns, not from the first four
		assertTrue(lines.get(h + 1), lines.get(h + 1).endsWith("\t100.0\t2005-03-15T14:30:00.000\t1\t10\t1\t13.52\t1\t38.123\t1"));
		// Each later row takes its own date from the date columns, one hour after the first.
		assertEquals("\t\t\t\t\t\t\t\t\t2005-03-15T15:30:00.000\t1\t10\t1\t13.60\t1\t38.125\t2", lines.get(h + 2));
	}

	@Test
	public void j3TrajectoryToOdv() throws Exception {
		List<String> lines = odv(sample("sdn_trajectory.med"));
		int h = header(lines);
		// No PRES column appears; the trajectory's DEPH is the only data column before TEMP.
		assertTrue(lines.get(h), lines.get(h).endsWith("\tBot. Depth [m]\tDEPH [meter]\tQV:SEADATANET\tTEMP [Celsius degree]\tQV:SEADATANET"));
		// one ODV station per record, the DEPH data column in its place
		assertEquals("SAMPLE CRUISE\t1\t*\t2005-03-15T14:30:00.000\t+5.359300\t+43.205800\t" + "FI3520050000100004\t486\t0.0\t3.0\t1\t13.52\t1", lines.get(h + 1));
		// Each record is its own ODV station, numbered from 1, with its own time and position.
		assertEquals("SAMPLE CRUISE\t2\t*\t2005-03-15T14:40:00.000\t+5.370000\t+43.210000\t" + "FI3520050000100004\t486\t0.0\t4.0\t1\t13.55\t4", lines.get(h + 2));
	}

	/**
	 * A parameter that a station lacks: left out there when it holds only default values in the
	 * other station, and given empty cells flagged 9 otherwise (a time-series DEPH column).
	 */
	@Test
	public void j3ParameterMissingFromAStation() throws Exception {
		// Adds a copy of station 2 as station 00005, with PSAL renamed PSA2 and every value set to
		// -9.999 flagged 9; the all-default PSA2 column is dropped, and the new station, which has
		// no PSAL, gets empty PSAL cells flagged 9.
		List<String> lines = odv(withStationCopy("sdn_profile.med", CDI2, "psal_default.med", CDI2, "FI3520050000100005", "PSAL ", "PSA2 ",
				"LOCAL:PSAL<", "LOCAL:PSA2<", "38.200 111", "-9.999 119", "38.210 191", "-9.999 199"));
		int h = header(lines);
		assertTrue(lines.get(h), lines.get(h).endsWith("\tPSAL [P.S.S.78]\tQV:SEADATANET"));
		// Row h + 6 is the first row of the added station, after the five rows of the first two
		// stations.
		assertEquals("SAMPLE CRUISE\t00005\tC\t2005-03-16T08:15:00.000\t+5.500000\t+43.333333\tFI3520050000100005\t486\t1800.0\t5.0\t1\t14.01\t1\t\t9", lines.get(h + 6));
		assertEquals("\t\t\t\t\t\t\t\t\t15.0\t1\t\t9\t\t9", lines.get(h + 7));

		// Adds a copy of station 3 as station 6, with its PSAL column turned into a DEPH column,
		// so the file now has a DEPH data column that the original station lacks.
		lines = odv(withStationCopy("sdn_timeseries.med", "FI3520050000100003", "deph_column.med", "FI3520050000100003", "FI3520050000100006",
				"*PSAL PRACTICAL SALINITY            (P.S.S.78                    )", "*DEPH DEPTH                         (meter                       )",
				"LOCAL:PSAL</subject><object>SDN:P01::PSALPR01</object><units>SDN:P06::UUUU",
				"LOCAL:DEPH</subject><object>SDN:P01::ADEPZZ01</object><units>SDN:P06::ULAA", "TIME   PSAL", "TIME   DEPH"));
		h = header(lines);
		// The original station gets an empty DEPH cell flagged 9.
		assertTrue(lines.get(h + 1), lines.get(h + 1).endsWith("\t100.0\t2005-03-15T14:30:00.000\t1\t\t9\t13.52\t1\t38.123\t1"));
		// In the added station, row h + 3, DEPH holds the former PSAL value 38.123, and its PSAL
		// cell is empty and flagged 9.
		assertTrue(lines.get(h + 3), lines.get(h + 3).endsWith("\t100.0\t2005-03-15T14:30:00.000\t1\t38.123\t1\t13.52\t1\t\t9"));
	}
}
