package com.gmail.rupimanager.rupimanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.Logger;

/**
 * Shown at start until the disclaimer is accepted. Accepting is stored and opens the main screen;
 * declining ends the app without storing anything.
 */
public class ActivityDisclaimer extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);

		Button acceptButton = findViewById(R.id.buttonAccept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is stored before the main screen starts, so a later start goes straight
				// past this screen.
				settings.setDisclaimerAccepted(true);
				Intent intent = new Intent(ActivityDisclaimer.this,
						ActivityRupiManager.class);
				startActivity(intent);
				// Finished so that Back from the main screen does not return here.
				finish();
			}
		});

		Button declineButton = findViewById(R.id.buttonDecline);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The splash screen is already finished, so this ends the app.
				finish();
			}
		});
	}
}
