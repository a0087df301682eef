/*
 * Drives the main activity's import page under Robolectric: grouped file lists, filtering,
 * refresh, delete, confirmed imports of each file type, and the folder chooser. reset() clears the
 * statics the page keeps between tests and points the import and navigator directories at fresh
 * temporary folders. makeFiles() must run before start(), because a file written later is only
 * listed after the refresh menu item. The other helpers read the list adapter and the dialog
 * fragment found by its tag, without depending on what is laid out on screen. loaded() is the
 * common end of every import: it waits for the wait dialog to go, then checks the toast, the page
 * and the rows.
 */
package com.gmail.rupimanager.rupimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** The import page, importing each file type, choosing a file by hand. */
@RunWith(RobolectricTestRunner.class)
public class ImportPageTest {
	/**
	 * A new pair of import and navigator folders for each test, deleted when it ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File importDir;
	private File navDir;
	/**
	 * Kept so rotate() can recreate the activity; the activity field must be read again after each
	 * recreate.
	 */
	private ActivityController<ActivityRupiManager> controller;
	private ActivityRupiManager activity;

	@Before
	public void reset() throws Exception {
		AppDriver.resetStatics();
		// Set by name so a filter left open or typed in, or a chooser directory, from an earlier
		// test does not carry over.
		AppDriver.setStatic(ImportFragment.class, "filterVisible", false);
		AppDriver.setStatic(ImportFragment.class, "filterText", "");
		AppDriver.setStatic(FileChooserDialog.class, "currentDir", null);
		importDir = tmp.newFolder("import");
		navDir = tmp.newFolder("nav");
		AppPreferences prefs = AppDriver.prepare();
		prefs.setImportDirectory(importDir.getPath());
		prefs.setNavigatorDirectory(navDir.getPath());
		// Of the three rows written to items.dat, only two are counted until btnDBAll switches to
		// read-full.
		prefs.setDbReadFull(false);
	}

