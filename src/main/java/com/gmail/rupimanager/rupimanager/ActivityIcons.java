package com.gmail.rupimanager.rupimanager;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.LazyBitmap;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.gmail.rupimanager.rupimanager.storage.NavigatorDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Lists the icons of the icons directory. The picked one becomes the category icon of the export
 * page. The static map holds the icons of the navigator's categories, by category name.
 */
public class ActivityIcons extends BaseActivity {

	/**
	 * Category name (icon file base name) -> icon, read by the import and export pages. Filled by
	 * reloadIcons.
	 */
	static HashMap<String, LazyBitmap> categoryIcons = new HashMap<String, LazyBitmap>();

	// True until the directory is read, and again after requestReload.
	private static boolean reloadRequested = true;

	/**
	 * Makes the next reloadIcons read the directory anew, e.g. after the settings changed.
	 */
	static void requestReload() {
		reloadRequested = true;
	}

	/**
	 * Reads the navigator's category icons into categoryIcons. The directory is read again only
	 * after requestReload.
	 */
	static void reloadIcons() {
		Logger.logMethodEntry();
		// The flag starts true, so the first call always reads; later calls keep the map as it is
		// until requestReload.
		if (!reloadRequested) {
			return;
		}
		// The flag drops before the read, so a directory that cannot be listed leaves an empty map
		// and is not retried until the next requestReload.
		reloadRequested = false;
		File iconsDir = NavigatorDirs.getRupiIconsDir(settings.getNavigatorDirectory());

		// The old icons are not recycled: list rows may still show their drawables.
		categoryIcons.clear();
		// listFiles gives null for a missing or unreadable directory; the map then stays empty.
		File[] files = iconsDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					// Keys are base names, so of two files that share one, the one listed later
					// replaces the earlier.
					categoryIcons.put(Logger.getBaseName(file), new LazyBitmap(file));
				}
			}
		}
	}

	private class IconAdapter extends ArrayAdapter<LazyBitmap> {
		public IconAdapter(ArrayList<LazyBitmap> icons) {
			super(ActivityIcons.this, R.layout.icon_list_item, icons);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so the icon and the name are set on every call and nothing from an
			// earlier item stays.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.icon_list_item,
						parent, false);
			}
			LazyBitmap icon = getItem(position);

			ImageView imageView = convertView.findViewById(R.id.icon);
			imageView.setImageDrawable(icon.getDrawable());
			TextView nameView = convertView.findViewById(R.id.line);
			nameView.setText(Logger.getBaseName(icon.getFile()));

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_icons);

		ArrayList<LazyBitmap> icons = new ArrayList<LazyBitmap>();
		// This is the settings' icons directory, not the navigator's that reloadIcons reads, and
		// it is read each time the page opens.
		File[] files = new File(settings.getIconsDirectory()).listFiles();
		if (files != null) {
			// Sorted because listFiles gives no fixed order; File compares by path, so the list is
			// alphabetical by name.
			Arrays.sort(files);
			for (File file : files) {
				// Hidden files (the ".nomedia" marker) are no icons.
				if (file.isFile() && !file.isHidden()) {
					icons.add(new LazyBitmap(file));
				}
			}
		}

		ListView listView = findViewById(R.id.list);
		listView.setAdapter(new IconAdapter(icons));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The export page takes the pick on its next refresh and copies this file in the
				// navigator export.
				ExportFragment.pendingCategory = (LazyBitmap) parent
						.getItemAtPosition(position);
				ExportFragment.requestRefresh(false);
				finish();
			}
		});
	}
}
