/*
 * Shows and edits the application's preferences: locale, the import, export, navigator and icons
 * directories, CSV delimiter, and four on/off options, each read from and written straight to the
 * inherited settings object. onCreate binds every view and listener first and only then calls
 * refreshAllViews, because the update methods read those view fields. Each control writes its
 * change to settings and then redraws itself from settings, so what is drawn comes from the stored
 * values. Menu actions open confirmation dialogs that call back into deepScan or resetPreferences.
 * A Lollipop-only action asks the user to pick a storage tree, whose URI is kept in settings.
 */
package com.gmail.rupimanager.rupimanager;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.gmail.rupimanager.rupimanager.storage.NavigatorDirs;

import java.io.File;

/**
 * This activity shows the Preferences screen.
 */
public class ActivityPreferences extends BaseActivity {

	/**
	 * Chooses among LOCALE_NAMES; the selected position is used as an index into LOCALE_CODES.
	 */
	private Spinner localeSpinner;
	private TextView importDirView;
	private TextView exportDirView;
	/**
	 * Editable navigator path, locked until navigatorEditableToggle is checked; every edit is
	 * written to settings.
	 */
	private EditText navigatorDirField;
	private ToggleButton navigatorEditableToggle;
	private TextView iconsDirView;
	/**
	 * Warning icons beside each directory, made visible when that directory's check fails and gone
	 * when it passes.
	 */
	private ImageView importDirWarning;
	private ImageView exportDirWarning;
	private ImageView navigatorDirWarning;
	private ImageView iconsDirWarning;
	/**
	 * Its position is the separator index stored in settings and indexes RupiObject.separators.
	 */
	private Spinner csvDelimiterSpinner;
	private CheckBox splashScreenBox;
	private CheckBox overwriteCategoryBox;
	private CheckBox dbOverwriteBox;
	private CheckBox helpModeBox;

	/**
	 * Redraws every control from settings, after onCreate has bound the views and after deepScan
	 * or resetPreferences change stored values. Each update method only reads settings and writes
	 * views, so their order does not matter, but all view fields must already be assigned.
	 */
	private void refreshAllViews() {
		updateImportDirectory();
		updateExportDirectory();
		updateNavigatorDirectory();
		updateIconsDirectory();
		updateCsvDelimiter();
		updateSplashScreenCheckBox();
		updateOverwriteCategoryCheckBox();
		updateDbOverwriteCheckBox();
		updateHelpModeCheckBox();
		updateLocaleSpinner();
	}

	private void updateCsvDelimiter() {
		// Relies on the stored separator being a valid position in RupiObject.separators, the
		// spinner's item list.
		csvDelimiterSpinner.setSelection(settings.getSeparator());
	}

	private void updateLocaleSpinner() {
		// Linear search of LOCALE_CODES for the stored code. Example: stored "fr" stops at index 4
		// and selects "Français". An unknown code such as "pt" runs the loop to index 7, equal to
		// the array length, so position 0, "Standard", is selected.
		try {
			String currentLocale = settings.getLocale();
			int index = 0;
			for (String locale: LOCALE_CODES) {
				if (locale.compareTo(currentLocale) == 0)
					break;
				++index;
			}
			if (index < LOCALE_CODES.length)
				localeSpinner.setSelection(index);
			else
				localeSpinner.setSelection(0);
		}
		catch (Exception e) {
			// Keep silent. We're updating GUI and an exception would
			// prevent other UI elements to be rendered properly
		}
	}

	/**
	 * Checked state and label follow settings. The text colour is copied from importDirView in
	 * both branches so the label looks like ordinary text.
	 */
	private void updateHelpModeCheckBox() {
		if (settings.isHelpMode()) {
			helpModeBox.setText(R.string.lbl_enabled);
			helpModeBox.setChecked(true);
			helpModeBox.setTextColor(importDirView.getTextColors());
		}
		else {
			helpModeBox.setText(R.string.lbl_disabled);
			helpModeBox.setChecked(false);
			helpModeBox.setTextColor(importDirView.getTextColors());
		}
	}

	private void updateSplashScreenCheckBox() {
		if (settings.isSplashScreenEnabled()) {
			splashScreenBox.setText(R.string.lbl_enabled);
			splashScreenBox.setChecked(true);
			splashScreenBox.setTextColor(importDirView.getTextColors());
		}
		else {
			splashScreenBox.setText(R.string.lbl_disabled);
			splashScreenBox.setChecked(false);
			splashScreenBox.setTextColor(importDirView.getTextColors());
		}
	}

