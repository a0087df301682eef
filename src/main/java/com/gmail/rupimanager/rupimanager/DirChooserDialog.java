/*
 * A dialog that lets the user browse folders from a starting path and confirm one, which is passed
 * to a DirSelectListener. configure stores the listener, title prefix and read-only flag in
 * statics and the start path in the fragment arguments; onCreateDialog reads the path back (or
 * from saved state) and builds an AlertDialog listing subfolders. Tapping a row reloads the shared
 * entries list, rebuilds the adapter and updates the title and OK button, and OK is enabled only
 * when the folder is readable (read-only mode) or writable. configure must run before the dialog
 * is shown.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.FileUtil;
import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Provides UI for the view with List.
 */
public class DirChooserDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Receives the absolute path of the folder shown when OK is pressed.
	 */
	public interface DirSelectListener {
		public void onDirectoryChosen(String path);
	}

	// TODO : Why we need static here?
	private static DirSelectListener selectionListener = null;


	/**
	 * Static, so these settings survive recreation of the fragment, but a second chooser
	 * configured meanwhile replaces them.
	 */
	private static Boolean readOnlyMode;
	private static String titlePrefix;

	/**
	 * Rebuilt from the "rmDirectory" argument or saved state in onCreateDialog, and written back
	 * in onSaveInstanceState.
	 */
	private File currentDir;
	private AlertDialog dialog;
	private ListView listView;


	/** Contents of the current directory */
	private final ArrayList<File> entries = new ArrayList<File>();
	/**
	 * A marker compared by identity, never as a real path, standing for the "up one level" row.
	 */
	private final File parentEntry = new File("");

	/**
	 * Each instance wraps the same entries list, so reloadEntries followed by a new adapter
	 * refreshes what the list shows.
	 */
	public class DirAdapter extends ArrayAdapter<File> {
		public DirAdapter() {
			super(getActivity(), R.layout.dir_chooser_single_line, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);

			// The identity check separates the marker row from real folders, which show their own
			// name and a folder icon.
			if (entries.get(position) == parentEntry) {
				view.setText(".. " + getString(R.string.lbl_up_one_level));
				Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_partentdir);
				view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
			else {
				view.setText(entries.get(position).getName());
				Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_directory);
				view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}

			return view;
		}
	}

	// o------------------------------------------------------
	// | reloadEntries
	// o------------------------------------------------------
	private void reloadEntries() {
		// The list is rebuilt from scratch: the marker row only when a parent exists, then
		// subfolders only; plain files are skipped.
		entries.clear();
		File[] list = currentDir.listFiles();

		if (currentDir.getParent() != null) {
			entries.add(parentEntry);
		}

		// listFiles returns null when the folder cannot be listed, which leaves only the marker
		// row, if any.
		if (list != null) {
			// Add sub directories only
			for (File file : list) {
				if (file.isDirectory()) {
					entries.add(file);
				}
			}
		}

		// Sort file entries
		Collections.sort(entries, new Comparator<File>() {
			// The marker always sorts first; folders then sort by lowercase name, so "Music" comes
			// before "photos".
			public int compareEntries(File lhs, File rhs) {
				if (lhs == parentEntry)
					return -1;
				if (rhs == parentEntry)
					return 1;

				String lhsName = lhs.getName().toLowerCase(Locale.getDefault());
				String rhsName = rhs.getName().toLowerCase(Locale.getDefault());
				return lhsName.compareTo(rhsName);
			}

			@Override
			public int compare(File object1, File object2) {
				return compareEntries(object1, object2);
			}
		});
	}

	// o------------------------------------------------------
	// | updateTitle
	// o------------------------------------------------------
	private void updateTitle() {
		String curDirTitle = currentDir.getAbsolutePath();
		// Long paths keep their last 20 characters: "/storage/emulated/0/Download" (28) is shown
		// as ".../emulated/0/Download".
		if (curDirTitle.length() > 20)
			curDirTitle = "..." + curDirTitle.substring(curDirTitle.length() - 20);

		// The prefix from configure sits on the first title line and the current path on the
		// second.
		dialog.setTitle(titlePrefix + "\n" + curDirTitle);
	}

	// o------------------------------------------------------
	// | updateButtons
	// o------------------------------------------------------
	private void updateButtons() {
		try {
			// The OK button may not exist before the dialog is shown; that failure is logged as a
			// warning, and onStart calls this again once it is shown.
			if (readOnlyMode) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(currentDir.canRead());
			}
			else {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(FileUtil.isWritable(currentDir));
			}
		}
		catch (Exception ex) {
			Logger.warn("activateButtons : can't peek BUTTON_POSITIVE");
		}
	}

	// o------------------------------------------------------
	// | configure
	// o------------------------------------------------------
	public void configure(DirSelectListener listener, String path, String titlePrefix_, boolean readOnly_) {
		// Stored in statics shared by all choosers; the start path goes into the arguments so it
		// survives recreation.
		DirChooserDialog.selectionListener = listener;
		DirChooserDialog.titlePrefix = titlePrefix_;
		DirChooserDialog.readOnlyMode = readOnly_;

		// A null path starts at the external storage root.
		if (null != path) {
			currentDir = new File(path);
		}
		else {
			currentDir = Environment.getExternalStorageDirectory();
		}

		Bundle args = new Bundle();
		args.putString("rmDirectory", currentDir.getAbsolutePath());
		setArguments(args);
	}

	// o------------------------------------------------------
	// | onClick
	// o------------------------------------------------------
	@Override
	public void onClick(DialogInterface dialog, int position) {
	}


	// o------------------------------------------------------
	// | onCreateDialog
	// o------------------------------------------------------
	/**
	 * Overridden to create the directory list dialog with OK and Cancel buttons
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state wins over the arguments, so after rotation the chooser reopens on the folder
		// the user had reached.
		String path = (savedInstanceState == null) ? getArguments().getString("rmDirectory")
				: savedInstanceState.getString("rmDirectory");
		currentDir = new File(path);

		// Collect entries
		reloadEntries();
		DirAdapter adapter = new DirAdapter();

		// Create dlg
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_dirChooser);
		// Rows are handled by onItemClick on the ListView below, so this DialogInterface listener
		// is left empty.
		builder.setAdapter(adapter, this);
		// Reads currentDir when pressed, so the listener gets the folder being shown at that
		// moment, not the start folder.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectionListener != null) {
					selectionListener.onDirectoryChosen(currentDir.getAbsolutePath());
				}
			};
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			};
		});

		dialog = builder.create();

		// The ListView already exists once create() returns, so the item listener can be set
		// before the dialog is shown.
		listView = dialog.getListView();
		listView.setOnItemClickListener(this);

		updateTitle();
		return dialog;
	}

	// o------------------------------------------------------
	// | onItemClick
	// o------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  		Logger.info("Enter");

  		// Indexes outside the entries list are ignored.
  		if (position >= 0 && position < entries.size()) {
		  	if (entries.get(position) == parentEntry) {
		  		// Going up to a folder that lists fewer than 2 entries (only the marker, or
		  		// nothing because it cannot be read) reverts to the previous folder, so the user
		  		// is not stranded.
		  		File oldDir = currentDir;
		  		currentDir = currentDir.getParentFile();
		  		reloadEntries();
		  		if (entries.size() < 2) {
		  			currentDir = oldDir;
		  			reloadEntries();
		  		}
		  	}
		  	else {
		  		// Any other row is a subfolder; its contents are loaded even if empty, and OK is
		  		// then enabled or disabled by updateButtons.
		  		currentDir = entries.get(position);
		  		reloadEntries();
		  	}

		  	// disable buttons if dir is not usable
		  	updateButtons();
		  	// Button state, title and a new adapter are refreshed together so all three reflect
		  	// the new currentDir.
		  	updateTitle();

		  	DirAdapter adapter = new DirAdapter();
    		listView.setAdapter(adapter);
    	}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Pairs with onCreateDialog, which reads the same "rmDirectory" key from saved state.
		savedInstanceState.putString("rmDirectory", currentDir.getAbsolutePath());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		Logger.logMethodEntry();

		super.onStart();
		// The OK button exists only after super.onStart shows the dialog, so its state is set
		// here.
		updateButtons();
	}
}
