package com.gmail.rupimanager.rupimanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, from the launcher activity (or with ACTION_VIEW and a file
 * when -Dopen=PATH is given), and prints the screen it reaches. Run it with
 * {@code mvn -q test -Dtest=StartApp [-Daccept=true] [-Dopen=PATH] [-Dscreen=PATH]}.
 * It does the host's part only: answers the storage permission request as a user tapping
 * Allow, starts every activity the app asks for, runs the main looper past the splash delay
 * and, with -Daccept=true, taps the disclaimer's accept button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent;
		String open = System.getProperty("open");
		if (open != null && !open.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open)));
		} else {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// Every start goes through the permission activity first, whichever intent is used.
		Activity activity = Robolectric.buildActivity(ActivityRequestPermissions.class, intent).setup().get();
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			// The user taps Allow on the permission dialog that the request started.
			shadowOf(activity).getNextStartedActivity();
			String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
			shadowOf(activity.getApplication()).grantPermissions(permissions);
			// Robolectric shows no dialog, so the grant is applied and the result delivered by
			// hand.
			activity.onRequestPermissionsResult(14, permissions, new int[] {
					PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		}
		boolean accept = Boolean.getBoolean("accept");
		// At most 20 hops, so screens that keep starting each other cannot loop forever.
		for (int step = 0; step < 20; step++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				// Nothing started yet: the splash screen may be waiting on a delayed message, so
				// the looper is run 2 seconds ahead.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				next = shadowOf(activity).getNextStartedActivity();
			}
			// The disclaimer is only tapped with -Daccept=true. Otherwise the run stops on it.
			if (next == null && accept && activity instanceof ActivityDisclaimer) {
				View button = activity.findViewById(com.gmail.rupimanager.rupimanager.demo.R.id.buttonAccept);
				System.out.println("Tapping " + ((TextView) button).getText());
				button.performClick();
				next = shadowOf(activity).getNextStartedActivity();
			}
			// Stops on an implicit intent as well, such as a link for an outside app, since there
			// is no class to build.
			if (next == null || next.getComponent() == null) {
				break;
			}
			// Only activity classes of this app can be loaded here.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("Screen: " + activity.getClass().getName());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// createBitmap rejects a zero width or height, which an unmeasured decor view can have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File screen = new File(System.getProperty("screen", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(screen)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + screen.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Hidden and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A text view prints its text, and any other leaf prints its class name. A group with
		// children prints nothing itself, only its children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0) {
			System.out.println("  " + view.getClass().getSimpleName());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