	/**
	 * An enabled overwrite option is drawn red and bold to stand out. The disabled state restores
	 * the normal colour from importDirView and normal weight, keeping splashScreenBox's typeface
	 * family.
	 */
	private void updateOverwriteCategoryCheckBox() {
		if (settings.isExportOverwriteCategory()) {
			overwriteCategoryBox.setText(R.string.lbl_enabled);
			overwriteCategoryBox.setTextColor(Color.RED);
			overwriteCategoryBox.setChecked(true);
			overwriteCategoryBox.setTypeface(splashScreenBox.getTypeface(), Typeface.BOLD);
		}
		else {
			overwriteCategoryBox.setText(R.string.lbl_disabled);
			overwriteCategoryBox.setTextColor(importDirView.getTextColors());
			overwriteCategoryBox.setChecked(false);
			overwriteCategoryBox.setTypeface(splashScreenBox.getTypeface(), Typeface.NORMAL);
		}
	}

	/**
	 * Same red, bold highlighting as the category overwrite box, applied to the database overwrite
	 * option.
	 */
	private void updateDbOverwriteCheckBox() {
		if (settings.isDbOverwrite()) {
			dbOverwriteBox.setText(R.string.lbl_enabled);
			dbOverwriteBox.setTextColor(Color.RED);
			dbOverwriteBox.setChecked(true);
			dbOverwriteBox.setTypeface(splashScreenBox.getTypeface(), Typeface.BOLD);
		}
		else {
			dbOverwriteBox.setText(R.string.lbl_disabled);
			dbOverwriteBox.setTextColor(importDirView.getTextColors());
			dbOverwriteBox.setChecked(false);
			dbOverwriteBox.setTypeface(splashScreenBox.getTypeface(), Typeface.NORMAL);
		}
	}

	/**
	 * setText also fires the field's TextWatcher, which writes the same path back to settings and
	 * rechecks the warning before the explicit check here.
	 */
	private void updateNavigatorDirectory() {
		navigatorDirField.setText(settings.getNavigatorDirectory());
		updateNavigatorWarning();
	}

