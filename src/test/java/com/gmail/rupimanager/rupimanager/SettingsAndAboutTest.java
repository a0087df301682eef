/*
 * Drives the settings screen and the about page of the main activity under Robolectric the way a
 * user would: open them from the menu or the pager, tap views, confirm dialogs, then check the
 * preferences object, the static fields of RupiObject and the text on screen. The preferences come
 * from AppDriver.prepare(), and the before and after hooks reset static fields that would
 * otherwise carry over between tests. Helpers call AppDriver.idle() after actions whose results
 * the next assertion reads.
 */
package com.gmail.rupimanager.rupimanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {
	private final AppPreferences prefs = AppDriver.prepare();

	@Before
	public void reset() {
		// A static field keeps its value across tests in the same JVM, so it is cleared before
		// each one.
		ActivityRupiManager.pendingImportPath = null;
	}

	@After
	public void restore() {
		// Both tests below change these static export settings; "|" is also the value the reset
		// test expects as the default separator.
		RupiObject.dbOverwrite = false;
		RupiObject.exportSeparator = "|";
	}

	/**
	 * Fails with a ClassCastException if the view with this id is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String message() {
		// The dialog may be shown by work still queued on the main looper, so that work runs
		// before the latest dialog is read.
		AppDriver.idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The fragment's dialog must already be showing, or getDialog() is null; callers therefore
	 * idle before they look up the fragment.
	 */
	private static void yes(DialogFragment dialog) {
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/** Opens the settings from the main screen's menu, as a user does. */
	private static ActivityPreferences openSettings() {
		ActivityRupiManager main = AppDriver.startMain().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Robolectric records the settings intent instead of starting it, so the test takes that
		// intent and builds the settings activity from it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityPreferences settings = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
		AppDriver.idle();
		return settings;
	}

	@Test
	public void settingsStoreWhatIsChosen() {
		ActivityPreferences screen = openSettings();
		assertEquals(prefs.getImportDirectory(), text(screen, R.id.editTextImportDir));
		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(2);
		// The spinner's selection callback is not delivered synchronously, so the looper runs
		// before the separator is checked; position 2 must map to ";".
		AppDriver.idle();
		assertEquals(";", RupiObject.exportSeparator);
		screen.findViewById(R.id.editTextSplashScreen).performClick();
		// One click must leave the splash screen disabled and the field showing the disabled
		// label.
		assertFalse(prefs.isSplashScreenEnabled());
		assertEquals(screen.getString(R.string.lbl_disabled), text(screen, R.id.editTextSplashScreen));
		screen.findViewById(R.id.layoutHelpMode).performClick();
		assertTrue(prefs.isHelpMode());
		screen.findViewById(R.id.editDbOverwrite).performClick();
		assertTrue(RupiObject.dbOverwrite);
		screen.findViewById(R.id.layoutExportOverwrite).performClick();
		assertTrue(prefs.isExportOverwriteCategory());
		((Spinner) screen.findViewById(R.id.spinnerLocale)).setSelection(1);
		// Choosing position 1 of the locale spinner must store "de" and show the restart message;
		// message() idles first, so the dialog exists by then.
		assertEquals(screen.getString(
				R.string.msg_rupimanager_will_close_itself_and_eventually_will_try_to_restart_automatically_if_it_can_t_restart_automatically_please_reopen_rupimanager_manually),
				message());
		assertEquals("de", prefs.getLocale());
	}

	@Test
	public void resetRestoresTheDefaultsAndDeepScanSearchesAgain() {
		// Every setting gets a non-default value, so each assertion after the reset proves that
		// the reset changed it.
		prefs.setImportDirectory("/nowhere");
		prefs.setNavigatorDirectory("/nowhere");
		prefs.setSeparator(3);
		prefs.setHelpMode(true);
		prefs.setLocale("fr");
		prefs.setDbOverwrite(true);
		ActivityPreferences screen = openSettings();
		shadowOf(screen).clickMenuItem(R.id.action_revert);
		// Fragment transactions commit asynchronously, so findFragmentByTag("dialog") only finds
		// the confirmation after idling.
		AppDriver.idle();
		yes((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(0, prefs.getSeparator());
		assertTrue(prefs.getImportDirectory().endsWith("/RupiManager/Import"));
		assertEquals("|", RupiObject.exportSeparator);
		assertFalse(prefs.isHelpMode() || RupiObject.dbOverwrite);
		assertEquals("", prefs.getLocale());
		// The reset leaves the disclaimer accepted.
		assertTrue(prefs.isDisclaimerAccepted());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxHelpMode)).isChecked());
		assertEquals(0, ((Spinner) screen.findViewById(R.id.spinner1)).getSelectedItemPosition());
		// The navigator directory is set to "/nowhere" again, so the assertions below prove that
		// the deep scan replaced it and that the field shows the new value.
		prefs.setNavigatorDirectory("/nowhere");
		shadowOf(screen).clickMenuItem(R.id.action_deepscan);
		AppDriver.idle();
		yes((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertNotEquals("/nowhere", prefs.getNavigatorDirectory());
		assertEquals(prefs.getNavigatorDirectory(), text(screen, R.id.editTextNavigatorDir));
	}

	@Test
	public void directoryChooserAndEditableNavigatorFieldSetDirectories() {
		File mine = new File(prefs.getImportDirectory(), "Mine");
		// The subfolder has to exist before the chooser opens, so that it appears in the chooser's
		// list.
		mine.mkdirs();
		ActivityPreferences screen = openSettings();
		screen.findViewById(R.id.layoutImportDirectory).performClick();
		AppDriver.idle();
		DirChooserDialog chooser = (DirChooserDialog) screen.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = ((AlertDialog) chooser.getDialog()).getListView();
		// The assertions below hold only if list position 1 is the "Mine" folder.
		list.performItemClick(null, 1, 1);
		yes(chooser);
		assertEquals(mine.getAbsolutePath(), prefs.getImportDirectory());
		assertEquals(mine.getAbsolutePath(), text(screen, R.id.editTextImportDir));
		TextView field = (TextView) screen.findViewById(R.id.editTextNavigatorDir);
		// The navigator field starts disabled; the edit button has to enable it before it can be
		// typed into.
		assertFalse(field.isEnabled());
		screen.findViewById(R.id.btnNavigatorDirectoryEditable).performClick();
		assertTrue(field.isEnabled());
		field.setText("/nowhere");
		// Setting the text alone stores the directory, with no confirm step, and the warning icon
		// is shown for this path.
		assertEquals("/nowhere", prefs.getNavigatorDirectory());
		assertTrue(screen.findViewById(R.id.imageNavigatorDirWarning).isShown());
	}

	@Test
	public void sdCardAccessStoresTheGrantedTree() {
		ActivityPreferences screen = openSettings();
		shadowOf(screen).clickMenuItem(R.id.action_lollipopSD);
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
		// Feeds back an OK result carrying the tree Uri, which is then stored as the SD card Uri
		// and reported in a toast ending in "result=Ok".
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), prefs.getExtSdcardUri());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("result=Ok"));
	}

	private static ActivityRupiManager openAbout() {
		ActivityRupiManager main = AppDriver.startMain().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
		AppDriver.idle();
		return main;
	}

	@Test
	public void aboutPageShowsVersionHelpLegalNoticesAndStorePages() {
		ActivityRupiManager main = openAbout();
		assertEquals(ApplicationRupiManager.appName + " V 1.0", text(main, R.id.lineVersion));
		main.findViewById(R.id.buttonHelp1).performClick();
		assertTrue(message().startsWith("Quick help"));
		main.findViewById(R.id.buttonMapsLegal).performClick();
		assertEquals(main.getString(R.string.msg_warning_googleplayservicesutil), message());
		// The buttons and pages are paired by index; each getNextStartedActivity() call consumes
		// one recorded intent, so every pass of the loop sees the intent started by its own click.
		int[] buttons = { R.id.buttonRupiManagerHelp, R.id.buttonGetFullVersion, R.id.buttonGPA };
		String[] pages = { "https://helpsite.example/site/help/", "market://details?id=com.gmail.rupimanager.rupimanager",
				"market://details?id=com.gmail.rupimanager.gpa.demo" };
		for (int i = 0; i < 3; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(pages[i], view.getDataString());
		}
	}

	@Test
	public void storePageFallsBackToTheWebPageWithoutAStoreApp() {
		ActivityRupiManager main = openAbout();
		// With checking on, Robolectric throws ActivityNotFoundException for an intent that no
		// activity resolves, so the link to that package fails and a toast is shown.
		shadowOf(main.getApplication()).checkActivities(true);
		main.findViewById(R.id.buttonGPA).performClick();
		assertEquals("Unable to open link to com.gmail.rupimanager.gpa.demo", ShadowToast.getTextOfLatestToast());
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gmail.rupimanager.rupimanager"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser only for the web page of the full version, so that link's fallback
		// resolves and gets started.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
		main.findViewById(R.id.buttonGetFullVersion).performClick();
		assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
	}
}