	@Test
	public void importPageListsGroupsFiltersRefreshesDeletes() throws Exception {
		makeFiles();
		start();
		assertEquals("Navigator categories (2)|Import Files (0)|Import RUPI (1)|Import TXT/CSV (3)|Import KML (2)"
				+ "|Import GPX (1)|Import OV2 (1)", headers());

		// The navigator user category: read-only, with the read-full toggle.
		View user = row(0, 0);
		assertEquals("POI = 2", text(user, R.id.lineFilePois));
		assertEquals(View.GONE, user.findViewById(R.id.fileListButtonDelete).getVisibility());
		// Turns on read-full in the preferences and recounts the category, so its row now shows
		// all 3 rows of items.dat.
		user.findViewById(R.id.btnDBAll).performClick();
		assertTrue(new AppPreferences(activity).isDbReadFull());
		assertEquals("POI = 3", text(row(0, 0), R.id.lineFilePois));
		assertEquals("Fuel (EUR)", text(row(0, 1), R.id.lineCategoryName));

		shadowOf(activity).clickMenuItem(R.id.action_filter_files);
		TextView filter = (TextView) fragment().getView().findViewById(R.id.editTextFilter);
		filter.setText("ber");
		// "ber" matches bern.csv and the GPX file holding Berlin; each header shows matches "of"
		// its total.
		assertEquals("Navigator categories (0 of 2)|Import Files (0 of 0)|Import RUPI (0 of 1)|Import TXT/CSV (1 of 3)"
				+ "|Import KML (0 of 2)|Import GPX (1 of 1)|Import OV2 (0 of 1)", headers());
		assertEquals("bern", text(row(3, 0), R.id.lineCategoryName));
		// Matching ignores case and includes the folder suffix: "(eur)" matches only "Fuel (EUR)",
		// so navigator shows 1 of 2.
		filter.setText("(eur)");
		assertTrue(headers().startsWith("Navigator categories (1 of 2)|Import Files (0 of 0)|Import RUPI (0 of 1)|"));
		// Clearing empties the text but leaves the filter open, so headers keep the "n of m" form
		// until the menu item closes it.
		fragment().getView().findViewById(R.id.iconClear).performClick();
		assertTrue(headers().contains("Import TXT/CSV (3 of 3)"));
		shadowOf(activity).clickMenuItem(R.id.action_filter_files);
		assertTrue(headers().contains("Import TXT/CSV (3)"));

		// Written after start, so only the refresh menu item makes the group count it (1 to 2).
		Files.write(new File(importDir, "new.gpx").toPath(), "<gpx/>".getBytes());
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertTrue(headers().contains("Import GPX (2)"));

		// Group 6 is OV2 with oslo.ov2 as its only row; the confirmation must survive rotation and
		// still name the file.
		row(6, 0).findViewById(R.id.fileListButtonDelete).performClick();
		AppDriver.idle();
		rotate();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("oslo.ov2"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertFalse(new File(importDir, "oslo.ov2").exists());
		assertTrue(headers().endsWith("Import OV2 (0)"));

		// The empty group's row tells to choose another import directory and opens the settings.
		assertTrue(text(row(6, 0), R.id.lines).endsWith("does not contain any POI file to import."));
		// Cleared so the next started activity read below is the one this click starts.
		shadowOf(activity).clearNextStartedActivities();
		click(6, 0);
		assertEquals(ActivityPreferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void importsEachTypeAfterConfirmationAndReportsBadFile() throws Exception {
		makeFiles();
		start();
		// The POI list is still empty, so the RUPI file is imported at once, with no confirmation.
		click(2, "Paris");
		assertTrue(WaitDialog.isWaiting());
		loaded(1, "1 Paris Lat 48.85000°, Lon 2.35000°\n");
		// No confirmation dialog; the latest dialog is the wait dialog's ProgressDialog.
		assertNull(dialog());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// Paris is now listed, so this import first asks; No leaves the list unchanged.
		click(3, "bern");
		AppDriver.idle();
		assertEquals("Confirm import", shadowOf(dialog()).getTitle());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertFalse(WaitDialog.isWaiting());
		assertEquals("1 Paris Lat 48.85000°, Lon 2.35000°\n", poiPage());

		// The screen turns while the confirmation is open: Yes on the new one imports the file.
		click(3, "bern");
		AppDriver.idle();
		rotate();
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Are you sure?"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded(1, "1 bern Lat 46.95000°, Lon 7.44000°\n");
		// A filter that shows none of the POIs: the confirmation is still asked.
		ActivityRupiManager.sharedRupi.poiList.search("none");
		ActivityRupiManager.sharedRupi.poiList.applySearch();
		confirm(4, "rome");
		loaded(1, "1 Rome Lat 41.89000°, Lon 12.49000°\n");
		confirm(5, "berlin");
		loaded(1, "1 Berlin Lat 52.52000°, Lon 13.40000°\n");
		confirm(6, "oslo");
		loaded(1, "1 Oslo Lat 59.91000°, Lon 10.75000°\n");
		// Group 0 is the navigator category: "Vienna!#$x" lists as "Vienna", and the Home row is
		// not imported while read-full is off.
		confirm(0, "Favorites");
		loaded(2, "1 Zurich Lat 47.37000°, Lon 8.54000°\n2 Vienna Lat 48.21000°, Lon 16.37000°\n");

		// A task that ends before its wait dialog is made removes the dialog all the same.
		WaitDialog.showWait(activity.getSupportFragmentManager());
		WaitDialog.dismissWait();
		AppDriver.idle();
		assertFalse(WaitDialog.isWaiting());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("DlgThreadWait"));

		// bad.kml is cut off mid-element: the toast reports 0 POI, the page is empty and a failure
		// dialog names the file.
		confirm(4, "bad");
		loaded(0, "");
		assertEquals("Import failed", shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("bad.kml"));
	}

	@Test
	public void fileChooserBrowsesFoldersAndImportsPickedFile() throws Exception {
		// The chooser is browsed from external storage; notes.bin is 20 zero bytes, so no
		// navigator database.
		File sub = new File(Environment.getExternalStorageDirectory(), "poi/sub");
		sub.mkdirs();
		Files.write(new File(sub.getParentFile(), "notes.bin").toPath(), new byte[20]);
		Files.write(new File(sub, "cafes.txt").toPath(), "14.42|50.08|Cafe One\n".getBytes());
		// favs.dat is a real navigator database, so its row carries the category name under the
		// file name.
		navigatorDb(new File(sub, "favs.dat"), new Object[][] { { "Zurich", 854000, 4737000, 1035 },
				{ "Vienna", 1637000, 4821000, 779 }, { "Bern", 744000, 4695000, 1035 } });
		start();
		click(1, 0);
		AppDriver.idle();
		pick("poi");
		assertEquals(".. Up one level|sub|notes.bin", chooserRows());
		pick("sub");
		// Only navigator databases are opened and can be picked; other files show plain.
		assertEquals(".. Up one level|favs.dat\n(Favorites)|cafes.txt", chooserRows());
		assertTrue(shadowOf(dialog()).getTitle().toString().endsWith("/poi/sub"));
		// A plain text file is shown but picking it does nothing: the chooser stays open and no
		// import starts.
		pick("cafes.txt");
		assertTrue(dialog().isShowing());
		assertFalse(WaitDialog.isWaiting());
		pick("..");
		assertEquals(".. Up one level|sub|notes.bin", chooserRows());
		pick("sub");
		pick("favs.dat");
		// Picking a database closes the chooser and imports all three of its rows.
		assertTrue(WaitDialog.isWaiting());
		loaded(3, "1 Zurich Lat 47.37000°, Lon 8.54000°\n2 Vienna Lat 48.21000°, Lon 16.37000°\n"
				+ "3 Bern Lat 46.95000°, Lon 7.44000°\n");
		// The picked file now appears in the Import Files group.
		assertTrue(headers().contains("Import Files (1)"));
	}

	/** One file of each type the import directory and the navigator directory hold. */
	private void makeFiles() throws Exception {
		// Coordinates are stored in hundred-thousandths of a degree: 235000, 4885000 list as Lon
		// 2.35, Lat 48.85.
		write(new File(importDir, "paris.rupi"), rupi("Paris", "Paris", 235000, 4885000));
		File eur = new File(navDir, "Maps/rupi/EUR");
		eur.mkdirs();
		// Put under the navigator folder Maps/rupi/EUR; the page lists it as "Fuel (EUR)".
		write(new File(eur, "fuel.rupi"), rupi("Fuel", "Shell", 0, 0));
		// Comma, semicolon and pipe separators, each line longitude first: "7.44,46.95" lists as
		// Lat 46.95, Lon 7.44.
		save("bern.csv", "7.44,46.95,bern");
		save("lima.txt", "-77.04;-12.05;Lima");
		save("cairo.asc", "31.23|30.04|Cairo");
		// Same content as bern.csv, but the .doc file is not counted in any group.
		save("notes.doc", "7.44,46.95,x");
		save("rome.kml", "<kml><Placemark><name>Rome</name><Point><coordinates>12.49,41.89</coordinates>"
				+ "</Point></Placemark></kml>");
		save("bad.kml", "<kml><Placemark><name>Bad");
		save("berlin.gpx", "<gpx><wpt lat=\"52.52\" lon=\"13.40\"><name>Berlin</name></wpt></gpx>");
		// One record: type byte 2, record size 18 (1 + 4 + 4 + 4 + 4 name bytes + 1 NUL), lon
		// 1075000, lat 5991000; the buffer is exactly 18 bytes.
		write(new File(importDir, "oslo.ov2"), le(18).put((byte) 2).putInt(18).putInt(1075000).putInt(5991000)
				.put("Oslo".getBytes()).put((byte) 0));
		navigatorDb(new File(navDir, "Res/db/items.dat"), new Object[][] { { "Zurich", 854000, 4737000, 1035 },
				{ "Vienna!#$x", 1637000, 4821000, 779 }, { "Home", 0, 0, 1 } });
	}

	/** A navigator database: an items table with one row (description, lon, lat, type) per POI. */
	private static void navigatorDb(File db, Object[][] rows) {
		db.getParentFile().mkdirs();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		// id and priority are never filled; only data, lon, lat and type are set per row.
		sql.execSQL("create table items (id integer, data text, lon integer, lat integer, type integer, priority integer)");
		for (Object[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("data", (String) r[0]);
			// Casts assume each row is {String, Integer, Integer, Integer} in the order
			// description, lon, lat, type.
			v.put("lon", (Integer) r[1]);
			v.put("lat", (Integer) r[2]);
			v.put("type", (Integer) r[3]);
			sql.insert("items", null, v);
		}
		sql.close();
	}

	/** A RUPI file as RupiFileIo reads it: header, one index block, one POI record (little-endian). */
	private static ByteBuffer rupi(String category, String name, int lon, int lat) {
		// Header: the IPUR magic, an int 0, the "2000" bytes, an int 2, then the category length
		// and its chars, two bytes each in little-endian order.
		ByteBuffer b = le(200).put("IPUR".getBytes()).putInt(0).put("2000".getBytes()).putInt(2)
				.putShort((short) category.length());
		for (char c : category.toCharArray()) {
			b.putChar(c);
		}
		// Absolute offset where the index block starts; the offsets written next are counted from
		// the start of the file.
		int index = b.position();
		// The flagged int points at index+24, the int 1 right after it; the next int points at
		// index+32, where the POI record begins, after which come 19 zero bytes, name length, a
		// zero short, name bytes, lon and lat.
		b.put((byte) 1).put(new byte[19]).putInt(0x80000000 | (index + 24)).putInt(1).putInt(index + 32)
				.put(new byte[19]).putShort((short) name.length()).putShort((short) 0).put(name.getBytes())
				.putInt(lon).putInt(lat);
		return b;
	}

	private static ByteBuffer le(int size) {
		// Every put must fit in size, or the buffer throws BufferOverflowException.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void write(File file, ByteBuffer data) throws Exception {
		// Writes only up to the buffer's position, dropping the unused zero tail of the
		// allocation.
		Files.write(file.toPath(), Arrays.copyOf(data.array(), data.position()));
	}

	private void save(String name, String content) throws Exception {
		Files.write(new File(importDir, name).toPath(), content.getBytes("UTF-8"));
	}

	private void start() {
		controller = AppDriver.startMain();
		activity = controller.get();
	}

	/** Turns the screen: the activity is made anew with its dialogs, as Android does. */
	private void rotate() {
		// The old activity is destroyed; later helpers must use the one read here.
		controller.recreate();
		activity = controller.get();
		AppDriver.idle();
	}

	private ImportFragment fragment() {
		return activity.getImportFragment();
	}

	private ExpandableListView list() {
		return (ExpandableListView) fragment().getView().findViewById(android.R.id.list);
	}

	private String headers() {
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Each group object prints as its header text, e.g. "Import KML (2)", joined with "|".
			s.append(g == 0 ? "" : "|").append(adapter.getGroup(g));
		}
		return s.toString();
	}

	/** The row the list shows for a child. */
	private View row(int group, int child) {
		// Null convertView builds a fresh row from the adapter, whether the group is expanded or
		// not.
		return list().getExpandableListAdapter().getChildView(group, child, false, null, list());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a child row of the import list, as a user does on the expanded group. */
	private void click(int group, int child) {
		ExpandableListView list = list();
		// A child has a flat list position only while its group is expanded.
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	private void click(int group, String category) {
		int child = 0;
		// Stops at the first child with that category name; the name must be present in the group.
		while (!((RupiObject) list().getExpandableListAdapter().getChild(group, child)).getCategoryName()
				.equals(category)) {
			child++;
		}
		click(group, child);
	}

	/** Taps a file, then Yes on the confirmation the non-empty POI list asks for. */
	private void confirm(int group, String category) {
		click(group, category);
		AppDriver.idle();
		// Holds only for a non-empty POI list; an empty one imports at once, as the Paris step
		// shows.
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("This will replace the POI list. Are you sure?"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the background import, then checks the toast, the POI page and its rows. */
	private void loaded(int count, String rows) {
		// Fails if the wait dialog never goes away; the second idle() lets the toast and page
		// switch that follow the import run.
		assertTrue(AppDriver.idleUntil(() -> !WaitDialog.isWaiting()));
		AppDriver.idle();
		assertEquals("POI Manager : Imported " + count + " POI", ShadowToast.getTextOfLatestToast());
		// Page 1 of the pager is the POI list, where a finished import switches to.
		assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(rows, poiPage());
	}

	private String poiPage() {
		ListView list = (ListView) activity.getPoiFragment().getView().findViewById(android.R.id.list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			s.append(text(row, R.id.poiNumber)).append(' ').append(text(row, R.id.lineDescription)).append(' ')
					.append(text(row, R.id.lineCoordinates)).append('\n');
		}
		return s.toString();
	}

	private AlertDialog dialog() {
		DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("ActivityRupiManagerDialog");
		// Null when no dialog with this tag is shown, which lets tests assert that no confirmation
		// was asked.
		return shown == null ? null : (AlertDialog) shown.getDialog();
	}

	private ListView chooser() {
		return dialog().getListView();
	}

	private String chooserRows() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < chooser().getAdapter().getCount(); i++) {
			// Each chooser row is a single TextView; a database row holds the file name and its
			// category on two lines.
			s.append(i == 0 ? "" : "|").append(((TextView) chooser().getAdapter().getView(i, null, chooser())).getText());
		}
		return s.toString();
	}

	/** Taps the chooser row whose name starts with the label. */
	private void pick(String label) {
		ListView list = chooser();
		int i = 0;
		// Prefix match, so "favs.dat" finds the two-line database row and ".." finds the
		// up-one-level row; the label must exist.
		while (!((TextView) list.getAdapter().getView(i, null, list)).getText().toString().startsWith(label)) {
			i++;
		}
		list.performItemClick(null, i, 0);
	}
}
