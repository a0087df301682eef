/*
 * Decides the first real screen: the main activity if the disclaimer was accepted, else the
 * disclaimer activity. With the splash turned off in preferences it applies preferences
 * synchronously and moves on at once. Otherwise it shows the app name and version, applies
 * preferences 500 ms later on a Handler, and opens the next screen after 1500 ms with a fade.
 */
package com.gmail.rupimanager.rupimanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;
import com.gmail.rupimanager.rupimanager.storage.Logger;

public class ActivitySplashScreen extends Activity {
	/**
	 * Finishes the splash so Back from the next screen does not return to it.
	 */
	private void openNextScreen(boolean disclaimerAccepted) {
		// Open next screen
		Intent next = new Intent(this, disclaimerAccepted ? ActivityRupiManager.class : ActivityDisclaimer.class);
		startActivity(next);
		finish();
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();
		
		try {
			super.onCreate(savedInstanceState);
			final AppPreferences prefs = new AppPreferences(this);
			
			// With no splash, preferences are applied before the next screen opens; an error there
			// is logged and the next screen still opens.
			if (prefs.isSplashScreenEnabled() == false) {
				try {
					prefs.applyPreferences();
				}
				catch (Exception ex) {
					Logger.error(ex);
				}
				openNextScreen(prefs.isDisclaimerAccepted());
				return;
			}
			
			// Use splashscreen layout
			super.setContentView(R.layout.activity_splashscreen);
			
			TextView lineVersion = findViewById(R.id.lineVersion);
			TextView lineEmail = findViewById(R.id.lineEmail);
			lineVersion.setText(ApplicationRupiManager.appName);
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			
			lineEmail.setText("V "+pInfo.versionName);
		 
			// Both Handlers post to the main thread, so preferences (500 ms) are normally applied
			// before the next screen opens (1500 ms).
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.info("Splash fadeout");
					// Left with Back before the delay ended: no next screen.
					if (isFinishing()) {
						return;
					}
					openNextScreen(prefs.isDisclaimerAccepted());
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}, 1500);
			
			// This task has no isFinishing check, so preferences are applied even if the user
			// already left the splash.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.info("Scan import dir");

					try {
						prefs.applyPreferences();
					}
					catch (Exception ex1) {
						Logger.error(ex1);
					}
				}
			}, 500);
		}
		catch (Exception ex) {
			Logger.error(ex);
		}
	}

}
