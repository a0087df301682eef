/*
 * Builds the import screen: an expandable list of POI files that can be loaded into the shared POI
 * list, and the background load of the chosen file. Seven static lists are kept index-aligned with
 * header texts and group tags: navigator categories, manually chosen files, and files of five
 * types found in the import directory. They survive view and fragment recreation, so a rescan
 * happens only when needsReload is set or the user asks for one. Filtering marks each item's dirty
 * flag, and the adapter skips dirty items when it maps visible positions to objects. A chosen file
 * goes through confirmImport, an optional confirmation dialog and startImport; ImportThread loads
 * it, stores the result in a static slot and posts message 0 to the static handler, which hands
 * the result to the activity on the UI thread.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;
import com.gmail.rupimanager.rupimanager.storage.FileUtil;
import com.gmail.rupimanager.rupimanager.storage.LazyBitmap;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.gmail.rupimanager.rupimanager.storage.NavigatorDirs;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class ImportFragment extends Fragment {
    /**
     * Set in onStart and cleared in onStop; the file chooser callback goes through it, so a choice
     * made while no fragment is started is only logged.
     */
    private static ImportFragment instance = null;

    // Categories:
    static final ArrayList<RupiObject> navigatorCategories = new ArrayList<>();

    // Files:
    private static final ArrayList<RupiObject> rupiFiles = new ArrayList<>();
    private static final ArrayList<RupiObject> txtCsvFiles = new ArrayList<>();
    private static final ArrayList<RupiObject> kmlFiles = new ArrayList<>();
    private static final ArrayList<RupiObject> gpxFiles = new ArrayList<>();
    private static final ArrayList<RupiObject> ov2Files = new ArrayList<>();
    private static final ArrayList<RupiObject> importedFiles = new ArrayList<>();
    /**
     * Raw array because Java cannot create an array of a generic type; callers cast each element
     * back to ArrayList<RupiObject>. The index of a list is its group position in the expandable
     * list, and code elsewhere depends on fixed positions: 0 for the navigator group, 1 for the
     * manual group with its chooser row, 3 for TXT/CSV, which refreshFiles expands.
     */
    private static final ArrayList[] fileLists = {
            // Here : grouping for the expandable list, positions match those of groupNames and headerTexts:
            navigatorCategories,    // 0 navigator categories
            importedFiles,          // 1 manually selected files
            rupiFiles,              // 2 RUPI
            txtCsvFiles,            // 3 TXT/CSV/ASC
            kmlFiles,               // 4 KML
            gpxFiles,               // 5 GPX
            ov2Files,               // 6 OV2
    };

    /**
     * Refilled in place by updateHeaders rather than replaced, so headerTexts and getGroup keep
     * returning the same objects with current text.
     */
    private static final StringBuilder categoryHeader = new StringBuilder();
    private static final StringBuilder rupiHeader = new StringBuilder();
    private static final StringBuilder txtHeader = new StringBuilder();
    private static final StringBuilder kmlHeader = new StringBuilder();
    private static final StringBuilder gpxHeader = new StringBuilder();
    private static final StringBuilder ov2Header = new StringBuilder();
    private static final StringBuilder filesHeader = new StringBuilder();
    /**
     * Index 1 is the manual files header, matching fileLists and groupNames rather than the
     * declaration order above.
     */
    private static final StringBuilder[] headerTexts = {   // Here : grouping for the expandable list, positions match those of groupNames and fileLists:
            categoryHeader,
            filesHeader,
            rupiHeader,
            txtHeader,
            kmlHeader,
            gpxHeader,
            ov2Header,
    };
    /**
     * Short tag shown in each file row's description field for every group except 1, where the
     * file type name of the item is shown instead.
     */
    private static final String[] groupNames = {
            "NAVI", // 0 navigator categories
            "USR",  // 1 manually selected files
            "RUPI", // 2
            "TEXT", // 3
            "KML",  // 4
            "GPX",  // 5
            "OV2",  // 6
    };
    /**
     * Static so the static ImportThread can post to it; onStart attaches the current fragment and
     * onStop detaches it.
     */
    private static final ImportHandler handler = new ImportHandler();

    /**
     * The row whose object is this exact instance is highlighted. Rows are compared by reference,
     * so refreshFiles rebinds this field to the newly scanned object with the same path.
     */
    private static RupiObject selectedFile = null;
    /**
     * Starts true so the first onStart performs a scan; afterwards only markForReload sets it
     * again.
     */
    private static boolean needsReload = true;
    private static boolean filterVisible = false;
    /**
     * Holds the filter text while no view exists: saved in onDestroyView and put back into the new
     * edit field in onCreateView.
     */
    private static String filterText = "";
    /**
     * Static, so the first-start check in refreshFiles runs once per process rather than once per
     * fragment.
     */
    private static boolean firstStart = true;   // allow auto expand/collapse elements for first start use

    private ExpandableListView listView;
    private RelativeLayout filterLayout;
    private EditText filterEditText;
    /**
     * Taken from BaseActivity.settings in onCreateView, so it is null until a view has been
     * created.
     */
    private AppPreferences preferences;

    /**
     * Only sets the flag; the rescan happens in the next onStart, not at call time.
     */
    public static void markForReload() {
        needsReload = true;
    }

    /**
     * Recursively scan files of a given type from a directory and its sub-directories.
     * @param dir - root directory to scan
     * @param maxLevel - number of sub-directory levels to descend into. 0 or less searches for files in base dir only.
     * @param fileType - Type of files to search (0=RUPI, 1=TXT/CSV/ASC, 2=KML, 3=GPX, 4=OV2)
     * @param listToAddTo - List to which add new found elements
     */
    private void scanFiles(File dir, int maxLevel, int fileType, ArrayList<RupiObject> listToAddTo) {
        // Adds to listToAddTo every file in dir whose extension matches fileType, then descends
        // into subdirectories while maxLevel is above zero. For example, maxLevel 1 on the maps
        // directory scans that directory and each direct subdirectory (called with maxLevel 0),
        // but nothing deeper.
        try {
            Logger.debug("dir=" + dir.getAbsolutePath() + " level=" + maxLevel);

            // listFiles returns null when dir is not a readable directory, which ends this level
            // with nothing added.
            File[] directoryContents = dir.listFiles();
            if (directoryContents == null) {
                return;
            }
            for (File item : directoryContents) {
                if (item.isFile()) {
                    boolean addFile = false;
                    // Only the extension is compared, via Logger.compareIgnoreCase, so a match means
                    // that helper returned 0 for it.
                    String extension = Logger.getExtension(item.getName());
                    // Type codes must match those in the javadoc: 0 RUPI/RUPIX, 1 TXT/CSV/ASC, 2
                    // KML, 3 GPX, 4 OV2.
                    switch (fileType) {
                        case 0:
                            addFile = Logger.compareIgnoreCase(extension, "rupi") == 0;
                            addFile |= Logger.compareIgnoreCase(extension, "rupix") == 0;
                            break;
                        case 1:
                            // Accept TXT, CSV and ASC extensions:
                            addFile = Logger.compareIgnoreCase(extension, "txt") == 0;
                            addFile |= Logger.compareIgnoreCase(extension, "csv") == 0;
                            addFile |= Logger.compareIgnoreCase(extension, "asc") == 0;
                            break;
                        case 2:
                            addFile = Logger.compareIgnoreCase(extension, "kml") == 0;
                            break;
                        case 3:
                            addFile = Logger.compareIgnoreCase(extension, "gpx") == 0;
                            break;
                        case 4:
                            addFile = Logger.compareIgnoreCase(extension, "ov2") == 0;
                            break;
                        default:
                            // An unknown type adds no file at this level, but subdirectories are
                            // still descended into.
                            Logger.error("Bad parameter : type=" + fileType);
                    }
                    if (addFile) {
                        // Files are added whether or not they parse; the headerOnly flag of the
                        // opened object later decides whether the row is shown as valid and can be
                        // clicked.
                        RupiObject newFile = RupiObject.openFile(item);
                        listToAddTo.add(newFile);
                    }
                }
                // A directory is only entered with levels left; each recursion lowers maxLevel by
                // one, so the depth is bounded.
                if (item.isDirectory() && maxLevel > 0) {
                    // recurse:
                    scanFiles(item, maxLevel - 1, fileType, listToAddTo);
                }
            }
        } catch (Exception e) {
            // An exception ends the scan of this directory only; items already added stay in the
            // list, and a failure inside a recursive call is caught there, so the parent continues
            // with its next entry.
            Logger.error(e);
        }
    }

    /**
     * Hides, by setting dirty, each item in every group whose category name does not contain
     * filterText, comparing in upper case with the default locale. An empty filter matches
     * everything. An item that fails on its name can still match on its parent folder written in
     * brackets, the same form the adapter shows. For example, a category "Shops" under folder EU
     * stays visible for filter "(eu" because "(EU)" contains "(EU".
     */
    private void applyFilter(String filterText) {
        Logger.logMethodEntry();
        for (ArrayList group : fileLists) {
            for (Iterator<RupiObject> iter = group.iterator(); iter.hasNext(); ) {
                RupiObject cat = iter.next();
                cat.dirty = !cat.getCategoryName().toUpperCase(Locale.getDefault()).contains(filterText.toUpperCase(Locale.getDefault()));
                if (cat.dirty) {
                    // Check also the parent directory name:
                    String parentDirName = cat.getParentDirCode();
                    // Without a parent folder the name test alone decides, so the item stays
                    // hidden.
                    if (parentDirName != null) {
                        String dirNameInBrackets = "(" + parentDirName + ")";
                        cat.dirty = !dirNameInBrackets.toUpperCase(Locale.getDefault()).contains(filterText.toUpperCase(Locale.getDefault()));
                    }
                }
            }
        }
        // Keep the manual selection visible:
        RupiObject manuallySelectedFile = importedFiles.get(0);
        manuallySelectedFile.dirty = false;
    }

    /**
     * Entry point for the file chooser: the chosen file joins the manual group before the import
     * is confirmed, so it stays listed even if the import is declined.
     */
    private void selectFile(RupiObject selectedFile) {
        addImportedFile(selectedFile);
        confirmImport(selectedFile);
    }

    private void confirmImport(RupiObject fileToImport) {
        // Prompt a confirmation message, also when a filter shows none of the POIs:
        if (ActivityRupiManager.sharedRupi.poiList.totalSize() > 0) {
            ImportConfirmDialog dialog = new ImportConfirmDialog();
            String startImportMessage =
                    getActivity().getString(R.string.lbl_importing) + " " + fileToImport.file.getName()
                            + "\n(" + getActivity().getString(R.string.lbl_category) + " : " + fileToImport.getCategoryName() + ")"
                            + "\n" + getActivity().getString(R.string.msg_this_will_replace_poi_list_are_you_sure);
            // The dialog reads its file and message from static fields, so configure must run
            // before show.
            ImportConfirmDialog.configure(fileToImport, startImportMessage);
            // All dialogs of this screen share this tag; onStart looks it up to dismiss a dialog
            // that is still open.
            dialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
        } else {
            startImport(fileToImport);
        };
    }

    /**
     * Adds a file to the manual group, or replaces the entry with an equal File path in place so
     * the row keeps its position; the new object carries the fresh scan results. The list is then
     * redrawn so the header count and row update.
     */
    private void addImportedFile(RupiObject fileToImport) {
        boolean foundMatch = false;
        for (int idx = 0; idx < importedFiles.size(); idx++) {
            if (importedFiles.get(idx).file.equals(fileToImport.file)) {
                // Replace old item with fresh scanned item:
                importedFiles.set(idx, fileToImport);
                foundMatch = true;
                break;
            }
        }
        if (!foundMatch) {
            importedFiles.add(fileToImport);
        }
        updateHeaders();
        ((FileListAdapter)listView.getExpandableListAdapter()).notifyDataSetInvalidated();
        listView.invalidateViews();
    }

    private void startImport(RupiObject fileToImport) {
        Logger.debug(fileToImport.getFilePath());
        // Set before the load starts so the chosen row is highlighted at once.
        selectedFile = fileToImport;
        listView.invalidateViews();
        // Make preparations for the import:
        ActivityRupiManager.sharedRupi = new RupiObject();
        WaitDialog.configure(getActivity().getString(R.string.lbl_import)
                , getActivity().getString(R.string.lbl_importing_from_file) + " :\n" + fileToImport.getFilePath(), 0
        );
        // The wait dialog stays up until the handler calls dismissWait, and onStart refuses
        // external imports while it is shown.
        WaitDialog.showWait(getActivity().getSupportFragmentManager());
        // Load the POI list in background:
        new ImportThread(fileToImport).start();
    }

    private void showFileChooser() {
        // The listener calls the fragment through the static instance rather than capturing this
        // one, so a choice reaches whichever fragment is currently started.
        FileChooserDialog.FileSelectListener fileSelectedListener = new FileChooserDialog.FileSelectListener() {
            @Override
            public void onPoiSelected(RupiObject poiFile) {
                // Do something with the selected poiFile:
                if (instance != null) {
                    instance.selectFile(poiFile);
                } else {
                    Logger.error("null pointer in onChooseFile");
                }
            }
        };
        FileChooserDialog dialog = new FileChooserDialog();
        dialog.configure(fileSelectedListener, null, getActivity().getString(R.string.lbl_import_a_file));
        // Now, show the dialog:
        dialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
    }

    private void showFilter() {
        filterVisible = true;
        filterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Closing the filter clears every dirty flag so all items show again, then recounts the
     * headers and redraws the list.
     */
    private void hideFilter() {
        filterVisible = false;
        hideKeyboard();
        resetFilterFlags();
        filterLayout.setVisibility(View.GONE);
        updateHeaders();
        ((FileListAdapter) listView.getExpandableListAdapter()).notifyDataSetInvalidated();
        listView.invalidateViews();
    }

    /**
     * Rebuilds the seven header texts. With the filter shown each gets "visible of total",
     * otherwise just the total. Example: 10 RUPI files of which 3 match gives "RUPI (3 of 10)"
     * with the localized "of"; the label word before it comes from a resource.
     */
    private void updateHeaders() {
        categoryHeader.setLength(0);
        rupiHeader.setLength(0);
        txtHeader.setLength(0);
        kmlHeader.setLength(0);
        gpxHeader.setLength(0);
        ov2Header.setLength(0);
        filesHeader.setLength(0);

        String of = getString(R.string.lbl_spc_of_spc);

        if (filterVisible) {
            categoryHeader.append(getString(R.string.lbl_navigator_categories) + " (" + countVisible(navigatorCategories) + of + navigatorCategories.size() + ")");
            rupiHeader.append(getString(R.string.lbl_import) + " RUPI (" + countVisible(rupiFiles) + of + rupiFiles.size() + ")");
            txtHeader.append(getString(R.string.lbl_import) + " TXT/CSV (" + countVisible(txtCsvFiles) + of + txtCsvFiles.size() + ")");
            kmlHeader.append( getString(R.string.lbl_import) + " KML (" + countVisible(kmlFiles) + of + kmlFiles.size() + ")");
            gpxHeader.append( getString(R.string.lbl_import) + " GPX (" + countVisible(gpxFiles) + of + gpxFiles.size() + ")");
            ov2Header.append( getString(R.string.lbl_import) + " OV2 (" + countVisible(ov2Files) + of + ov2Files.size() + ")");
            // The manual group always contains the placeholder, which applyFilter never hides, so
            // one is taken from both counts. Example: placeholder plus two files, one matching,
            // gives "Files (1 of 2)".
            filesHeader.append(getString(R.string.lbl_import) + " Files (" + (countVisible(importedFiles) - 1) + of + (importedFiles.size() - 1) + ")");
        } else {
            categoryHeader.append(getString(R.string.lbl_navigator_categories) + " (" + navigatorCategories.size() + ")");
            rupiHeader.append(getString(R.string.lbl_import) + " RUPI (" + rupiFiles.size() + ")");
            txtHeader.append(getString(R.string.lbl_import) + " TXT/CSV (" + txtCsvFiles.size() + ")");
            kmlHeader.append( getString(R.string.lbl_import) + " KML (" + kmlFiles.size() + ")");
            gpxHeader.append( getString(R.string.lbl_import) + " GPX (" + gpxFiles.size() + ")");
            ov2Header.append( getString(R.string.lbl_import) + " OV2 (" + ov2Files.size() + ")");
            // Unfiltered count of manually chosen files, again without the placeholder: a list of
            // size 3 shows "(2)".
            filesHeader.append(getString(R.string.lbl_import) + " Files (" + (importedFiles.size() - 1) + ")");
        }
    }

    /**
     * Showing the filter applies the saved text only when it is non-empty, because hideFilter left
     * every flag cleared and an empty text would hide nothing.
     */
    private void toggleFilter() {
        if (filterVisible) {
            hideFilter();
        } else {
            showFilter();
            if(filterEditText.getText().toString().length() > 0) {
                applyFilter(filterEditText.getText().toString());
                ((FileListAdapter) listView.getExpandableListAdapter()).notifyDataSetInvalidated();
            }
            updateHeaders();
            listView.invalidateViews();
        }
    }

    /**
     * Hide keyboard if currently shown
     */
    private void hideKeyboard() {
        // Checks the edit field's own visibility flag, not that of the filter layout. Errors are
        // logged rather than thrown, since this also runs from onStop and from every touch on the
        // list.
        try {
            if (filterEditText.getVisibility() == View.VISIBLE) {
                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
                filterEditText.clearFocus();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Reset values of dirty flags, so that all items become visible again.
     */
    private void resetFilterFlags() {
        // Also clears the flag of the manual group placeholder, so every row of every group
        // becomes visible.
        for (int idx = 0; idx < fileLists.length; idx++)
            for (Iterator<RupiObject> iter = fileLists[idx].iterator(); iter.hasNext(); ) {
                RupiObject cat = iter.next();
                cat.dirty = false;
            }
    }

    /**
     * Read-only "User" category item to list (on top of list):
     * @return loaded Item or null if the file is missing or not valid
     */
    private RupiObject loadUserCategory() {
        // Returns the navigator's items file only when it exists and opens with headerOnly set,
        // the same flag the adapter treats as a valid, clickable file; otherwise null, and no user
        // row is shown.
        File itemsTxtFile = NavigatorDirs.getItemsFile(preferences.getNavigatorDirectory());
        if (itemsTxtFile.exists()) {
            RupiObject userItem = RupiObject.openFile(itemsTxtFile);
            if (userItem.headerOnly) {
                return userItem;
            }
        }
        return null;
    }

    /**
     * Reload all lists and expand groups when needed.
     */
    private void refreshFiles() {
        // Rescans everything in a fixed order: scan each group, prune the manual group, reload
        // icons, rebind selectedFile, sort, put the user item on top, reapply the filter, expand
        // groups as needed, then redraw. The user item is added after sorting so it stays first,
        // and it is rebound separately because it is not in the lists during rebinding.
        try {
            navigatorCategories.clear();
            // Navigator categories are RUPI-type files in the maps directory and one level of
            // subdirectories below it.
            scanFiles(NavigatorDirs.getMapsDir(preferences.getNavigatorDirectory()), 1, 0, navigatorCategories);

            rupiFiles.clear();
            // The import directory is scanned flat, once per file type, each pass filling its own
            // list.
            scanFiles(new File(preferences.getImportDirectory()), 0, 0, rupiFiles);

            txtCsvFiles.clear();
            scanFiles(new File(preferences.getImportDirectory()), 0, 1, txtCsvFiles);

            kmlFiles.clear();
            scanFiles(new File(preferences.getImportDirectory()), 0, 2, kmlFiles);

            gpxFiles.clear();
            scanFiles(new File(preferences.getImportDirectory()), 0, 3, gpxFiles);

            ov2Files.clear();
            scanFiles(new File(preferences.getImportDirectory()), 0, 4, ov2Files);

            // The placeholder is created once and then stays at index 0; it marks the chooser row,
            // and its empty File path never matches a real file.
            if (importedFiles.isEmpty()) {
                // To show manual selection option:
                RupiObject placeHolder = new RupiObject();
                placeHolder.headerOnly = true;
                placeHolder.file = new File("");
                importedFiles.add(placeHolder);
            }
            // Drop files which do not exist anymore:
            ArrayList<RupiObject> filesFound = new ArrayList<>();
            // The first entry is always kept, although its empty path does not exist; every other
            // manual entry is kept only while its file still exists.
            boolean first = true;
            for (RupiObject item : importedFiles) {
                if (first) {
                    // Add first item (manual selection) anyway:
                    filesFound.add(item);
                    first = false;
                } else {
                    // Exclude other files not existing anymore:
                    if (item.file.exists()) {
                        filesFound.add(item);
                    }
                }
            }
            // Replace copying into the original object so that the reference which is used in the list preserves:
            importedFiles.clear();
            importedFiles.addAll(filesFound);

            // Refresh the category icons:
            ActivityIcons.reloadIcons();

            // Associate selected file against first scanned list where an object of equal path is found:
            if (selectedFile != null) {
                boolean reachedFirstMatch = false;
                for (int idx = 0; idx < fileLists.length; idx++) {
                    ArrayList<RupiObject> theList = fileLists[idx];
                    for (RupiObject current : theList) {
                        if (current.file.compareTo(selectedFile.file) == 0) {
                            selectedFile = current;
                            reachedFirstMatch = true;
                            break;
                        }
                    }
                    if (reachedFirstMatch) {
                        break;
                    }
                }
            }
            // Sorting reorders the same objects, so the rebound selectedFile still points at a
            // listed row.
            sortLists();

            RupiObject userItem = loadUserCategory();
            if (userItem != null) {
                navigatorCategories.add(0, userItem);
                if (selectedFile != null && userItem.file.compareTo(selectedFile.file) == 0) {
                    selectedFile = userItem;
                }
            }

            if (filterVisible) {
                // Reapply the filter on the freshly scanned lists:
                applyFilter(filterEditText.getText().toString());
            }

            // If all import directory lists are empty, expand the TXT/CSV group:
            boolean isTextFilesListEmpty = txtCsvFiles.size() == 0;
            boolean isRupiFilesListEmpty = rupiFiles.size() == 0;
            boolean isKmlFilesListEmpty = kmlFiles.size() == 0;
            boolean isGpxFilesListEmpty = gpxFiles.size() == 0;
            boolean isOv2FilesListEmpty = ov2Files.size() == 0;
            // Non-short-circuit AND of five empty checks. Only when all five import groups are
            // empty is group 3 expanded, so its message pointing to the settings is visible.
            boolean expandTextGroup = isTextFilesListEmpty & isRupiFilesListEmpty & isKmlFilesListEmpty & isGpxFilesListEmpty & isOv2FilesListEmpty;
            if (expandTextGroup) {
                listView.expandGroup(3);
            }
            // Cleared before the check, so even a failing check runs only once per process.
            if (firstStart) {
                // At first start, expand the navigator group if the navigator directory check fails:
                firstStart = false;
                String navigatorPath = preferences.getNavigatorDirectory();
                File navigatorFile = new File(navigatorPath);
                // When preparing the navigator directory fails, the navigator group is opened so
                // its empty row can show the invalid-directory message.
                if (!NavigatorDirs.prepareNavigatorDir(navigatorFile)) {
                    listView.expandGroup(0);
                }
            }
            updateHeaders();
            ((FileListAdapter)listView.getExpandableListAdapter()).notifyDataSetInvalidated();
            listView.invalidateViews();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Orders the navigator and five import lists by category name in upper case under the default
     * locale. Collections.sort is stable, so equal names keep their scan order. The manual list is
     * left unsorted, keeping the placeholder first and the other files in the order they were
     * added.
     */
    @SuppressWarnings("unchecked")
    private void sortLists() {
        try {
            @SuppressWarnings("unchecked")
            class CategoryComparator implements Comparator<RupiObject> {
                @Override
                public int compare(RupiObject left, RupiObject right) {
                    return left.getCategoryName().toUpperCase(Locale.getDefault())
                            .compareTo(right.getCategoryName().toUpperCase(Locale.getDefault()));
                }
            }
            Collections.sort(navigatorCategories, new CategoryComparator());
            Collections.sort(rupiFiles, new CategoryComparator());
            Collections.sort(txtCsvFiles, new CategoryComparator());
            Collections.sort(kmlFiles, new CategoryComparator());
            Collections.sort(gpxFiles, new CategoryComparator());
            Collections.sort(ov2Files, new CategoryComparator());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logMethodEntry();
        // Needed for onOptionsItemSelected to receive the refresh and filter actions;
        // onCreateOptionsMenu inflates no menu itself and only logs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.logMethodEntry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called when creating the view for the first time
        Logger.logMethodEntry();
        // Preferences are read from the shared static settings each time a view is built.
        preferences = BaseActivity.settings;
        View rootView = inflater.inflate(R.layout.fragment_select_file, container, false);

        listView = rootView.findViewById(android.R.id.list);
        // A new adapter over the same static lists, so a recreated view shows the last scan
        // without rescanning.
        listView.setAdapter(new FileListAdapter(getActivity()));
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The chooser row is tested first because group 1 always contains the placeholder
                // and is never empty.
                if (groupPosition == 1 && childPosition == 0) {
                    showFileChooser();
                } else {
                    // An empty group shows one informational row; a click on it opens the
                    // settings, except in the navigator group when the navigator path is usable,
                    // where its message asks for action in the navigator instead.
                    if (fileLists[groupPosition].size() == 0) {
                        if (groupPosition == 0 && preferences.isNavigatorPathUsable()) {
                            // Ignore click on the empty navigator group when the navigator directory is usable:
                        } else {
                            // Go to Settings Page:
                            Intent gotoPreferences = new Intent(getActivity(), ActivityPreferences.class);
                            startActivity(gotoPreferences);
                        }
                    } else {
                        // Click on a clickable file from one of the groups:
                        RupiObject item = (RupiObject)listView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                        confirmImport(item);
                    }
                }
                // Returning true marks the click as handled in every branch, including the ignored
                // one.
                return true;
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Any touch on the list hides the keyboard; returning false lets scrolling and
                // clicks continue normally.
                hideKeyboard();
                return false;
            }
        });

        filterLayout = rootView.findViewById(R.id.layoutFilter);
        filterEditText = rootView.findViewById(R.id.editTextFilter);
        filterEditText.setText(filterText);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignore if filter isn't visible:
                if (filterVisible) {
                    // Runs on each edit while the filter is shown, so matching is live; edits
                    // while it is hidden only change the text.
                    applyFilter(s.toString());
                    updateHeaders();
                    ((FileListAdapter) listView.getExpandableListAdapter()).notifyDataSetInvalidated();
                    listView.invalidateViews();
                }
            }
        });
        ImageView iconClear = rootView.findViewById(R.id.iconClear);
        iconClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text goes through afterTextChanged, which reapplies an empty filter
                // and shows every item.
                filterEditText.setText("");
            }
        });
        // Restore the filter visibility when opening the fragment:
        filterLayout.setVisibility(filterVisible ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        Logger.logMethodEntry();
        // Saved before the view is destroyed so onCreateView can put the text back.
        filterText = filterEditText.getText().toString();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMethodEntry();
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshFiles();
                break;
            case R.id.action_filter_files:
                toggleFilter();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        Logger.logMethodEntry();
        super.onStart();
        // The handler is attached before the refresh and the pending import, so a load finishing
        // from now on reaches this fragment.
        instance = this;
        handler.setFragment(this);

        // Cleared before the refresh, so a failing refresh is not retried on the next start.
        if (needsReload) {
            needsReload = false;
            refreshFiles();
        }
        // Check for a file waiting to be imported:
        if (ActivityRupiManager.pendingImportPath != null) {
            // While another operation shows the wait dialog the external file is not imported; a
            // long toast names the path, and the path is still cleared below, so the user has to
            // import it again.
            if (WaitDialog.isWaiting()) {
                String text = ApplicationRupiManager.appName
                        + " : " + getString(R.string.msg_please_wait_for_current_operation_to_complete_then_try_to_import_again_the_file)
                        + ActivityRupiManager.pendingImportPath;
                Toast.makeText(ApplicationRupiManager.instance, text, Toast.LENGTH_LONG).show();
            } else {
                // 1) Dismiss busy dialogs still open:
                Fragment previousDialog = getActivity().getSupportFragmentManager().findFragmentByTag("ActivityRupiManagerDialog");
                if (previousDialog != null) {
                    ((DialogFragment) previousDialog).dismiss();
                }
                // 2) Start the import or show the import error:
                RupiObject importedFile = RupiObject.openFile(new File(ActivityRupiManager.pendingImportPath));
                if (importedFile != null) {
                    addImportedFile(importedFile);
                    // The manual group is expanded so the newly added file is visible.
                    listView.expandGroup(1);
                    // Check for valid file:
                    if (importedFile.headerOnly) {
                        startImport(importedFile);
                    } else {
                        ImportFailedDialog failedDialog = new ImportFailedDialog();
                        ImportFailedDialog.configure(importedFile);
                        failedDialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
                    }
                }
            }
            // Clean the message, even if it has not worked:
            ActivityRupiManager.pendingImportPath = null;
        }
    }

    @Override
    public void onStop() {
        Logger.logMethodEntry();
        super.onStop();
        instance = null;
        // After this, results from a running import reach the handler with no fragment and skip
        // the UI update.
        handler.setFragment(null);
        hideKeyboard();
    }

    /**
     * Counts items whose dirty flag is clear; with no filter applied this equals the list size.
     */
    private int countVisible(ArrayList<RupiObject> theList) {
        int visibleCount = 0;
        for (RupiObject obj : theList) {
            if (!obj.dirty) {
                visibleCount++;
            }
        }
        return visibleCount;
    }

    //---------------------------------------------
    // Private classes :
    //---------------------------------------------

    /**
     * Handler processing an event from the import Thread.
     */
    private static class ImportHandler extends PendingMessageHandler<ImportFragment> {
        /**
         * Handles message 0, posted by ImportThread when a load ends. It always shows a toast with
         * the POI count. Only with both fragment and activity present does it close the wait
         * dialog, install the result as the shared list, return to the POI page and show the
         * failure dialog for an invalid result. Without them it returns false and leaves the
         * result in importedResult.
         */
        @Override
        public boolean dispatchMessage(Message msg, Fragment nullableFragment, FragmentActivity activity) {
            boolean needsUpdateUI = false;

            if (msg.what == 0) {
                synchronized (this) { }
                if (ImportThread.importedResult != null) {
                    // Prepare message:
                    String message = ApplicationRupiManager.appName
                            + " : " + ApplicationRupiManager.instance.getString(R.string.lbl_imported)
                            + " " + String.format(Locale.US, "%,d", ImportThread.importedResult.poiList.size())
                            + " " + ApplicationRupiManager.instance.getString(R.string.lbl_poi);
                    Toast.makeText(ApplicationRupiManager.instance, message, Toast.LENGTH_SHORT).show();

                    // If dialog or task is destroyed, do not update any more for this event:
                    if (nullableFragment == null || activity == null) {
                        return false;
                    }
                    needsUpdateUI = true;

                    WaitDialog.dismissWait();

                    // Pass the imported rupi to the activity, so as to show the poi page:
                    ActivityRupiManager.sharedRupi = ImportThread.importedResult;
                    ((ActivityRupiManager) activity).returnToPoiPage();

                    // The failure dialog opens after returning to the POI page, so it appears over
                    // that page.
                    if (!ActivityRupiManager.sharedRupi.valid) {
                        // Error during loading, display message:
                        ImportFailedDialog failedDialog = new ImportFailedDialog();
                        ImportFailedDialog.configure(ActivityRupiManager.sharedRupi);
                        failedDialog.show(activity.getSupportFragmentManager(), "ActivityRupiManagerDialog");
                    }

                    // Cleared after use so a later message cannot install the same result again.
                    ImportThread.importedResult = null;
                } else {
                    Logger.error("importedRupi==null");
                }
            }
            return needsUpdateUI;
        }
    }

    /**
     * Thread performing the import of selected file.
     */
    private static class ImportThread extends Thread {
        /**
         * The file whose content is loaded; the object itself is not modified here, and on failure
         * a copy carries the error.
         */
        final RupiObject fileToImport;
        /**
         * Single static slot handing the result from the worker to the handler; the handler reads
         * it on the UI thread and clears it after use.
         */
        private static RupiObject importedResult = null;

        public ImportThread(RupiObject fileToImport) {
            this.fileToImport = fileToImport;
        }

        @Override
        public void run() {
            Logger.logProcessInfo();
            try {
                // Both this path and the failure path store a result and then post message 0, so
                // the handler always gets an object to show.
                importedResult = RupiObject.loadByType(this.fileToImport);
                synchronized (this) { }
                // Push the result to the UI thread:
                handler.obtainMessage(0, null).sendToTarget();
            } catch (Exception e) {
                Logger.error(e);
                // Copy path values and error message in copy:
                importedResult = this.fileToImport.copy();
                importedResult.valid = false;
                // headerOnly false makes the adapter and onStart treat the object as an invalid
                // file.
                importedResult.headerOnly = false;
                importedResult.errorMessage = "In Thread Import : " +
                        e.getMessage() + "\n\n" +
                        "Exception : " +
                        e.getClass().getName();

                synchronized (this) { }
                // Push the result to the UI thread:
                handler.obtainMessage(0, null).sendToTarget();
            }
        }
    }

    //---------------------------------------------
    // Public classes :
    //---------------------------------------------

    /**
     * Custom adapter for file list.
     */
    public class FileListAdapter extends BaseExpandableListAdapter {
        /**
         * Inner class: it uses the fragment's preferences, list view, selectedFile and getString,
         * so it works only while attached to this fragment.
         */
        private final Context context;
        private int listBackground = 0;
        /**
         * Defaults kept when the theme lookup fails: white secondary text and no background
         * resource.
         */
        private int secondaryTextColor = Color.WHITE;

        public FileListAdapter(Context context) {
            this.context = context;
            try {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = context.getTheme();
                theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
                // resolveAttribute with reference resolution fills resourceId with the theme's
                // secondary text color resource, which ContextCompat turns into a color.
                secondaryTextColor = ContextCompat.getColor(getActivity(), typedValue.resourceId);
                listBackground = R.drawable.list_background;
            } catch (Exception exc) {
                Logger.error(exc);
            }
        }

        /**
         * Returns the object at the given position among non-dirty items, or null when fewer are
         * visible. Example: [A hidden, B, C hidden, D] with visibleIdx 1 skips A and C, counts B
         * as 0 and returns D.
         */
        private RupiObject findVisibleItem(ArrayList<RupiObject> list, int visibleIdx) {
            RupiObject tmp;
            int visibleCount = 0;
            RupiObject currentItem = null;
            for (Iterator<RupiObject> iter = list.iterator(); iter.hasNext(); ) {
                tmp = iter.next();
                if (tmp.dirty) {
                    continue;
                }
                if (visibleCount == visibleIdx) {
                    currentItem = tmp;
                    break;
                }
                visibleCount++;
            }
            return currentItem;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            RupiObject currentItem = null;
            try {
                // For an empty group this finds nothing and returns null; the caller never asks
                // for it there.
                currentItem = findVisibleItem(fileLists[groupPosition], childPosition);
            } catch (Exception e) {
                Logger.error(e);
            }
            return currentItem;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is the visible position, so the same row can get another id when the filter
            // changes.
            return childPosition;
        }

        /**
         * Three row kinds: the informational row of an empty group and the chooser row both use
         * empty_list_info, while file rows use file_list_item. A recycled view is told apart by
         * whether it contains R.id.lines, and a view of the wrong kind is replaced by a new
         * inflation.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            try {
                // Detect element reuse, check that we have an empty list element:
                if (fileLists[groupPosition].size() == 0) {
                    // Group is empty, may reuse view if view is not empty placeholder:
                    if (convertView == null) {
                        // Empty view, inflate:
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = layoutInflater.inflate(R.layout.empty_list_info, parent, false);
                    } else {
                        // Recyclable view, make sure it is the empty list element and not a standard one:
                        TextView placeholder = convertView.findViewById(R.id.lines);
                        if (placeholder == null) {
                            // Current reused view is a standard detail view, inflate empty view:
                            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = layoutInflater.inflate(R.layout.empty_list_info, parent, false);
                        } else {
                            // Reused view was already a placeholder view, do not inflate
                        }
                    }
                } else if (groupPosition == 1 && childPosition == 0) {
                    // Manual import link:
                    if (convertView == null) {
                        // Empty view, inflate:
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = layoutInflater.inflate(R.layout.empty_list_info, parent, false);
                    } else {
                        // Recyclable view, make sure it is the manual link element and not a standard one:
                        TextView placeholder = convertView.findViewById(R.id.lines);
                        if (placeholder == null) {
                            // Current reused view is a standard detail view, inflate empty view:
                            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = layoutInflater.inflate(R.layout.empty_list_info, parent, false);
                        } else {
                            // Reused view was already a placeholder view, do not inflate
                        }
                    }
                } else {
                    // Standard detailed view:
                    if (convertView == null) {
                        // Empty view, inflate:
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = layoutInflater.inflate(R.layout.file_list_item, parent, false);
                    } else {
                        // Recyclable view, make sure it is a standard one and not the manual link element:
                        TextView placeholder = convertView.findViewById(R.id.lines);
                        if (placeholder != null) {
                            // Current reused view is a manual link element, inflate standard view:
                            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = layoutInflater.inflate(R.layout.file_list_item, parent, false);
                        } else {
                            // Reused view was already a standard view, do not inflate
                        }
                    }
                }

                // Display item content:
                RupiObject currentItem;
                // Fills the single informational row of an empty group with a group-specific hint;
                // groups 2 to 6 name their file type and the current import directory.
                if (fileLists[groupPosition].size() == 0) {
                    TextView lineText = convertView.findViewById(R.id.lines);
                    switch (groupPosition) {
                        case 0:
                            // The message depends on whether the navigator path is usable,
                            // matching the click rule in onChildClick.
                            if (preferences.isNavigatorPathUsable()) {
                                lineText.setText(getString(R.string.msg_your_navigator_has_not_user_poi_categories_yet_please_create_one_or_export_a_category_to_navigator_and_then_start_it_to_import));
                            } else {
                                lineText.setText(getString(R.string.msg_please_go_in_settings_pane_and_select_a_navigator_directory_where_sygic_navigator_user_files_are_stored)
                                        + "\n" + getString(R.string.msg_invalid_navigator_directory) + "\n" + preferences.getNavigatorDirectory()
                                );
                            }
                            break;
                        case 1:
                            // Should not happen, only logged:
                            Logger.error("FILEGROUP_MANUAL is empty");
                            break;
                        case 2:
                            lineText.setText(getString(R.string.msg_please_go_in_settings_pane_and_select_an_import_directory_with) + " " + getString(R.string.lbl_rupi_files) + " " + getString(R.string.msg_the_current_import_directory) + "\n"
                                    + "(" + preferences.getImportDirectory() + ")\n"
                                    + getString(R.string.msg_does_not_contain_any_poi_file_to_import));
                            break;
                        case 3:
                            lineText.setText(getString(R.string.msg_please_go_in_settings_pane_and_select_an_import_directory_with) + " " + getString(R.string.lbl_txt_or_csv_or_asc_files) + " " + getString(R.string.msg_the_current_import_directory) + "\n"
                                    + "(" + preferences.getImportDirectory() + ")\n"
                                    + getString(R.string.msg_does_not_contain_any_poi_file_to_import));
                            break;
                        case 4:
                            lineText.setText(getString(R.string.msg_please_go_in_settings_pane_and_select_an_import_directory_with) + " " + getString(R.string.lbl_kml_files) + " " + getString(R.string.msg_the_current_import_directory) + "\n"
                                    + "(" + preferences.getImportDirectory() + ")\n"
                                    + getString(R.string.msg_does_not_contain_any_poi_file_to_import));
                            break;
                        case 5:
                            lineText.setText(getString(R.string.msg_please_go_in_settings_pane_and_select_an_import_directory_with) + " " + getString(R.string.lbl_gpx_files) + " " + getString(R.string.msg_the_current_import_directory) + "\n"
                                    + "(" + preferences.getImportDirectory() + ")\n"
                                    + getString(R.string.msg_does_not_contain_any_poi_file_to_import));
                            break;
                        case 6:
                            lineText.setText(getString(R.string.msg_please_go_in_settings_pane_and_select_an_import_directory_with) + " " + getString(R.string.lbl_ov2_files) + " " + getString(R.string.msg_the_current_import_directory) + "\n"
                                    + "(" + preferences.getImportDirectory() + ")\n"
                                    + getString(R.string.msg_does_not_contain_any_poi_file_to_import));
                            break;
                        default:
                            // Nothing to display for unknown groups
                            break;
                    }
                    convertView.setBackgroundResource(listBackground);
                } else if (groupPosition == 1 && childPosition == 0) {
                    // First-in-list manual POI file selector:
                    TextView lineText = convertView.findViewById(R.id.lines);
                    lineText.setText(R.string.msg_click_here_to_choose_a_poi_file_to_import);
                    convertView.setBackgroundResource(listBackground);
                } else {
                    // Position is mapped through getChild, so the row shows the nth visible item,
                    // not the nth in the list.
                    currentItem = (RupiObject) getChild(groupPosition, childPosition);
                    TextView categoryName = convertView.findViewById(R.id.lineCategoryName);
                    TextView filePois = convertView.findViewById(R.id.lineFilePois);
                    TextView fileName = convertView.findViewById(R.id.lineFileName);
                    TextView fileDate = convertView.findViewById(R.id.lineFileDate);
                    ToggleButton allToggle = convertView.findViewById(R.id.btnDBAll);
                    allToggle.setFocusable(false);
                    allToggle.setVisibility(View.VISIBLE);
                    // The toggle is checked when full database reading is off, and the change
                    // handler stores the inverse.
                    allToggle.setChecked(!preferences.isDbReadFull());
                    allToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton presser, boolean checked) {
                            // Changing the read mode reloads the user item and puts it at index 0,
                            // where refreshFiles inserted it. If selectedFile was the replaced
                            // object it follows to the reloaded one, so the highlight stays.
                            preferences.setDbReadFull(!checked);
                            RupiObject reloadedCategory = loadUserCategory();
                            if (reloadedCategory != null) {
                                Object replaced = navigatorCategories.set(0, reloadedCategory);
                                if (replaced == selectedFile) {
                                    selectedFile = reloadedCategory;
                                }
                            }
                            listView.invalidateViews();
                        }
                    });

                    // Delete button:
                    final RupiObject item = currentItem;
                    ImageButton deleteButton = convertView.findViewById(R.id.fileListButtonDelete);
                    deleteButton.setFocusable(false);
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            // The delete dialog opens only when checkFileAccess returns true.
                            if (((BaseActivity) getActivity()).checkFileAccess()) {
                                DeleteConfirmDialog dialog = new DeleteConfirmDialog();
                                // The group position is passed as the mode; 0 makes the dialog use
                                // navigator category wording.
                                DeleteConfirmDialog.configure(item, groupPosition);
                                dialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
                            }
                        }
                    });

                    categoryName.setText(currentItem.getCategoryName());
                    // File size in bytes with locale grouping, e.g. 1234567 shows as "1,234,567"
                    // in an English locale.
                    String fileSize = String.format(Locale.getDefault(), "%,d", currentItem.file.length());
                    if (currentItem.headerOnly) {
                        // The shown count is one less than headerRecords, e.g. 101 records shows
                        // 100.
                        String poisCount = String.format(Locale.getDefault(), "%,d", currentItem.headerRecords - 1);
                        // RUPI files and the navigator database show an exact count; other types
                        // are labelled as an estimate.
                        switch (currentItem.sourceType) {
                            case RupiObject.RUPI:
                            case RupiObject.DBS:
                                filePois.setText(getString(R.string.lbl_poi) + " = " + poisCount);
                                break;
                            default:
                                filePois.setText(getString(R.string.lbl_poi) + " ~= " + poisCount + " " + getString(R.string.lbl_extimated));
                                break;
                        }
                        filePois.setTextColor(secondaryTextColor);
                    } else {
                        // Items that did not open as valid show their error message in red instead
                        // of a count.
                        filePois.setText(getString(R.string.lbl_invalid_poi_file) + " : " + currentItem.errorMessage);
                        filePois.setTextColor(Color.RED);
                    }
                    switch (groupPosition) {
                        case 0:
                            // The navigator database is the internal user item: read-only, so it
                            // cannot be deleted and shows the read toggle instead.
                            if (currentItem.sourceType == RupiObject.DBS) {
                                // Internal read-only category items
                                fileName.setTextColor(Color.YELLOW);
                                fileName.setText(R.string.msg_internal_navigator_user_poi_list_eg_home_location_or_favorites_poi);
                                deleteButton.setVisibility(View.GONE);
                            } else {
                                String parentFolderName = currentItem.getParentDirCode();
                                if (parentFolderName != null) {
                                    // The parent folder appears in both the file name and, in
                                    // brackets, in the category label; applyFilter matches the
                                    // same bracketed form.
                                    fileName.setText(getString(R.string.lbl_file_name) + " : " + parentFolderName + "/" + currentItem.getFileName());
                                    categoryName.setText(currentItem.getCategoryName() + " (" + parentFolderName + ")");
                                } else {
                                    fileName.setText(getString(R.string.lbl_file_name) + " : " + currentItem.getFileName());
                                }
                                fileName.setTextColor(secondaryTextColor);
                                allToggle.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            fileName.setText(getString(R.string.lbl_file_path) + " : " + currentItem.getFilePath());
                            fileName.setTextColor(secondaryTextColor);
                            allToggle.setVisibility(View.GONE);
                            break;
                        default:
                            fileName.setText(getString(R.string.lbl_file_name) + " : " + currentItem.getFileName());
                            fileName.setTextColor(secondaryTextColor);
                            allToggle.setVisibility(View.GONE);
                            break;
                    }
                    fileDate.setText(
                            getString(R.string.lbl_file_date) + " : "
                                    + DateFormat.getDateFormat(getActivity()).format(new Date(currentItem.file.lastModified()))
                                    + " " + DateFormat.getTimeFormat(getActivity()).format(new Date(currentItem.file.lastModified()))
                                    + ", " + getString(R.string.lbl_file_size) + " : " + fileSize
                    );

                    TextView desc1 = convertView.findViewById(R.id.lineGroupDesc1);
                    if (groupPosition == 1) {
                        // Special manual list, insert extension names as category names:
                        desc1.setText(RupiObject.fileTypeNames[currentItem.sourceType]);
                    } else {
                        desc1.setText(groupNames[groupPosition]);
                    }
                    TextView desc2 = convertView.findViewById(R.id.lineGroupDesc2);
                    // One-based visible position: childPosition 0 shows "1".
                    desc2.setText("" + (childPosition + 1));

                    ImageView icon = convertView.findViewById(R.id.icon);
                    if (currentItem.sourceType == RupiObject.DBS) {
                        // Favorites :
                        icon.setImageResource(R.drawable.favorites_star);
                    } else {
                        // Icons are looked up by category name; a file without a loaded icon falls
                        // back to the floppy image.
                        LazyBitmap lazyImage = ActivityIcons.categoryIcons.get(currentItem.getCategoryName());
                        if (lazyImage != null) {
                            icon.setImageDrawable(lazyImage.getDrawable());
                        } else {
                            icon.setImageResource(R.drawable.ic_file_floppy);
                        }
                    }

                    // Highlight currently selected filename:
                    if (currentItem == selectedFile) {
                        convertView.setBackgroundResource(R.drawable.list_item_selected);
                    } else {
                        convertView.setBackgroundResource(listBackground);
                    }
                }
            } catch (Exception e) {
                // An exception is logged and the view is returned as far as it was filled.
                Logger.error(e);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int childCount = 0;
            try {
                // An empty group reports one child, its informational row. A non-empty group
                // reports only visible items, so a filter that hides all of them shows no rows at
                // all.
                if (fileLists[groupPosition].size() == 0) {
                    // Empty list manifest as 1 child item in view:
                    childCount = 1;
                } else {
                    childCount = countVisible(fileLists[groupPosition]);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return childCount;
        }
        @Override
        public long getCombinedChildId(long groupPosition, long childPosition) {
            // Example: group 3, child 0 gives 13; group 0, child 1 gives 20. With seven groups the
            // group stays in the last digit, and every child id is at least 10, so none equals a
            // group id from getCombinedGroupId.
            return (childPosition + 1) * 10 + groupPosition;
        }

        @Override
        public long getCombinedGroupId(long groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            StringBuilder header = null;
            try {
                // An out-of-range position is logged and yields null.
                header = headerTexts[groupPosition];
            } catch (Exception e) {
                Logger.error(e);
            }
            return header;
        }

        @Override
        public int getGroupCount() {
            // Always seven groups, one per entry of fileLists, even when a group is empty.
            return fileLists.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            StringBuilder header = null;
            try {
                header = (StringBuilder) getGroup(groupPosition);
                // Group headers use a single layout, so a recycled view needs no type check.
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.file_group_header, parent, false);
                }
                TextView headerLine = convertView.findViewById(R.id.lineFileHeader);
                headerLine.setText(header);
            } catch (Exception e) {
                Logger.error(e);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            boolean selectable = false;
            try {
                // An empty group's row must be selectable so its click can redirect to the
                // settings; a file row is selectable only when it opened as valid.
                if (fileLists[groupPosition].size() == 0) {
                    // Empty elements are associated to a redirect link:
                    selectable = true;
                } else {
                    // Data: packed Rupi objects, only valid imports can be clicked:
                    RupiObject item = findVisibleItem(fileLists[groupPosition], childPosition);
                    // If no visible item exists at that position the resulting exception is logged
                    // and the row reports not selectable.
                    selectable = item.headerOnly;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return selectable;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            // Always false because every group shows at least one row or header.
            return false;
        }
    }

    //---------------------------------------------
    // Dialogs :
    //---------------------------------------------

    public static class ImportFailedDialog extends DialogFragment {
        /**
         * Static fields set by configure before show; onCreateDialog reads them, so a recreated
         * dialog shows the last configured error again.
         */
        static String errorMessage;
        static String fileInfo;

        public static void configure(RupiObject importedFile) {
            errorMessage = importedFile.errorMessage;
            fileInfo = importedFile.getFilePath();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lbl_import_failed);
            builder.setMessage(getString(R.string.lbl_error) + " : " + errorMessage + "\n\n"
                    + getString(R.string.lbl_importing_file) + " : " + fileInfo
            );
            builder.setPositiveButton(R.string.dismiss, null);
            return builder.create();
        }

    }
    /**
     * Confirms deleting a listed file. On yes the file is removed and the import fragment rescans,
     * which drops it from its group and, through the existence check, from the manual group.
     */
    public static class DeleteConfirmDialog extends DialogFragment {
        static RupiObject fileToDelete;
        static int deleteMode;

        /**
         * Mode is the group position of the row: 0 gives navigator category wording, any other
         * value gives file wording.
         */
        public static void configure(RupiObject file, int mode) {
            fileToDelete = file;
            deleteMode = mode;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lbl_confirm_delete);
            String messageStart = getString(R.string.delete) + " ";
            // The default branch comes first, but a switch still picks case 0 for mode 0 and
            // default for everything else.
            switch (deleteMode) {
                default:
                    builder.setMessage(messageStart + getString(R.string.lbl_file_name) + " " + fileToDelete.getFileName() + "\n"
                            + "(" + getString(R.string.lbl_category) + " : " + fileToDelete.getCategoryName() + ") ?"
                    );
                    break;
                case 0:
                    builder.setMessage(messageStart + getString(R.string.lbl_navigator) + " " + getString(R.string.lbl_category_name) + " " + fileToDelete.getCategoryName() + "\n"
                            + "(" + getString(R.string.lbl_file_name) + " : " + fileToDelete.getFileName() + ") ?"
                    );
                    break;
            }
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Deletion reports success as a boolean; on failure the lists are left
                    // unchanged and a generic error toast is shown.
                    if (FileUtil.deleteFile(fileToDelete.file)) {
                        // Refresh fileslists:
                        ((ActivityRupiManager) getActivity()).getImportFragment().refreshFiles();
                    } else {
                        // Error notification:
                        Toast.makeText(ApplicationRupiManager.instance, getString(R.string.lbl_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.no, null);

            return builder.create();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Dropped when the dialog is destroyed so the file object is not held afterwards; kept
            // while the screen is recreated, since the recreated dialog reads it.
            if (!getActivity().isChangingConfigurations()) {
                fileToDelete = null;
            }
        }
    }

    /**
     * Confirms replacing the current POI list with the chosen file; yes calls startImport on the
     * activity's import fragment, no only closes the dialog.
     */
    public static class ImportConfirmDialog extends DialogFragment {
        static RupiObject fileToImport;
        static String importMessage;

        public static void configure(RupiObject file, String message) {
            importMessage = message;
            fileToImport = file;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lbl_confirm_import);
            builder.setMessage(importMessage);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((ActivityRupiManager) getActivity()).getImportFragment().startImport(fileToImport);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            return builder.create();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cleared on destroy so a later dialog cannot import a stale file without configure;
            // kept while the screen is recreated, since the recreated dialog imports it.
            if (!getActivity().isChangingConfigurations()) {
                fileToImport = null;
            }
        }
    }

}
