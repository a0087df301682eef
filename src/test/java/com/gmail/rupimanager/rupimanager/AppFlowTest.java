/*
 * Drives whole app starts under Robolectric. Each test launches the permission activity with an
 * intent, then follows the activities it starts one by one through next, and checks screens,
 * dialogs, toasts and stored settings. Before each test the shared statics are put back and the
 * quick-help flag is set again, because Robolectric keeps static fields from test to test.
 * AppPreferences writes to the same stored settings that the activities read, so a setting written
 * here before a launch shapes the start that follows.
 */
package com.gmail.rupimanager.rupimanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
	private final ApplicationRupiManager app = (ApplicationRupiManager) RuntimeEnvironment.getApplication();
	private final AppPreferences prefs = new AppPreferences(app);

	@Before
	public void reset() throws Exception {
		AppDriver.resetStatics();
		// quickHelpPending is a private static that an earlier test may have cleared; true makes
		// each test start as a fresh process would, with the quick help still due.
		AppDriver.setStatic(ActivityRupiManager.class, "quickHelpPending", true);
	}

	/**
	 * ActivityRequestPermissions is the entry point for every start here; setup takes it through
	 * create, start, resume and visible.
	 */
	private static Activity launch(Intent intent) {
		return Robolectric.buildActivity(ActivityRequestPermissions.class, intent).setup().get();
	}

	/** Builds the activity that the given one started, as Android would; waits out the splash delay if needed. */
	private static Activity next(Activity from) throws Exception {
		// getNextStartedActivity consumes the recorded intent, so each call of next moves exactly
		// one step along the chain.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			// The splash screen starts its follower only after a posted delay; idling two seconds
			// of virtual time lets that start run, after which the intent is there.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			intent = shadowOf(from).getNextStartedActivity();
		}
		// The class comes from the intent's component, so the test follows whichever activity the
		// app chose, and the intent itself is passed on so its data reaches the new activity.
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
	}

	@Test
	public void startAsksPermissionShowsSplashAndDisclaimerThenMainScreen() throws Exception {
		Activity first = launch(new Intent(Intent.ACTION_MAIN));
		// The first start asks for the permissions before anything else.
		assertNotNull(shadowOf(first).getLastRequestedPermission());
		shadowOf(first).getNextStartedActivity(); // the permission dialog
		AppDriver.prepare();
		// prepare also accepts the disclaimer, so the acceptance is taken back here to make the
		// disclaimer screen show.
		prefs.setDisclaimerAccepted(false);
		// A result of 0 is PERMISSION_GRANTED, which lets the start go on to the splash screen.
		first.onRequestPermissionsResult(14, new String[1], new int[] { 0 });
		Activity splash = next(first);
		assertEquals(app.getString(R.string.app_name), ((TextView) splash.findViewById(R.id.lineVersion)).getText());
		// The splash screen shows the app name and the version text on its two lines.
		assertEquals("V 1.0", ((TextView) splash.findViewById(R.id.lineEmail)).getText().toString());
		Activity disclaimer = next(splash);
		// The splash finishes once it has started the disclaimer, so nothing of the app is left
		// behind the disclaimer.
		assertTrue(splash.isFinishing());
		disclaimer.findViewById(R.id.buttonAccept).performClick();
		assertTrue(prefs.isDisclaimerAccepted());
		ActivityRupiManager main = (ActivityRupiManager) next(disclaimer);
		AppDriver.idle();
		// The main screen shows the version as subtitle, has four pages and shows the ad banner;
		// on the first page refresh is offered and sort is not.
		assertEquals("V 1.0", main.getSupportActionBar().getSubtitle());
		assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		Menu menu = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		assertTrue(menu.findItem(R.id.action_refresh).isVisible());
		assertFalse(menu.findItem(R.id.action_sort).isVisible());
	}

	@Test
	public void refusedPermissionEndsAndDeclinedDisclaimerStoresNothing() {
		Activity first = launch(new Intent(Intent.ACTION_MAIN));
		// -1 is PERMISSION_DENIED: a toast asks to retry and the activity finishes.
		first.onRequestPermissionsResult(14, new String[1], new int[] { -1 });
		assertEquals("CANNOT START APPLICATION. PLEASE RETRY AND GRANT ALL REQUESTED PERMISSION !",
				ShadowToast.getTextOfLatestToast());
		assertTrue(first.isFinishing());
		// Built directly, since a refused start never reaches the disclaimer.
		Activity disclaimer = Robolectric.buildActivity(ActivityDisclaimer.class).setup().get();
		disclaimer.findViewById(R.id.buttonDecline).performClick();
		assertTrue(disclaimer.isFinishing());
		assertFalse(prefs.isDisclaimerAccepted());
	}

	@Test
	public void laterStartSkipsPermissionDisclaimerAndSwitchedOffSplash() throws Exception {
		AppDriver.prepare();
		prefs.setSplashScreen(false);
		// The separator is spoiled beforehand, so the check below can tell that the start applied
		// the stored settings.
		RupiObject.exportSeparator = "?";
		Activity splash = next(launch(new Intent(Intent.ACTION_MAIN)));
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityRupiManager.class.getName(), main.getComponent().getClassName());
		// With the splash switched off no layout is set, so its version line is absent.
		assertNull(splash.findViewById(R.id.lineVersion));
		assertEquals("|", RupiObject.exportSeparator); // the settings were applied
	}

	@Test
	public void fileOpenedWithTheAppIsImportedAndListed() throws Exception {
		AppDriver.prepare();
		File file = new File(Environment.getExternalStorageDirectory(), "Download/Cafes.txt");
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			// Two pipe-separated lines, each ending in the description, give two POIs.
			out.write("14.42|50.08|Cafe One\n16.37|48.20|Cafe Two\n");
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		// The app claims the file addresses that its start reads as paths, and no content addresses.
		assertEquals(1, app.getPackageManager().queryIntentActivities(view, 0).size());
		assertEquals(0, app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/Cafes.txt")), 0).size());
		// The view intent passes through the permission activity and the splash to the main
		// screen; idleUntil keeps running the looper until the import has filled the shared list.
		Activity splash = next(launch(view));
		ActivityRupiManager main = (ActivityRupiManager) next(splash);
		assertTrue(AppDriver.idleUntil(() -> ActivityRupiManager.sharedRupi.poiList.size() == 2));
		AppDriver.idle();
		// After the import the pager shows the second page, the POI list.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		ListView list = main.getPoiFragment().getView().findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Cafe Two", ((TextView) row.findViewById(R.id.lineDescription)).getText().toString());
		assertNull(ActivityRupiManager.pendingImportPath);

		// A file given by a content address is read through the content resolver.
		Uri content = Uri.parse("content://downloads/Oslo.txt");
		shadowOf(app.getContentResolver()).registerInputStream(content,
				new ByteArrayInputStream("10.75|59.91|Oslo\n".getBytes()));
		// The statics are reset so the second import starts from an empty list; a count of 1 then
		// means only the Oslo line was read.
		AppDriver.resetStatics();
		next(next(launch(new Intent(Intent.ACTION_VIEW, content))));
		assertTrue(AppDriver.idleUntil(() -> ActivityRupiManager.sharedRupi.poiList.size() == 1));
		assertEquals("Oslo", ActivityRupiManager.sharedRupi.poiList.get(0).description);
	}

	@Test
	public void quickHelpWithHelpModeAndUpgradeWarningForOldVersionCodes() {
		AppDriver.prepare();
		// Help mode brings the quick help, and a stored version code older than the app's brings
		// the upgrade warning.
		prefs.setHelpMode(true);
		prefs.setCurrentVersion(720);
		ActivityRupiManager main = AppDriver.startMain().get();
		List<String> titles = new ArrayList<>();
		// Titles are gathered in showing order, the warning before the quick help.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
		}
		assertEquals(Arrays.asList("Warning", app.getString(R.string.lbl_rupimanager_quick_help)), titles);
		// In help mode the ad banner is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		// The start stores the app's current version code, so the next start sees no upgrade.
		assertEquals(800, prefs.getCurrentVersion());
		// ShadowDialog.reset clears the list of shown dialogs, so an empty list after the second
		// start proves neither dialog came again.
		ShadowDialog.reset();
		AppDriver.startMain(); // quick help once per process, the warning once per upgrade
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void backAsksAndYesEndsTheApp() {
		ActivityRupiManager main = AppDriver.startMain().get();
		main.onBackPressed();
		AppDriver.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.lbl_exit_rupimanager), shadowOf(ask).getMessage().toString());
		// The negative button closes the question and leaves the activity running.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertFalse(ask.isShowing() || main.isFinishing());
		main.onBackPressed();
		AppDriver.idle();
		SecurityManager before = System.getSecurityManager();
		// Blocking exit turns System.exit into a SecurityException that carries the status, so the
		// exit code can be checked without ending the test JVM; checkPermission is left empty so
		// that putting the old manager back is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppDriver.idle();
			// Reached only when no exit was attempted.
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Put back in finally so later tests run under the normal security manager.
			System.setSecurityManager(before);
		}
	}

	@Test
	public void chosenLanguageIsAppliedAtStartAndOnConfigurationChange() {
		prefs.setLocale("de");
		// The language is stored first; calling onCreate again reads it as a process start would.
		app.onCreate(); // a process start with the stored language
		assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
		ActivityRupiManager main = AppDriver.startMain().get();
		// The fourth page title comes from the German resources.
		assertEquals("Über", ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(3));
		Configuration system = new Configuration(app.getResources().getConfiguration());
		system.locale = Locale.ENGLISH;
		app.getResources().updateConfiguration(system, null);
		// The system switches to English, yet the app sets its chosen language back on the
		// configuration.
		app.onConfigurationChanged(system);
		assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
		prefs.setLocale(""); // none chosen: the system's stays
		app.getResources().updateConfiguration(system, null);
		app.onConfigurationChanged(system);
		assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
	}
}
