/*
 * Base activity that sets up shared state and window chrome for the app's screens. onCreate loads
 * the preferences into a static field, requests the overlay action bar if asked, sets the window
 * background, forces the overflow menu and styles the action bar with an Up arrow.
 * onOptionsItemSelected maps Up to Back and the settings item to ActivityPreferences. Subclasses
 * that want the overlay must set actionBarOverlay before calling super.onCreate, because the
 * feature is requested there.
 */
package com.gmail.rupimanager.rupimanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.gmail.rupimanager.rupimanager.storage.NavigatorDirs;

import java.io.File;
import java.lang.reflect.Field;

@SuppressLint("Registered")
public class BaseActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Replaced by a new instance on every onCreate, so it always belongs to the most recently
	 * created activity; other classes read it statically.
	 */
	public static AppPreferences settings;

	android.support.v7.app.ActionBar actionBar;

	boolean actionBarOverlay = false;

	// forces the overflow menu even on devices with a hardware menu key
	private void disablePermanentMenuKey() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				ViewConfiguration configuration = ViewConfiguration
						.get(BaseActivity.this);
				// Reflection on the framework's private flag; if the field can't be found or set,
				// the exception is only logged and the menu key behaviour is left as it was.
				Field f = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (f != null) {
					f.setAccessible(true);
					f.setBoolean(configuration, false);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
	}

	/**
	 * Returns true unless the device runs KitKat or later and the navigator directory from
	 * settings is not writable. In that case it shows the storage help dialog and returns false,
	 * so callers should skip the file work.
	 */
	boolean checkFileAccess() {
		boolean ok = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& !NavigatorDirs.isWritableDir(new File(settings
						.getNavigatorDirectory()))) {
			ok = false;
			HtmlDialog dialog = new HtmlDialog();
			// The content is set through a static call before show, so it has to come first.
			HtmlDialog.setContent(getString(R.string.lbl_warning),
					getString(R.string.filename_saf_help));

			dialog.show(getSupportFragmentManager(), "ActivityRupiManagerDialog");
		}
		return ok;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();

		super.onCreate(savedInstanceState);
		// Window features have to be requested before any content is added, which is why this
		// comes straight after super.onCreate and before the action bar is used.
		if (actionBarOverlay) {
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}

		settings = new AppPreferences(this);

		getWindow().setBackgroundDrawableResource(R.drawable.window_background);

		disablePermanentMenuKey();

		actionBar = getSupportActionBar();

		Drawable d = ContextCompat.getDrawable(BaseActivity.this, R.drawable.bkg_lite);
		actionBar.setBackgroundDrawable(d);

		actionBar.setIcon(R.drawable.ic_launcher);

		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onDestroy() {
		Logger.logMethodEntry();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMethodEntry();
		switch (item.getItemId()) {
		// The Up arrow enabled in onCreate arrives as this id and behaves like the Back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_settings:
			Intent intent = new Intent(BaseActivity.this,
					ActivityPreferences.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
