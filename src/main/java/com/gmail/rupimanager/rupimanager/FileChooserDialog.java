/*
 * Shows a directory browser in a dialog so that a POI data file can be picked. configure must run
 * first: it sets the static listener and current directory that onCreateDialog, loadEntries and
 * updateTitle read. onCreateDialog binds an adapter to the shared entries list, then sets the
 * title and fills the list. A click on a directory or the parent row changes currentDir, reloads
 * the entries, retitles the dialog and invalidates the adapter. A click on a recognised POI file
 * dismisses the dialog and passes the parsed RupiObject to the listener. Because listener and
 * currentDir are static, the last visited directory carries over to the next dialog.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

// Filtering on files and directories: "dat" POIFiles
public class FileChooserDialog extends DialogFragment {

    /**
     * The adapter is built on this same list instance, so loadEntries changes it in place and the
     * adapter must be notified after each reload.
     */
    private final ArrayList<FileEntry> 	entries = new ArrayList<>();
    /**
     * A single entry with a null file stands for the ".." row and is reused on every reload.
     */
    private final FileEntry parentEntry = new FileEntry(null);
    private AlertDialog dialog;
    private ListView listView;
    private static FileSelectListener listener;
    private static File currentDir;

    public interface FileSelectListener {
        void onPoiSelected(RupiObject poi);
    }

    /**
     * The parent row is added only when currentDir has a parent, so it does not appear at the
     * filesystem root. listFiles returns null for an unreadable directory, which leaves at most
     * the parent row. Errors are only logged, so the list can stay half filled.
     */
    private void loadEntries() {
        try {
            final File[] files;
            entries.clear();

            files = currentDir.listFiles();

            if (currentDir.getParent() != null)
                entries.add(parentEntry);

            if (files != null)
                for (final File file : files)
                    entries.add(new FileEntry(file));

            // Order: parent entry, directories, POI files, other files; then by name
            Collections.sort(entries, new Comparator<FileEntry>() {

                // Example: "notes.txt", POI "b.dat" and directory "A" sort as "..", "A", "b.dat",
                // "notes.txt". A .dat file whose header does not load counts as an ordinary file.
                private int compareEntries(FileEntry a, FileEntry b) {

                    if (a.isParentEntry()) return -1;
                    if (b.isParentEntry()) return 1;
                    if (a.isDir() && !b.isDir()) return -1;
                    if (!a.isDir() && b.isDir()) return 1;
                    if (a.isPoi() && !b.isPoi()) return -1;
                    if (!a.isPoi() && b.isPoi()) return 1;

                    return a.getDisplayName().toLowerCase(Locale.getDefault()).compareTo(
                            b.getDisplayName().toLowerCase(Locale.getDefault()));

                }
                @Override
                public int compare( FileEntry a, FileEntry b ) {
                    return compareEntries(a, b);
                }
            });

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Adapter for FileEntry for ListView
    private class FileListAdapter extends ArrayAdapter<FileEntry> {

        /**
         * Read once from a freshly inflated row, so recycled rows that were painted yellow for a
         * POI can be reset to the default color.
         */
        final int textColor;

        final Drawable parentIcon, dirIcon, fileIcon;
        final Drawable poiIcon;

        public FileListAdapter() {
            super(getActivity(), R.layout.dir_chooser_single_line, entries);

            // Get a view object and extract the text color for it
            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView textTmp = vi.inflate(R.layout.dir_chooser_single_line, new LinearLayout(getActivity()), false).findViewById(R.id.line);
            textColor = textTmp.getCurrentTextColor();

            parentIcon  = ContextCompat.getDrawable(getActivity(), R.drawable.icon_partentdir);
            dirIcon     = ContextCompat.getDrawable(getActivity(), R.drawable.ic_directory);
            fileIcon    = ContextCompat.getDrawable(getActivity(), R.drawable.ic_file_floppy);
            poiIcon     = ContextCompat.getDrawable(getActivity(), R.drawable.ic_poinew4);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every branch sets the icon and color again because convertView may come from a row
            // of another kind.
            TextView textView = (TextView) super.getView(position, convertView, parent);
            FileEntry fileEntry = entries.get(position);

            if (fileEntry.isParentEntry()) {
                textView.setText(".. " + getString(R.string.lbl_up_one_level));
                textView.setCompoundDrawablesWithIntrinsicBounds(parentIcon, null, null, null);
                textView.setTextColor(textColor);
            } else {
                textView.setText(fileEntry.getDisplayName());

                if (fileEntry.isDir()) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(dirIcon, null, null, null);
                    textView.setTextColor(textColor);
                } else if (fileEntry.isPoi()) {
                    // POI rows take a second line showing the category of the loaded object.
                    textView.setText(fileEntry.getDisplayName() + "\n" + "(" + fileEntry.poi.getCategoryName() + ")");
                    textView.setCompoundDrawablesWithIntrinsicBounds(poiIcon, null, null, null);
                    textView.setTextColor(Color.YELLOW);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
                    textView.setTextColor(textColor);
                }

            }

            return textView;
        }
    }

    // Abstraction of File (dir entry play 'file')
    private class FileEntry {
        final File      file;
        /**
         * Set only for .dat regular files; it stays null otherwise or if openFile returns null.
         */
        RupiObject poi;

        public FileEntry(File aFile) {
            file = aFile;
            // Each .dat file is opened every time its directory is loaded, so large folders cost
            // one open per file.
            if (file != null && file.isFile() && hasPoiExtension())
                poi = RupiObject.openFile(file);
        }
        String  getDisplayName() { return file == null ? ".." : file.getName(); }
        /**
         * The parent row counts as a directory, so a click on it takes the navigation branch.
         */
        boolean isDir()          { return file == null ? true : file.isDirectory(); }
        boolean isFile()         { return !isDir(); }
        /**
         * A file counts as POI only if it was loaded and headerOnly is set on the result.
         */
        boolean isPoi()          { return poi == null ? false : poi.headerOnly; }
        boolean isParentEntry()  { return file == null; }
        /**
         * A match means the helper comparison returns 0 for the extension against "dat".
         */
        boolean hasPoiExtension(){ return Logger.compareIgnoreCase(Logger.getExtension(file.getName()), "dat") == 0; }
    }

    /**
     * Only the last 20 characters are kept: "/storage/emulated/0/Download/poi" (32 chars) becomes
     * "...lated/0/Download/poi". The dialog field must already be set, which holds after
     * onCreateDialog has created it.
     */
    private void updateTitle() {
        final String lDisplayPath;
        final String dirLabel = currentDir.getAbsolutePath();
        final int width = 20;

        if (dirLabel.length() > width)
            lDisplayPath = "..." + dirLabel.substring(dirLabel.length() - width);
        else
            lDisplayPath = dirLabel;

        dialog.setTitle(getActivity().getString(R.string.lbl_click_on_a_poi_file_to_import_it) + "\n" + lDisplayPath);
    }

    /**
     * A non-null startPath always replaces the directory; otherwise the last visited one is reused
     * and external storage is only the first default. title is not read here.
     */
    public void configure(FileSelectListener aListener, String startPath, String title) {
        // The static listener and directory are read later by onCreateDialog, so this call must
        // come before the dialog is shown, or a null currentDir fails in updateTitle.
        listener = aListener;
        try {
            if (startPath != null)
                currentDir = new File(startPath);
            else if (currentDir == null)
                currentDir = Environment.getExternalStorageDirectory();
        } catch (Exception e) {
            // If an error is thrown, the root directory is used as the fallback.
            Logger.error(e);
            // This should never happen, but just in case
            currentDir = new File("/");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The builder needs a listener here, but the item listener set on the ListView below
        // replaces the one the builder installs. That one would dismiss the dialog on every click,
        // while here only a POI pick dismisses it.
        builder.setAdapter(new FileListAdapter(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing needed, but it is a builder requirement
            }
        });

        dialog = builder.create();
        listView = dialog.getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    FileEntry fileEntry = entries.get(position);
                    // Regular files that are not POI do nothing, and the dialog stays open.
                    if (fileEntry.isFile()) {
                        if (fileEntry.isPoi()) {
                            dialog.dismiss();
                            if (listener != null) {
                                getActivity().getSupportFragmentManager();
                                listener.onPoiSelected(fileEntry.poi);
                            }
                        }
                    } else {
                        // Saved so the previous directory can be restored when the parent turns
                        // out to give an empty list.
                        final File backupDir = currentDir;
                        // Going to an other directory
                        if (fileEntry.isParentEntry()) {
                            currentDir = currentDir.getParentFile();
                            loadEntries();
                            // An empty list means the new directory has no parent row and gave no
                            // listing, for example an unreadable root. The old directory is then
                            // reloaded so the user is not stranded.
                            if (entries.size() == 0) {
                                // Restoring dir to old on unreadable dir
                                currentDir = backupDir;
                                loadEntries();
                            }
                        } else {
                            // Entering a subdirectory has no rollback; if it is unreadable, only
                            // the parent row shows, which still leads back.
                            currentDir = fileEntry.file;
                            loadEntries();
                        }

                        updateTitle();
                        // (entries array refreshed => adapter is out of date)
                        ((FileListAdapter)listView.getAdapter()).notifyDataSetInvalidated();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });

        // Both calls read currentDir, which configure must have set.
        updateTitle();
        loadEntries();

        return dialog;
    }

}
