/*
 * Exercises the export page of the main screen end to end. Each test fills the shared POI list,
 * points the export, navigator, import and icons directories at fresh temporary folders, starts
 * the main screen on its third page and taps its buttons. Confirmations are answered on the latest
 * alert dialog, and finished waits for the export thread to end the wait state before checking the
 * wait dialog's target and the result toast. Written files are read back with the app's own
 * loaders, so most exports are checked by a round trip; the navigator database is checked by
 * querying its rows.
 */
package com.gmail.rupimanager.rupimanager;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.Poi;
import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;
import com.gmail.rupimanager.rupimanager.storage.FileUtilTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportPageTest {
	/**
	 * A fresh folder per test, deleted by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ApplicationRupiManager app = (ApplicationRupiManager) RuntimeEnvironment.getApplication();
	private AppPreferences prefs;
	private File exportDir;
	private File nav;
	private File items;
	private ActivityRupiManager main;

	@Before
	public void setUp() throws Exception {
		AppDriver.resetStatics();
		prefs = AppDriver.prepare();
		exportDir = tmp.newFolder("export");
		nav = tmp.newFolder("nav");
		// The navigator folder holds Maps, whose import folder receives the navigator exports, and
		// Res/db for the items database that the DB tests create.
		new File(nav, "Maps").mkdir();
		items = new File(nav, "Res/db/items.dat");
		items.getParentFile().mkdirs();
		// Every directory the pages use points into the temporary folder, so each test's files
		// stay there.
		prefs.setExportDirectory(exportDir.getPath());
		prefs.setNavigatorDirectory(nav.getPath());
		prefs.setImportDirectory(tmp.newFolder("import").getPath());
		prefs.setIconsDirectory(tmp.newFolder("icons").getPath());
	}

	/** Puts n POIs (P0, P1, ...) into the list the pages share, under the given category. */
	private static void pois(String category, int n) throws Exception {
		ActivityRupiManager.sharedRupi.setCategoryName(category);
		for (int i = 0; i < n; i++) {
			// Lon grows and lat shrinks with i, e.g. P2 sits at lon 200002, lat 4799998, so
			// assertPois checks both order and values after a round trip.
			Poi poi = new Poi();
			poi.lon = 200000 + i;
			poi.lat = 4800000 - i;
			poi.description = "P" + i;
			ActivityRupiManager.sharedRupi.poiList.add(poi);
		}
	}

	/** Starts the main screen and shows the export page. */
	private void start() {
		main = AppDriver.startMain().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		AppDriver.idle();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		AppDriver.idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void press(int which) {
		dialog().getButton(which).performClick();
		AppDriver.idle();
	}

	private String str(int id) {
		return app.getString(id);
	}

	/** Waits for the export thread; the wait dialog goes and the toast tells the outcome. */
	private void finished(File target, int result) {
		assertTrue(AppDriver.idleUntil(() -> !WaitDialog.isWaiting()));
		// The last ProgressDialog shown is the export's wait dialog; its message names the target
		// path.
		ProgressDialog wait = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			wait = d instanceof ProgressDialog ? (ProgressDialog) d : wait;
		}
		assertEquals(str(R.string.lbl_exporting_to_file) + " :\n" + target.getPath(), shadowOf(wait).getMessage());
		assertFalse(wait.isShowing());
		// The toast is the app name, a colon and the result text.
		assertEquals(ApplicationRupiManager.appName + " : " + str(result), ShadowToast.getTextOfLatestToast());
	}

	/** Taps an export button, confirms the shown target and waits for the export. */
	private File export(int button, String name) {
		File file = new File(exportDir, name);
		// The first dialog confirms the target, made of the export directory and the file name;
		// positive starts the export.
		click(button);
		assertEquals(str(R.string.lbl_export_to_file) + " " + file.getAbsolutePath(), message());
		press(BUTTON_POSITIVE);
		finished(file, R.string.msg_export_finished_succesfully);
		return file;
	}

	/** Reads a written file back with the app's own reader of that type. */
	private static RupiObject read(File file, int type) {
		RupiObject rupi = new RupiObject();
		rupi.file = file;
		rupi.sourceType = type;
		// loadByType picks the reader by sourceType; on a failed read its errorMessage becomes the
		// assertion text.
		rupi = RupiObject.loadByType(rupi);
		assertTrue(rupi.errorMessage, rupi.valid);
		return rupi;
	}

	private static void assertPois(RupiObject rupi, int n) {
		assertEquals(n, rupi.poiList.size());
		for (int i = 0; i < n; i++) {
			Poi poi = rupi.poiList.get(i);
			assertEquals("P" + i, poi.description);
			assertEquals(200000 + i, poi.lon);
			assertEquals(4800000 - i, poi.lat);
		}
	}

	@Test
	public void categoryNameAndExportToEachFileTypeWithOverwriteConfirmation() throws Exception {
		pois("NEW", 3);
		// Separator setting 2 gives the ';' delimiter seen in the text export below.
		prefs.setSeparator(2);
		start();
		TextView name = main.findViewById(R.id.editTextCategoryName);
		assertEquals("NEW", name.getText().toString());
		assertEquals("3 " + str(R.string.lbl_unfiltered), ((TextView) main.findViewById(R.id.textViewNumberOfPois)).getText().toString());
		// A blank name is tried first, then one padded with spaces and holding an emoji; the name
		// ends up trimmed, with the emoji turned into '-'.
		for (String typed : new String[] { "   ", "  Tapas \uD83D\uDE00 " }) {
			click(R.id.layoutCategoryName);
			((EditText) dialog().findViewById(R.id.editText1)).setText(typed);
			press(BUTTON_POSITIVE);
		}
		assertEquals("Tapas -", name.getText().toString());
		assertEquals("Tapas -", ActivityRupiManager.sharedRupi.getCategoryName());

		// Each file is named after the category, plus .exp and the type's extension.
		RupiObject rupi = read(export(R.id.buttonExportRupi, "Tapas -.exp.rupi"), RupiObject.RUPI);
		assertEquals("Tapas -", rupi.getCategoryName());
		assertPois(rupi, 3);
		File txt = export(R.id.buttonExportTxt, "Tapas -.exp.txt");
		List<String> lines = Files.readAllLines(txt.toPath());
		assertEquals("Delimiter=;", lines.get(0));
		// The text export writes lon;lat;description with five decimals: P0's 200000 becomes
		// 2.00000 and 4800000 becomes 48.00000.
		assertEquals("2.00000;48.00000;P0", lines.get(1));
		assertPois(read(txt, RupiObject.TEXT), 3);
		assertPois(read(export(R.id.buttonExportGpx, "Tapas -.exp.gpx"), RupiObject.GPX), 3);
		assertPois(read(export(R.id.buttonExportKml, "Tapas -.exp.kml"), RupiObject.KML), 3);
		assertPois(read(export(R.id.buttonExportOv2, "Tapas -.exp.ov2"), RupiObject.OV2), 3);

		// The target exists now: a second confirmation; cancelling it keeps the old file.
		pois("Tapas -", 4);
		// pois appends four more to the three listed, so an overwritten file holds 7 POIs and a
		// kept one still 3.
		for (int button : new int[] { BUTTON_NEGATIVE, BUTTON_POSITIVE }) {
			click(R.id.buttonExportRupi);
			press(BUTTON_POSITIVE);
			File file = new File(exportDir, "Tapas -.exp.rupi");
			assertEquals(str(R.string.lbl_overwrite_file) + " " + file.getAbsolutePath(), message());
			press(button);
			if (button == BUTTON_POSITIVE) {
				finished(file, R.string.msg_export_finished_succesfully);
			}
			assertEquals(button == BUTTON_POSITIVE ? 7 : 3, read(file, RupiObject.RUPI).poiList.size());
		}
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/** Makes the navigator's items DB with one favourite, Home, and returns its bytes. */
	private byte[] itemsDb() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(items, null);
		db.execSQL("create table items (id integer primary key, data text, lon integer, lat integer, type integer, priority integer)");
		// One row, with the same type value as the rows the export is expected to add below.
		db.execSQL("insert into items values (?, ?, ?, ?, ?, ?)", new Object[] { 1, "Home", 100, 200, 1035, 1 });
		db.close();
		return bytes(items);
	}

	private String rows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(items.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select id, data, lon, lat, type, priority from items order by id", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < 6; i++) {
				// Six comma-separated columns per row and a space between rows, e.g.
				// "1,Home,100,200,1035,1".
				rows.append(c.getString(i)).append(i < 5 ? "," : " ");
			}
		}
		c.close();
		db.close();
		return rows.toString().trim();
	}

	@Test
	public void navigatorExportWritesMapsImportWithCategoryIcon() throws Exception {
		RupiObject existing = new RupiObject();
		existing.setCategoryName("Tapas");
		// A category named Tapas already exists in the navigator: its rupi file under Maps/rupi
		// and its bitmap under Res/icons/rupi.
		existing.file = new File(nav, "Maps/rupi/Tapas.rupi");
		existing.file.getParentFile().mkdirs();
		existing.sourceType = RupiObject.RUPI;
		assertTrue(RupiObject.exportRupi(existing));
		File icon = new File(nav, "Res/icons/rupi/Tapas.bmp");
		icon.getParentFile().mkdirs();
		// A few bytes starting with BM are enough, as the export copies the icon byte for byte.
		Files.write(icon.toPath(), new byte[] { 'B', 'M', 1, 2 });
		pois("Tapas", 2);
		start();
		// A name without an icon, then the first name again: its icon comes back.
		TextView name = (TextView) main.findViewById(R.id.editTextCategoryName);
		name.setText("Other");
		name.setText("Tapas");
		// In both runs the file lands at the same target; only the category written into it and
		// the icon's name change.
		File target = new File(nav, "Maps/import/Tapas.exp.rupi");
		// A navigator category of that name exists: the export is renamed unless the settings allow overwriting it.
		for (String category : new String[] { "Tapas-exp", "Tapas" }) {
			prefs.setExportOverwriteCategory(category.equals("Tapas"));
			click(R.id.buttonExportToSygic);
			assertEquals(str(R.string.lbl_export_to_file) + " " + target.getAbsolutePath(), message());
			press(BUTTON_POSITIVE);
			if (category.equals("Tapas")) {
				// Allowing the overwrite brings a second question before the export starts.
				press(BUTTON_POSITIVE);
			}
			finished(target, R.string.msg_export_finished_succesfully);
			RupiObject rupi = read(target, RupiObject.RUPI);
			assertEquals(category, rupi.getCategoryName());
			assertPois(rupi, 2);
			// The icon is copied next to the export and named after the category written into it.
			assertArrayEquals(bytes(icon), bytes(new File(nav, "Maps/import/" + category + ".bmp")));
		}
	}

	@Test
	public void navigatorDbExportBacksUpFirstAndRestores() throws Exception {
		byte[] original = itemsDb();
		// The backup lies next to items.dat in Res/db.
		File backup = new File(nav, "Res/db/items.rmbck.db");
		pois("Tapas", 3);
		start();
		// Each exported POI becomes a row with the same type, its priority one above the last: 2,
		// 3 and 4 after Home's 1.
		String added = "2,P0,200000,4800000,1035,2 3,P1,200001,4799999,1035,3 4,P2,200002,4799998,1035,4";
		// With DB overwrite the old favourites go first; ids restart, priorities go on.
		String replaced = "1,P0,200000,4800000,1035,5 2,P1,200001,4799999,1035,6 3,P2,200002,4799998,1035,7";
		// The overwrite run comes second, so its priorities 5 to 7 go on from the 4 the first run
		// left.
		for (boolean overwrite : new boolean[] { false, true }) {
			prefs.setDbOverwrite(overwrite);
			click(R.id.buttonExportNavigatorDB);
			assertEquals(str(R.string.msg_export_to_db_warn), message());
			// Restore is offered once a backup exists.
			assertEquals(overwrite, dialog().getButton(BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
			press(BUTTON_POSITIVE);
			finished(items, R.string.msg_export_finished_succesfully);
			// The backup is made once, before the first export, and kept.
			assertArrayEquals(original, bytes(backup));
			// Without overwrite Home stays and the three POIs follow it.
			assertEquals(overwrite ? replaced : "1,Home,100,200,1035,1 " + added, rows());
		}
		click(R.id.buttonExportNavigatorDB);
		// Restore copies the backup back over items.dat and removes the backup.
		press(BUTTON_NEUTRAL);
		assertEquals(ApplicationRupiManager.appName + " : " + str(R.string.msg_db_restore) + " " + str(R.string.ok), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(original, bytes(items));
		assertFalse(backup.exists());
	}

	@Test
	public void freeVersionExportsTenPoisAndDbExportRefusesAboveFiveThousand() throws Exception {
		byte[] original = itemsDb();
		// 5001 is one above the database limit of 5000 named in the error below; the count shows
		// with a grouping comma.
		pois("Big", 5001);
		start();
		assertEquals("5,001 " + str(R.string.lbl_unfiltered), ((TextView) main.findViewById(R.id.textViewNumberOfPois)).getText().toString());
		// The free version writes only the first ten POIs, then explains this in a dialog whose
		// neutral button opens the app's store page.
		assertPois(read(export(R.id.buttonExportRupi, "Big.exp.rupi"), RupiObject.RUPI), 10);
		assertEquals(str(R.string.lbl_FREE_this_free_version_exports_the_first_10_poi_listed_in_poi_edit_panel), message());
		press(BUTTON_NEUTRAL);
		assertEquals("market://details?id=com.gmail.rupimanager.rupimanager", shadowOf(main).getNextStartedActivity().getDataString());

		click(R.id.buttonExportNavigatorDB);
		// The DB export stops before it starts: an error dialog comes instead of the wait dialog,
		// no backup is made and the database stays as it was.
		press(BUTTON_POSITIVE);
		assertEquals(str(R.string.lbl_error) + " : " + str(R.string.lbl_export_failed) + ":" + str(R.string.msg_too_much_pois) + " 5000\n\n"
				+ str(R.string.lbl_exporting_file) + " : " + items.getAbsolutePath(), message());
		assertFalse(WaitDialog.isWaiting());
		assertFalse(new File(nav, "Res/db/items.rmbck.db").exists());
		assertArrayEquals(original, bytes(items));
	}

	@Test
	public void launchNavigatorOrToastWhenMissing() {
		start();
		click(R.id.buttonLaunchSygic);
		// No activity of the navigator package is installed, so a toast reports it.
		assertEquals("Can't find navigator program !", ShadowToast.getTextOfLatestToast());
		ComponentName navigator = new ComponentName("com.sygic.aura", "com.sygic.aura.Main");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(navigator);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// With its main activity registered under a MAIN/LAUNCHER filter, the button's start
		// resolves to the navigator.
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(navigator, filter);
		click(R.id.buttonLaunchSygic);
		assertEquals(navigator, shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void exportToNonWritableTargetWritesTempFileThenCopiesThroughGrantedTree() throws Exception {
		// A card: a storage root (the app's files folder is on it), named like its volume.
		File card = tmp.newFolder("CARD-1");
		// The app's external files folder is put under the card, so getStoragePaths cuts it at
		// /Android/data and yields the card folder, whose name equals the tree's volume id.
		ShadowEnvironment.setExternalStoragePublicDirectory(new File(card, "Android/data/app/files").toPath());
		File dir = new File(card, "Export");
		dir.mkdir();
		prefs.setExportDirectory(dir.getPath());
		// The app cannot open the target: it is a link into a folder that is not there.
		File target = new File(dir, "Tapas.exp.gpx");
		Files.createSymbolicLink(target.toPath(), new File(card, "gone/Tapas.gpx").toPath());
		pois("Tapas", 2);
		start();
		click(R.id.buttonExportGpx);
		press(BUTTON_POSITIVE);
		// The export is written to a cache file first; the copy to the target fails, so the result
		// is "finished with errors" and an error dialog names both paths.
		finished(target, R.string.msg_export_finished_with_errors);
		File temp = new File(app.getCacheDir(), "rmtmp");
		assertEquals(str(R.string.lbl_error) + " : Error using Lollipop SAF or KitKat hack writing into external SdCard - from "
				+ temp.getAbsolutePath() + " to " + target.getAbsolutePath() + "\n\n" + str(R.string.lbl_exporting_file) + " : "
				+ target.getAbsolutePath(), message());
		// The temporary file rmtmp still holds the whole GPX export.
		assertPois(read(temp, RupiObject.GPX), 2);

		// The card's document tree granted in the settings: the copy back goes through it.
		String tree = "content://com.android.externalstorage.documents/tree/CARD-1%3A";
		AppDriver.setStatic(FileUtilTest.Tree.class, "root", card);
		// FileUtilTest.Tree serves the document tree from the card folder and is registered under
		// the authority that the tree URI names.
		Robolectric.setupContentProvider(FileUtilTest.Tree.class, "com.android.externalstorage.documents");
		// Robolectric cannot hand out a provider's file descriptor: the target document's stream is a buffer.
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(
				DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), "CARD-1:Export/Tapas.exp.gpx"), written);
		// Only now does copyWithFallback find a granted tree; before, the empty setting made
		// getDocumentFile return null.
		prefs.setExtSdcardUri(tree);
		click(R.id.buttonExportGpx);
		press(BUTTON_POSITIVE);
		finished(target, R.string.msg_export_finished_succesfully);
		assertPois(read(temp, RupiObject.GPX), 2);
		// The bytes streamed through the tree are exactly those of the temporary file.
		assertArrayEquals(bytes(temp), written.toByteArray());
	}
}
