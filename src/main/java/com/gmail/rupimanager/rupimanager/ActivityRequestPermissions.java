/*
 * Entry activity that makes sure storage permission is held and then hands over to
 * ActivitySplashScreen. From Android M on it checks WRITE_EXTERNAL_STORAGE and, if that is
 * missing, requests read and write together, resuming in onRequestPermissionsResult. Older
 * releases forward straight away. When opened with a VIEW intent, the file path is left in
 * ActivityRupiManager.pendingImportPath, and content URIs are first copied to a temporary file.
 */
package com.gmail.rupimanager.rupimanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.gmail.rupimanager.rupimanager.storage.FileCopier;
import com.gmail.rupimanager.rupimanager.storage.FileUtil;
import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityRequestPermissions extends Activity {

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void requestStoragePermission() {
		Logger.logMethodEntry();
		String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// Only the write permission is checked; when it is held, no request is made and the flow
		// goes on.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			startSplashFromIntent();
		else
			ActivityCompat.requestPermissions(ActivityRequestPermissions.this, permissions, 14);
	}

	private void startSplashFromIntent() {
		Logger.logMethodEntry();
		Intent intent = getIntent();
		Logger.debug("intent = " + intent);
		Logger.debug("intent action = " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_VIEW)) {
			// Remember the file the application was opened with
			String path = intent.getData().getPath();
			// A content address names no file: its data is copied to a cache file of the same name.
			if (ContentResolver.SCHEME_CONTENT.equals(intent.getData().getScheme())) {
				File copy = FileUtil.createTempFile(new File(path).getName());
				try (InputStream is = getContentResolver().openInputStream(intent.getData());
						OutputStream os = new FileOutputStream(copy)) {
					FileCopier.copyStream(is, os);
					// path is replaced only after the copy succeeds; on failure the URI's own path
					// is kept.
					path = copy.getPath();
				}
				catch (Exception e) {
					Logger.error(e);
				}
			}
			Logger.debug("intent path = " + path);
			ActivityRupiManager.pendingImportPath = path;
		}
		Intent intentForward = new Intent(this, ActivitySplashScreen.class);
		startActivity(intentForward);
		// finish removes this activity, so Back from the splash screen does not return here.
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();
		try {
			super.onCreate(savedInstanceState);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestStoragePermission();
			}
			else
				startSplashFromIntent();
		}
		catch (Exception e) {
			// Any failure during startup is logged and the activity closes.
			Logger.error(e);
			finish();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Logger.logMethodEntry();
		switch (requestCode) {
		// 14 is the request code passed by requestStoragePermission. Only the first result, for
		// READ_EXTERNAL_STORAGE, is inspected; calling requestStoragePermission again rechecks the
		// write permission before forwarding.
		case 14:
			// If request is cancelled, the result arrays are empty.
			try {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestStoragePermission();
				}
				else {
					ApplicationRupiManager.showToast("CANNOT START APPLICATION. PLEASE RETRY AND GRANT ALL REQUESTED PERMISSION !");
					finish();
				}
			}
			catch (Exception e) {
				Logger.error(e);
			}
			break;
		}
	}
}