	/**
	 * The warning is hidden only when NavigatorDirs.prepareNavigatorDir returns true for the
	 * stored path.
	 */
	private void updateNavigatorWarning() {
		if (NavigatorDirs.prepareNavigatorDir(new File(settings.getNavigatorDirectory()))) {
			navigatorDirWarning.setVisibility(View.GONE);
		}
		else {
			navigatorDirWarning.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The import directory only needs to pass NavigatorDirs.isReadable, while export and icons use
	 * isWritableDir and isReadableDir.
	 */
	private void updateImportDirectory() {
		importDirView.setText(settings.getImportDirectory());
		if (NavigatorDirs.isReadable(new File(settings.getImportDirectory()))) {
			importDirWarning.setVisibility(View.GONE);
		}
		else {
			importDirWarning.setVisibility(View.VISIBLE);
		}
	}

	private void updateExportDirectory() {
		exportDirView.setText(settings.getExportDirectory());
		if (NavigatorDirs.isWritableDir(new File(settings.getExportDirectory()))) {
			exportDirWarning.setVisibility(View.GONE);
		}
		else {
			exportDirWarning.setVisibility(View.VISIBLE);
		}
	}

	private void updateIconsDirectory() {
		iconsDirView.setText(settings.getIconsDirectory());
		if (NavigatorDirs.isReadableDir(new File(settings.getIconsDirectory()))) {
			iconsDirWarning.setVisibility(View.GONE);
		}
		else {
			iconsDirWarning.setVisibility(View.VISIBLE);
		}
	}

	// Perform recursive scan of filesystem to find navigator directory
	private void deepScan() {
		// Clearing the stored navigator directory is the whole action; refreshAllViews then shows
		// whatever settings now returns for it.
		settings.clearNavigatorDirectory();
		refreshAllViews();
	}

	// reset all preferences to default values
	private void resetPreferences() {
		// Every control is redrawn afterwards because any stored value may have changed.
		settings.resetPreferences();
		refreshAllViews();
	}

	/**
	 * Parallel to LOCALE_NAMES: index i of the names is what the spinner shows and index i here is
	 * what gets stored, so both arrays must keep the same length and order.
	 */
	private static final String LOCALE_CODES[] = {
		"", // use default locale
		"de",
		"en",
		"es",
		"fr",
		"it",
		"sk",
	};

	private static final String LOCALE_NAMES[] = {
		"Standard",
		"Deutsch",
		"English",
		"Español",
		"Français",
		"Italiano",
		"Slovenský"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those calls find no views.
		setContentView(R.layout.activity_preferences);
		actionBar.setTitle(R.string.title_settings);
		localeSpinner = findViewById(R.id.spinnerLocale);
		ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.spinner_caption, LOCALE_NAMES);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.dir_chooser_single_line);
		localeSpinner.setAdapter(spinnerArrayAdapter);
		localeSpinner.setPadding(0, 0, 0, 0);
		// Stores the chosen code at once and asks for a restart only when it differs from the code
		// stored before. Selecting the already stored locale, as updateLocaleSpinner does, gives
		// equal codes and no dialog.
		localeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				String currentLocale = settings.getLocale();
				String newLocale = ActivityPreferences.LOCALE_CODES[position];
				settings.setLocale(newLocale);
				if (currentLocale.compareTo(ActivityPreferences.LOCALE_CODES[position]) != 0)
					(new ActivityPreferences.LocaleRestartDialog()).show(getSupportFragmentManager(), "dialog");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// We perform no action
			}
		});
		// Tapping anywhere on the locale row opens the spinner's list, as if the spinner itself
		// were tapped.
		LinearLayout layoutLocale = findViewById(R.id.layoutLocale);
		View.OnClickListener listenerLocale = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				localeSpinner.performClick();
			}
		};
		layoutLocale.setOnClickListener(listenerLocale);

		// Menu option: Import directory
		importDirView = findViewById(R.id.editTextImportDir);
		importDirWarning = findViewById(R.id.imageImportDirWarning);

		// Each directory row opens a DirChooserDialog starting at the currently stored path; the
		// chosen path is saved and only that row's text and warning are redrawn.
		LinearLayout layoutImportDirectory = findViewById(R.id.layoutImportDirectory);
		View.OnClickListener listenerImport = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DirChooserDialog.DirSelectListener directoryListener = new DirChooserDialog.DirSelectListener() {

					@Override
					public void onDirectoryChosen(String path) {
						settings.setImportDirectory(path);
						updateImportDirectory();
					}
				};
				DirChooserDialog dialog = new DirChooserDialog();
				// Only the import chooser passes true as the last configure argument; the other
				// three pass false.
				dialog.configure(directoryListener, settings.getImportDirectory(), getString(R.string.lbl_import_directory), true);
				dialog.show(getSupportFragmentManager(), "dialog");
			}
		};
		layoutImportDirectory.setOnClickListener(listenerImport);

		// Menu option: Export directory
		exportDirView = findViewById(R.id.editTextExportDir);
		exportDirWarning = findViewById(R.id.imageExportDirWarning);
		LinearLayout layoutExportDirectory = findViewById(R.id.layoutExportDirectory);
		View.OnClickListener listenerExport = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DirChooserDialog.DirSelectListener directoryListener = new DirChooserDialog.DirSelectListener() {

					@Override
					public void onDirectoryChosen(String path) {
						settings.setExportDirectory(path);
						updateExportDirectory();
					}
				};
				DirChooserDialog dialog = new DirChooserDialog();
				dialog.configure(directoryListener, settings.getExportDirectory(), getString(R.string.lbl_export_directory), false);
				dialog.show(getSupportFragmentManager(), "dialog");
			}
		};
		layoutExportDirectory.setOnClickListener(listenerExport);

		// Menu option: Navigator directory
		View.OnClickListener listenerNavigator = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DirChooserDialog.DirSelectListener directoryListener = new DirChooserDialog.DirSelectListener() {

					@Override
					public void onDirectoryChosen(String path) {
						settings.setNavigatorDirectory(path);
						updateNavigatorDirectory();
					}
				};
				DirChooserDialog dialog = new DirChooserDialog();
				dialog.configure(directoryListener, settings.getNavigatorDirectory(), getString(R.string.lbl_navigator_directory), false);
				dialog.show(getSupportFragmentManager(), "dialog");
			}
		};
		// The field starts read-only: disabled and unfocusable in both touch and key modes. The
		// toggle below unlocks all three together.
		navigatorDirField = findViewById(R.id.editTextNavigatorDir);
		navigatorDirField.setEnabled(false);
		navigatorDirField.setFocusable(false);
		navigatorDirField.setFocusableInTouchMode(false);
		navigatorDirField.addTextChangedListener(new TextWatcher() {
			
			// Ensure that any change in text is properly reflected to preferences.
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke stores the partial path and rechecks it, so the warning follows
				// the text as it is typed.
				settings.setNavigatorDirectory(s.toString());
				updateNavigatorWarning();
			}
		});
		navigatorEditableToggle = findViewById(R.id.btnNavigatorDirectoryEditable);
		// Starts locked on each creation, matching the field state set above.
		navigatorEditableToggle.setChecked(false);
		navigatorEditableToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				navigatorDirField.setEnabled(isChecked);
				navigatorDirField.setFocusable(isChecked);
				navigatorDirField.setFocusableInTouchMode(isChecked);
			}
		});
		navigatorDirWarning = findViewById(R.id.imageNavigatorDirWarning);
		
		LinearLayout layoutNavigatorDirectory = findViewById(R.id.layoutNavigatorDirectory);
		// The row opens the chooser even while the field is locked, so the path can be set without
		// typing.
		layoutNavigatorDirectory.setOnClickListener(listenerNavigator);

		// Menu option: Icons directory
		iconsDirView = findViewById(R.id.editTextIconsDir);
		iconsDirWarning = findViewById(R.id.imageIconsDirWarning);
		LinearLayout layoutIconsDirectory = findViewById(R.id.layoutIconsDirectory);
		View.OnClickListener listenerIcons = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DirChooserDialog.DirSelectListener directoryListener = new DirChooserDialog.DirSelectListener() {

					@Override
					public void onDirectoryChosen(String path) {
						settings.setIconsDirectory(path);
						updateIconsDirectory();
					}
				};
				DirChooserDialog dialog = new DirChooserDialog();
				dialog.configure(directoryListener, settings.getIconsDirectory(), getString(R.string.lbl_icons_directory), false);
				dialog.show(getSupportFragmentManager(), "dialog");
			}
		};
		layoutIconsDirectory.setOnClickListener(listenerIcons);

		// Items come from RupiObject.separators, so a spinner position is directly the separator
		// index kept in settings.
		csvDelimiterSpinner = findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
			R.layout.spinner_caption, RupiObject.separators);
		adapter.setDropDownViewResource(R.layout.dir_chooser_single_line);
		csvDelimiterSpinner.setAdapter(adapter);
		csvDelimiterSpinner.setPadding(0, 0, 0, 0);
		csvDelimiterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				settings.setSeparator(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// We perform no action
			}
		});
		LinearLayout layoutCsvDelimiter = findViewById(R.id.layoutCSVExportDelimiter);
		View.OnClickListener listenerCsvDelimiter = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				csvDelimiterSpinner.performClick();
			}
		};
		layoutCsvDelimiter.setOnClickListener(listenerCsvDelimiter);

		// For each on/off option, the checkbox and its row share one listener. It flips the stored
		// value and then redraws the box from settings, so the checked state is set from settings
		// even after the box's own click has toggled it.
		splashScreenBox = findViewById(R.id.editTextSplashScreen);
		View.OnClickListener listenerSplashScreen = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				settings.setSplashScreen(!settings.isSplashScreenEnabled());
				updateSplashScreenCheckBox();
			}
		};
		splashScreenBox.setOnClickListener(listenerSplashScreen);
		findViewById(R.id.layoutSplashScreen).setOnClickListener(listenerSplashScreen);

		overwriteCategoryBox = findViewById(R.id.editTextOverwriteCategory);
		View.OnClickListener listenerOverwrite = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				settings.setExportOverwriteCategory(!settings.isExportOverwriteCategory());
				updateOverwriteCategoryCheckBox();
			}
		};
		overwriteCategoryBox.setOnClickListener(listenerOverwrite);
		findViewById(R.id.layoutExportOverwrite).setOnClickListener(listenerOverwrite);

		dbOverwriteBox = findViewById(R.id.editDbOverwrite);
		View.OnClickListener listenerDbOverwrite = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				settings.setDbOverwrite(!settings.isDbOverwrite());
				updateDbOverwriteCheckBox();
			}
		};
		dbOverwriteBox.setOnClickListener(listenerDbOverwrite);
		findViewById(R.id.layoutDbOverwrite).setOnClickListener(listenerDbOverwrite);

		helpModeBox = findViewById(R.id.checkBoxHelpMode);
		View.OnClickListener listenerHelpMode = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				settings.setHelpMode(!settings.isHelpMode());
				updateHelpModeCheckBox();
			}
		};
		helpModeBox.setOnClickListener(listenerHelpMode);
		findViewById(R.id.layoutHelpMode).setOnClickListener(listenerHelpMode);

		// Post refreshing of all GUI elements
		refreshAllViews();
	}

	// Force revaluation of application after language change
	public static class LocaleRestartDialog extends DialogFragment {

		/**
		 * Confirming calls System.exit(0), ending the whole process so the stored locale takes
		 * effect when the application starts again. The locale has already been saved before this
		 * dialog appears.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.lbl_warning)
				.setMessage(R.string.msg_rupimanager_will_close_itself_and_eventually_will_try_to_restart_automatically_if_it_can_t_restart_automatically_please_reopen_rupimanager_manually);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					System.exit(0);
				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}		
	}
	// Popup dialog to confirm deep scanning of filesystem
	public static class DeepScanDialog extends DialogFragment {

		/**
		 * getActivity() is cast to ActivityPreferences, so this dialog works only when shown from
		 * that activity. The negative button has no listener and just closes the dialog.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.lbl_deep_scan)
				.setMessage(R.string.lbl_this_action_indeep_scans_for_navigator_folder);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					((ActivityPreferences)getActivity()).deepScan();
				}
			});
			builder.setNegativeButton(R.string.no, null);

			// Create the AlertDialog object and return it
			return builder.create();
		}		
	}

	// Popup dialog to confirm resetting of all preferences to default
	public static class ResetDialog extends DialogFragment {

		/**
		 * Same pattern as DeepScanDialog, calling resetPreferences on the hosting activity after
		 * confirmation.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.lbl_reset_preferences)
				.setMessage(R.string.lbl_reset_preferences_this_action_rescans_for_navigator_folder_too);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					((ActivityPreferences)getActivity()).resetPreferences();
				}
			});
			builder.setNegativeButton(R.string.no, null);

			// Create the AlertDialog object and return it
			return builder.create();
		}
		
	}


	/**
	 * The navigator field may hold typed text, so it is saved once more before leaving. Then
	 * ImportFragment, ExportFragment and ActivityIcons get their reload calls, since any directory
	 * may have changed here.
	 */
	@Override
	public void onBackPressed() {
		Logger.logMethodEntry();
		settings.setNavigatorDirectory(navigatorDirField.getText().toString());
		ImportFragment.markForReload();
		ExportFragment.requestRefresh(true);
		ActivityIcons.requestReload();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMethodEntry();
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.prefs_menu, menu);
		// ACTION_OPEN_DOCUMENT_TREE exists only from API 21, so the SD-card item is hidden and
		// disabled on older devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			MenuItem item = menu.findItem(R.id.action_lollipopSD);
			item.setVisible(false);
			item.setEnabled(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Request code matched in onActivityResult to recognise the answer from the document-tree
	 * picker.
	 */
	protected final static int REQUEST_ID = 42;

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMethodEntry();
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_deepscan:
			(new DeepScanDialog()).show(getSupportFragmentManager(), "dialog");
			break;
		case R.id.action_revert:
			(new ResetDialog()).show(getSupportFragmentManager(), "dialog");
			break;
		case R.id.action_lollipopSD:
			// The repeated version check keeps the Lollipop-only intent from being built on older
			// releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(intent, REQUEST_ID);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes are ignored here.
		if (requestCode == REQUEST_ID) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The outcome is both logged and shown as a long toast reading Ok or Error.
				String message = ApplicationRupiManager.appName + " - result=" + ((resultCode == RESULT_OK) ? "Ok" : "Error");
				Logger.info(message);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				// On success the tree URI string is kept in settings and a persistable read and
				// write grant is taken, so access to that tree lasts beyond this session.
				if (resultCode == RESULT_OK) {
					Uri treeUri = data.getData();
					settings.setExtSdcardUri(treeUri.toString());
					Logger.info(treeUri.toString());
					getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}
		}
	}

}
