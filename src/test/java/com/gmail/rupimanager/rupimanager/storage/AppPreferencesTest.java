/*
 * Checks how AppPreferences, built over the application's preferences file, fills in and saves
 * defaults, finds and prepares a navigator folder in external storage, copies some settings into
 * RupiObject statics, and drops stored values of the wrong type. The "stored" field reads the same
 * file directly, so a test can seed values before AppPreferences is constructed and see afterwards
 * what it wrote back.
 */
package com.gmail.rupimanager.rupimanager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.gmail.rupimanager.rupimanager.poi.RupiObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file named after the package is the one these assertions expect
	 * AppPreferences to read and write.
	 */
	private final SharedPreferences stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	private final File external = Environment.getExternalStorageDirectory();

	private String path(String child) {
		return new File(external, child).getAbsolutePath();
	}

	@Test
	public void defaultsAreStoredAndResetKeepsTheDisclaimer() {
		// a navigator folder, one with "Maps", in the external storage is found and prepared
		new File(external, "nav/Navi/Maps").mkdirs();
		// The folder is made before construction because the test expects the constructor to find
		// the navigator folder.
		AppPreferences prefs = new AppPreferences(app);
		assertEquals(path("nav/Navi"), prefs.getNavigatorDirectory());
		assertTrue(new File(external, "nav/Navi/Maps/rupi").isDirectory());
		assertTrue(prefs.isNavigatorPathUsable());
		assertEquals(path("RupiManager/Import"), prefs.getImportDirectory());
		// Reading the raw store shows that the default was saved, not only returned by the getter.
		assertEquals(path("RupiManager/Import"), stored.getString("import_directory", null));
		assertEquals(path("RupiManager/Export"), prefs.getExportDirectory());
		// the icons folder gets the .nomedia marker and the icons of the assets when first set
		assertEquals(path("RupiManager/Icons"), prefs.getIconsDirectory());
		assertTrue(new File(external, "RupiManager/Icons/.nomedia").isFile());
		assertTrue(new File(external, "RupiManager/Icons/Parking.bmp").isFile());
		assertEquals(0, prefs.getSeparator());
		assertTrue(prefs.isSplashScreenEnabled());
		assertFalse(prefs.isDisclaimerAccepted() || prefs.isHelpMode() || prefs.isDbOverwrite() || prefs.isDbReadFull());
		assertEquals("", prefs.getLocale() + prefs.getExtSdcardUri());
		// the separator index picks the delimiter of the text export
		prefs.setSeparator(2);
		// Index 2 maps to ";" here; the default index 0 maps to "|", as the check after the reset
		// shows.
		assertEquals(";", RupiObject.exportSeparator);
		prefs.setImportDirectory("/x");
		prefs.setDbOverwrite(true);
		prefs.setDisclaimerAccepted(true);
		prefs.setSplashScreen(false);
		// After the reset, defaults and the RupiObject statics are expected back, while the
		// accepted disclaimer and the disabled splash screen stay as set.
		prefs.resetPreferences();
		assertEquals("|", RupiObject.exportSeparator);
		assertFalse(RupiObject.dbOverwrite);
		assertEquals(path("RupiManager/Import"), prefs.getImportDirectory());
		assertTrue(prefs.isDisclaimerAccepted());
		assertFalse(prefs.isSplashScreenEnabled());
	}

	@Test
	public void valueOfWrongTypeIsDroppedForTheDefault() {
		// Each key holds a type the getter does not expect, for example the separator as the
		// string "2" rather than an int; commit() writes synchronously, so the values are in place
		// before construction.
		stored.edit().putString("separator", "2").putInt("splash_screen", 0).putInt("import_directory", 5)
				.putBoolean("locale", true).putString("current_version", "7").putString("help_mode", "yes").commit();
		AppPreferences prefs = new AppPreferences(app);
		assertEquals(0, prefs.getSeparator());
		// The wrong-typed entry is removed, not just ignored; for import_directory the default
		// path is written back as a string.
		assertFalse(stored.contains("separator"));
		assertTrue(prefs.isSplashScreenEnabled());
		assertFalse(stored.contains("splash_screen"));
		assertEquals(path("RupiManager/Import"), prefs.getImportDirectory());
		assertEquals(path("RupiManager/Import"), stored.getString("import_directory", null));
		assertEquals("", prefs.getLocale());
		assertEquals(0, prefs.getCurrentVersion());
		assertFalse(prefs.isHelpMode());
		assertFalse(stored.contains("locale") || stored.contains("current_version") || stored.contains("help_mode"));
	}
}
