package com.gmail.rupimanager.rupimanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.gmail.rupimanager.rupimanager.storage.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helper: starts the main screen past the permission and the disclaimer, runs the loopers. */
final class AppDriver {
	private AppDriver() {
	}

	/**
	 * Robolectric keeps the app's static fields from test to test: puts back the ones that the
	 * pages share (POI list, pending import, wait state, picked icon, rescans).
	 */
	static void resetStatics() throws Exception {
		// A fresh object, so no POIs or category from an earlier test remain.
		ActivityRupiManager.sharedRupi = new com.gmail.rupimanager.rupimanager.poi.RupiObject();
		ActivityRupiManager.pendingImportPath = null;
		ExportFragment.pendingCategory = null;
		ImportFragment.markForReload();
		ActivityIcons.requestReload();
		// Reset so that waits on WaitDialog.isWaiting begin from the not-waiting state.
		setStatic(WaitDialog.class, "waiting", false);
	}

	/** Sets a private static field, e.g. a page's remembered filter. */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// The field is private; static, so the target object is null.
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Grants the storage permission and accepts the disclaimer, as a user did at an earlier start. */
	static AppPreferences prepare() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		prefs.setDisclaimerAccepted(true);
		return prefs;
	}

	/** Starts ActivityRupiManager (created, started, resumed, visible) and runs its pending work. */
	static ActivityController<ActivityRupiManager> startMain() {
		// Permission and the accepted disclaimer are in place before the activity is created.
		prepare();
		ActivityController<ActivityRupiManager> controller = Robolectric.buildActivity(ActivityRupiManager.class)
				.setup();
		idle();
		return controller;
	}

	/** Runs what the main looper has queued now. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post back to it); false on time-out. */
	static boolean idleUntil(BooleanSupplier condition) {
		// The limit is wall-clock time, since the awaited work runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// A short sleep lets background threads progress between looper runs; at most
				// about 500 rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}
}
