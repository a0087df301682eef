package com.gmail.rupimanager.rupimanager.poi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Each POI format through the app's writer and reader, one fixed part of the written file, and a bad file. */
@RunWith(RobolectricTestRunner.class)
public class PoiFormatsTest {
	/**
	 * A fresh folder for every test, so file names can repeat across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** lat, lon as the app keeps them; -0.5 and -0.12345 check the sign of a zero degree part. */
	private static final int[][] LL = { { 4885000, 235000 }, { -3386000, 15121000 }, { -50000, -12345 } };
	/**
	 * The names hold &, < and > and non-ASCII letters, to check escaping and encoding in each
	 * format.
	 */
	private static final String[] NAMES = { "Paris", "Sydney & <Harbour>", "Zürich Altstadt" };

	private static RupiObject sample(File file, int type) throws Exception {
		RupiObject rupi = new RupiObject();
		rupi.file = file;
		rupi.sourceType = type;
		rupi.setCategoryName("Cafés & Bars");
		for (int i = 0; i < 3; i++) {
			Poi poi = new Poi();
			poi.lat = LL[i][0];
			poi.lon = LL[i][1];
			poi.description = NAMES[i];
			rupi.poiList.add(poi);
		}
		return rupi;
	}

	/** Exports as the export page does, then reads as the import page does: header by extension, then all by type. */
	private RupiObject roundTrip(String name, int type) throws Exception {
		File file = new File(tmp.getRoot(), name);
		assertTrue(RupiObject.exportRupi(sample(file, type)));
		// openFile only reads the header and detects the type from the extension. loadByType then
		// reads the POIs.
		RupiObject header = RupiObject.openFile(file);
		assertTrue(header.headerOnly);
		assertEquals(type, header.sourceType);
		RupiObject read = RupiObject.loadByType(header);
		assertTrue(read.errorMessage, read.valid);
		assertPois(read, NAMES);
		return read;
	}

	/** The first names.length POIs have these names and the coordinates of LL in order. */
	private static void assertPois(RupiObject rupi, String... names) {
		assertEquals(names.length, rupi.poiList.size());
		for (int i = 0; i < names.length; i++) {
			Poi poi = rupi.poiList.get(i);
			assertEquals(names[i], poi.description);
			assertEquals(LL[i][0], poi.lat);
			assertEquals(LL[i][1], poi.lon);
		}
	}

