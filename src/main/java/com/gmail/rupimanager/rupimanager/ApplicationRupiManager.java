/*
 * Application subclass holding process-wide statics: the instance itself, the app label, an
 * emulator flag and the prebuilt ad request. onCreate applies the saved locale, detects an
 * emulator from the build product name, turns logging off and builds the AdRequest that
 * ActivityRupiManager loads. Its static helpers show toasts and open store pages, and they rely on
 * instance having been set in onCreate.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.gmail.rupimanager.rupimanager.storage.AppPreferences;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.google.android.gms.ads.AdRequest;

import java.util.Locale;

/**
 * Application class, serves as a shared memory store for inter-Activity data
 */
public class ApplicationRupiManager extends Application {
	/**
	 * Set in onCreate; showToast and showToastResource use it as their context.
	 */
	public static ApplicationRupiManager instance = null;
	public static String appName = "void";
	public static boolean isEmulator = false; 
	private static Toast currentToast = null;

	/**
	 * Package-visible so ActivityRupiManager can load it into its AdView; stays null if building
	 * failed.
	 */
	AdRequest adRequest = null;

	// o----------------------------------------------------------------
	// | Interactions
	// o----------------------------------------------------------------
	public static void showToastResource(int resourceId) {
		// Reads the string through the application context, so the text follows the locale set by
		// applyLocale.
		showToast(instance.getString(resourceId));
	}
	
	public static void openDemoStorePage(Activity owner) {
		try {
			// The market: scheme opens the store app; ActivityNotFoundException means no app
			// handles it, so the same page is opened as a web URL.
			try {
		        owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gmail.rupimanager.gpa.demo")));
			}
		    catch (ActivityNotFoundException anfe) {
		        // If the web fallback also fails, the outer catch logs it and shows a toast.
		        owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gmail.rupimanager.gpa.demo")));
		    }
		}
		catch (Exception e) {
			Logger.error(e);
			showToast("Unable to open link to com.gmail.rupimanager.gpa.demo");
		}
	}
	
	/**
	 * Same two-step fallback as openDemoStorePage, but a final failure is only logged, with no
	 * toast.
	 */
	public static void openStorePage(Context owner) {
		try {
			try {
				owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gmail.rupimanager.rupimanager")));
			}
		    catch (ActivityNotFoundException anfe) {
		    	owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gmail.rupimanager.rupimanager")));
		    }
		}
		catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Cancels the previous toast first, so rapid calls replace the message instead of queuing
	 * toasts.
	 */
	public static void showToast(String message) {
		cancelToast();
		currentToast = Toast.makeText(instance, message, Toast.LENGTH_SHORT);
		currentToast.show();
	}

	private static void cancelToast() {
		if (currentToast != null) {
			currentToast.cancel();
			currentToast = null;
		}
	}
	
	// o----------------------------------------------------------------
	// | Application L10N
	// o----------------------------------------------------------------
	public void applyLocale() {
		// An empty or missing saved locale keeps the system locale; any error is logged and leaves
		// the configuration unchanged.
		try {
			AppPreferences settingsHelper = new AppPreferences(this);
			String lang = settingsHelper.getLocale();
	
			// Set locale match application preferred locale
			if (!TextUtils.isEmpty(lang)) {
				Configuration config = new Configuration(this.getResources().getConfiguration());
				config.locale = new Locale(lang);
				this.getResources().updateConfiguration(config, null);
			}
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A system configuration change resets the locale, so the saved preference is applied
		// again.
		super.onConfigurationChanged(newConfig);
		
		applyLocale();
	}
	
	// o----------------------------------------------------------------
	// | Application  
	// o----------------------------------------------------------------
	@Override
	public void onCreate() {
		// Runs before super.onCreate so resources already use the saved language when the app
		// starts.
		applyLocale();
		
		super.onCreate();

		instance = this;
		try {
			appName = getString(this.getApplicationInfo().labelRes);
			Logger.logMethodEntry();
			
			String buildDetails = Build.PRODUCT;
	        if (buildDetails != null) {
	        	// PRODUCT values such as "sdk" or names containing "_sdk" or "sdk_" mark an
	        	// emulator; the flag drives the version subtitle suffix and the emulator test
	        	// device below.
	        	isEmulator = buildDetails.equals("sdk") || buildDetails.contains("_sdk") || buildDetails.contains("sdk_");
	        	Logger.info("IsEmulator="+isEmulator);
	        }
			
			
        	// Logging is switched off here, after the emulator check; the ad builder below and
        	// ActivityRupiManager's subtitle both read this flag.
        	Logger.enabled = false;
		}
		catch (Exception ex) {
			Logger.error(ex);
		}
		
		try {
			AdRequest.Builder builder = new AdRequest.Builder();		
			if (Logger.enabled) {
				builder.addTestDevice("7F169229439FC9DC6BE06AEBECDE7C52");
			}
			if (isEmulator) {
				builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			}
			
	        // Built once per process and reused by every ActivityRupiManager instance.
	        adRequest = builder.build();
		}
		catch (Exception ex) {
			Logger.error(ex);
		}
	}
}