	private File write(String name, byte[] data) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private File write(String name, String text) throws Exception {
		return write(name, text.getBytes(UTF_8));
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Files this process has open: Linux lists one entry per handle in /proc/self/fd. */
	private static int openFiles() {
		// Linux only. Elsewhere list() returns null and the call throws.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void rupiRoundTripBadPrefixAndCutFile() throws Exception {
		RupiObject read = roundTrip("cafe.rupi", RupiObject.RUPI);
		assertEquals("Cafés & Bars", read.getCategoryName());
		// The hash equals that of an unsaved sample, so it does not depend on the file or the
		// source type.
		assertEquals(sample(null, 0).getCategoryHash(), read.getCategoryHash());
		byte[] data = bytes(read.file);
		ByteBuffer b = le(data);
		// Bytes 4 to 7 are not compared.
		assertEquals("IPUR2000", new String(data, 0, 4, UTF_8) + new String(data, 8, 4, UTF_8));
		assertEquals(4, b.getInt(12)); // records: POIs + 1
		// after the 12-char name, the bounds and the index count: the record offsets
		int rec = b.getInt(70);
		// A 2-byte name length, then the name, then lon before lat. For example, "Paris" fills
		// rec+23 to rec+27 and lon starts at rec+28.
		assertEquals(5, b.getShort(rec + 19));
		assertEquals("Paris", new String(data, rec + 23, 5, UTF_8));
		assertEquals(235000, b.getInt(rec + 28));
		assertEquals(4885000, b.getInt(rec + 32));
		// cut inside the third record: the first two POIs are kept, the object is not valid
		RupiObject cut = RupiFileIo.readRupiFull(write("cut.rupi", Arrays.copyOf(data, b.getInt(78) + 10)).getPath());
		assertFalse(cut.valid);
		assertPois(cut, "Paris", NAMES[1]);
		// Changing the fourth byte is enough for the prefix check, and the message quotes the
		// prefix as read.
		data[3] = 'X';
		RupiObject bad = RupiObject.openFile(write("bad.rupi", data));
		assertFalse(bad.headerOnly);
		assertEquals("Bad header prefix IPUX", bad.errorMessage);
	}

	@Test
	public void textWithExplicitAndGuessedDelimiter() throws Exception {
		// The separator is static and other tests expect the default, so it is put back in
		// finally.
		String separator = RupiObject.exportSeparator;
		RupiObject.exportSeparator = ";";
		try {
			RupiObject read = roundTrip("cafe.txt", RupiObject.TEXT);
			assertEquals(4, read.headerRecords);
			String[] lines = new String(bytes(read.file), UTF_8).split("\n");
			assertEquals("Delimiter=;", lines[0]);
			// Lon before lat, always with five decimals.
			assertEquals("2.35000;48.85000;Paris", lines[1]);
			assertEquals("-0.12345;-0.50000;Zürich Altstadt", lines[3]);
			// probing the header again and again leaves no file open
			RupiObject.openFile(read.file);
			int open = openFiles();
			for (int i = 0; i < 5; i++) assertTrue(RupiObject.openFile(read.file).headerOnly);
			assertEquals(open, openFiles());
		} finally {
			RupiObject.exportSeparator = separator;
		}
		// A UTF-8 mark before the first record, a comment, a blank line and a bad line are passed
		// over; the delimiter is guessed; fields after the second are joined by spaces.
		RupiObject guessed = RupiObject.loadByType(RupiObject.openFile(write("guess.csv",
				"\uFEFF2.35,48.85,Paris\n; comment\n\n151.21,-33.86,Sydney & <Harbour>\nno record\n-0.12345,-0.5,Zürich,Altstadt\n")));
		assertTrue(guessed.valid);
		assertPois(guessed, NAMES);
		// quotes around a name are dropped; a name that is a lone quote stays
		RupiObject quoted = RupiObject.loadByType(RupiObject.openFile(write("quoted.csv", "2.35,48.85,\"Paris\"\n151.21,-33.86,\"\n")));
		assertPois(quoted, "Paris", "\"");
		// The first line is neither a record nor a delimiter line. Reading stops there with no
		// POIs, although a good record follows.
		RupiObject bad = RupiObject.loadByType(RupiObject.openFile(write("bad.txt", "Name;Lat\nDelimiter=;;\n2.35;48.85;Paris\n")));
		assertFalse(bad.valid);
		assertEquals(0, bad.poiList.size());
		assertEquals("Invalid delimiter line : Name;Lat", bad.errorMessage);
	}

	@Test
	public void kmlRoundTripLineStringAndCutFile() throws Exception {
		String kml = new String(bytes(roundTrip("cafe.kml", RupiObject.KML).file), UTF_8);
		assertTrue(kml.contains("<Document>\n<name>Cafés &amp; Bars</name>"));
		// Coordinates are written as lon,lat,0 with five decimals.
		assertTrue(kml.contains("<name>Sydney &amp; &lt;Harbour&gt;</name><Point><coordinates>151.21000,-33.86000,0</coordinates>"));
		// One POI per line of a line string, numbered after the first; a placemark without name is
		// "void"; the file ends before </Document>: what was read is kept, the object is not valid.
		RupiObject cut = KmlLoader.load(write("cut.kml", "<kml><Document><name>Doc</name><Placemark><name>Road</name>"
				+ "<LineString><coordinates>2.35,48.85,0\n151.21,-33.86\n</coordinates></LineString></Placemark>\n"
				+ "<Placemark><Point><coordinates>-0.12345,-0.5</coordinates></Point></Placemark>\n").getPath());
		assertFalse(cut.valid);
		assertPois(cut, "Road", "Road-#2", "void");
		// the tuples of a line string may also be separated by spaces on one line; a space after a
		// comma stays inside its tuple
		RupiObject spaced = KmlLoader.load(write("spaced.kml", "<kml><Document><Placemark><name>Road</name><LineString>"
				+ "<coordinates>2.35,48.85,0 151.21, -33.86 -0.12345,-0.5,0</coordinates></LineString></Placemark></Document></kml>").getPath());
		assertTrue(spaced.valid);
		assertPois(spaced, "Road", "Road-#2", "Road-#3");
	}

	@Test
	public void gpxRoundTripOutOfRangeAndCutFile() throws Exception {
		String gpx = new String(bytes(roundTrip("cafe.gpx", RupiObject.GPX).file), UTF_8);
		assertTrue(gpx.contains("<wpt lat=\"-33.86000\" lon=\"151.21000\">\n<name>Sydney &amp; &lt;Harbour&gt;</name>"));
		// The lat 95 waypoint is dropped as out of range, and the nameless one becomes "void".
		// Without </gpx> the object is not valid.
		RupiObject cut = GpxReader.parseGpx(write("cut.gpx", "<gpx><wpt lat=\"48.85\" lon=\"2.35\"><name>Paris</name></wpt>"
				+ "<wpt lat=\"95\" lon=\"2\"><name>Pole</name></wpt><wpt lat=\"-33.86\" lon=\"151.21\"/>\n").getPath());
		assertFalse(cut.valid);
		assertPois(cut, "Paris", "void");
	}

	@Test
	public void ov2RoundTripCutAndShortFile() throws Exception {
		byte[] data = bytes(roundTrip("cafe.ov2", RupiObject.OV2).file);
		ByteBuffer b = le(data);
		// header record (type 1, file size, bounds), then type 2: size, lon, lat, Latin-1 name, 0
		assertEquals(1, b.get(0));
		assertEquals(data.length, b.getInt(1));
		assertEquals(2, b.get(21));
		// Record size 19 = 1 type + 4 size + 4 lon + 4 lat + 6 for "Paris\0". The header record
		// before it takes 21 bytes.
		assertEquals(19, b.getInt(22));
		assertEquals(235000, b.getInt(26));
		assertEquals(4885000, b.getInt(30));
		assertEquals("Paris\0", new String(data, 34, 6, ISO_8859_1));
		// a character outside Latin-1 and the BMP is one '?' byte, and the records after it are read
		RupiObject emoji = sample(new File(tmp.getRoot(), "emoji.ov2"), RupiObject.OV2);
		emoji.poiList.get(0).description = "Paris \uD83D\uDE00";
		assertTrue(RupiObject.exportRupi(emoji));
		RupiObject back = Ov2Reader.load(emoji.getFilePath());
		assertTrue(back.errorMessage, back.valid);
		assertPois(back, "Paris ?", NAMES[1], NAMES[2]);
		// the third record (at 72) is cut inside its name
		RupiObject cut = Ov2Reader.load(write("cut.ov2", Arrays.copyOf(data, 92)).getPath());
		assertFalse(cut.valid);
		assertPois(cut, "Paris", NAMES[1]);
		// 15 bytes is shorter than the 21-byte header record.
		RupiObject small = RupiObject.openFile(write("small.ov2", Arrays.copyOf(data, 15)));
		assertFalse(small.headerOnly);
		assertEquals("Bad file format", small.errorMessage);
	}

	@Test
	public void itfReaderCleansAndNamesTheRoute() throws Exception {
		byte[] car = { 3, 0, 0x63, 0, 0x61, 0, 0x72, 0 };
		ByteBuffer b = le(new byte[200]);
		b.put(new byte[] { 3, 0, 0x40, 0, 0x76, 0, 0x37, 0 }).putShort((short) 4).put("Tour".getBytes(UTF_16LE));
		// block "2b": two points (lon, lat) and three values
		b.put(new byte[] { 9, 9 }).put(car).put(new byte[] { 0x32, 0x46, 0x54, 0x49 });
		// Seven ints: lon and lat of two points, then three values.
		b.putInt(235000).putInt(4885000).putInt(15121000).putInt(-3386000).putInt(1).putInt(2).putInt(3);
		// block without type mark: two points, the first one repeating the last, and two values
		b.put(car).putInt(15121000).putInt(-3386000).putInt(-12345).putInt(-50000).putInt(1).putInt(2);
		byte[] data = Arrays.copyOf(b.array(), b.position());
		RupiObject header = RupiObject.openFile(write("tour.itf", data));
		assertTrue(header.headerOnly);
		assertEquals("Tour", header.getCategoryName());
		RupiObject read = RupiObject.loadByType(header);
		assertTrue(read.valid);
		assertEquals(4, read.headerRecords);
		assertPois(read, "Start #1", "Checkpoint #2", "Finish #3");
		// Dropping the last 12 bytes leaves the second block short. Three POIs are still kept, but
		// the object is not valid.
		RupiObject cut = ItfReader.readItf(write("cut.itf", Arrays.copyOf(data, data.length - 12)).getPath());
		assertFalse(cut.valid);
		assertEquals(3, cut.poiList.size());
		data[2] = 0x41;
		assertEquals("Bad ITF header", ItfReader.readItf(write("bad.itf", data).getPath()).errorMessage);
	}

	@Test
	public void navigatorDbExportAndRead() throws Exception {
		// a file that is no database: not valid, and the file is kept
		File bad = write("bad.dat", "no database, only text in a file named .dat");
		assertFalse(DatabaseReader.loadDatabase(bad.getPath(), false).valid);
		assertTrue(bad.exists());
		File file = new File(tmp.getRoot(), "items.dat");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table items (id integer, data text, lon integer, lat integer, type integer, priority integer)");
		db.execSQL("insert into items values (7, 'Old!#$x', 1, 2, 1035, 3), (8, 'Home', 3, 4, 2, 9)");
		db.close();
		assertTrue(DatabaseExporter.exportToDatabase(file.getPath(), sample(null, 0), false));
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select id, priority, type, lon, lat, data from items where data = 'Paris'", null);
		assertTrue(c.moveToFirst());
		// The expected values follow the rows present: id 9 after the highest id 8, priority 10
		// above the highest 9, and type 1035 as on the user row.
		assertEquals("9 10 1035 235000 4885000 Paris",
				c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getString(5));
		c.close();
		db.close();
		// user POIs only (the part after "!#$" dropped), or with the favourites
		RupiObject read = DatabaseReader.loadDatabase(file.getPath(), false);
		assertTrue(read.valid);
		assertEquals(5, read.headerRecords);
		assertEquals("Old", read.poiList.get(0).description);
		read.poiList.remove(read.poiList.get(0));
		assertPois(read, NAMES);
		// With favourites, "Home" is added to the four user POIs.
		assertEquals(5, DatabaseReader.loadDatabase(file.getPath(), true).poiList.size());
		// overwrite: the user POIs go first, the favourite stays
		assertTrue(DatabaseExporter.exportToDatabase(file.getPath(), sample(null, 0), true));
		// Overwriting replaces all four user POIs with the three new ones. "Home" makes the
		// fourth.
		assertEquals(4, DatabaseReader.loadDatabase(file.getPath(), true).poiList.size());
		// the wider table of newer navigators: type 779, "created" counting down
		File wide = new File(tmp.getRoot(), "wide.dat");
		db = SQLiteDatabase.openOrCreateDatabase(wide, null);
		db.execSQL("create table items (id integer, data text, lon integer, lat integer, type integer, "
				+ "priority integer, created integer, category integer, servicedata text)");
		db.execSQL("insert into items values (1, 'Old', 1, 2, 779, 1, 100, 0, '')");
		db.close();
		assertTrue(DatabaseExporter.exportToDatabase(wide.getPath(), sample(null, 0), false));
		db = SQLiteDatabase.openDatabase(wide.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The new ids are 2, 3 and 4. "created" counts down from 100, so id 4, the third new row,
		// has 97.
		c = db.rawQuery("select type, created from items where id = 4", null);
		assertTrue(c.moveToFirst());
		assertEquals(779, c.getInt(0));
		assertEquals(97, c.getInt(1));
		c.close();
		db.close();
		String none = new File(tmp.getRoot(), "none.dat").getPath();
		assertEquals("Can't open " + none, DatabaseReader.loadDatabase(none, false).errorMessage);
		// Export to a missing file fails rather than creating it.
		assertFalse(DatabaseExporter.exportToDatabase(none, sample(null, 0), false));
	}
}
