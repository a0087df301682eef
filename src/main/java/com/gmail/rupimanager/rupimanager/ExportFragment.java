/*
 * Drives the export screen, which turns the shared POI collection into a file of a chosen format,
 * into the navigator's import folder together with a category icon, or into the navigator's items
 * database; refreshUi enables each button from the list size and the state of the configured
 * directories. A click builds a target file and configures an ExportConfirmDialog, whose static
 * fields carry the settings to its OK handler and to the overwrite prompt, and that handler calls
 * startExport. startExport shows a wait dialog and runs ExportThread, which exports a duplicate of
 * ActivityRupiManager.sharedRupi, goes through a temporary file when the target is not directly
 * writable, and posts the outcome to the static sHandler. The handler toasts the result and shows
 * an error or information dialog. Static fields hold the started instance, a deferred-refresh flag
 * and the category icon state, so refresh requests made while the fragment is stopped are applied
 * on its next onStart.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.AppPreferences;
import com.gmail.rupimanager.rupimanager.storage.FileCopier;
import com.gmail.rupimanager.rupimanager.storage.FileUtil;
import com.gmail.rupimanager.rupimanager.storage.LazyBitmap;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.gmail.rupimanager.rupimanager.storage.NavigatorDirs;

import java.io.File;
import java.util.Locale;

/**
 * The nested dialogs do not keep a reference to this fragment; they reach it through
 * ActivityRupiManager.getExportFragment each time they need it.
 */
public class ExportFragment extends Fragment
{
    /**
     * Set in onStart and cleared in onStop, so it is non-null only while the fragment is started;
     * requestRefresh uses it to decide whether it can redraw at once.
     */
    private static ExportFragment sInstance = null;
    // Events handler synchronizer
    private final static ExportMessageHandler sHandler = new ExportMessageHandler();

    // true if there is a refresh pending
    private static boolean sRefreshPending = false;

    /**
     * Written from outside this class with a newly picked icon; updateCategoryIcon consumes it
     * once, duplicating it and then setting this field back to null.
     */
    public static LazyBitmap pendingCategory = null;
    /**
     * Compared by identity in updateCategoryIcon and ExportThread to choose the bundled icon
     * resource or asset instead of this object's own image.
     */
    private static final LazyBitmap defaultCategory = new LazyBitmap(""); // default/unset icon
    /**
     * Fallback icon shown when the category name matches no entry in ActivityIcons.categoryIcons;
     * it changes only when an icon is picked through pendingCategory.
     */
    private static LazyBitmap lastCategory = defaultCategory;
    /**
     * The icon displayed now, and the one exportToSygic hands to the export.
     */
    private static LazyBitmap currentCategory = defaultCategory;
    /**
     * Last icon taken from the name lookup, kept so that running updateCategoryIcon again with an
     * unchanged name does not duplicate and replace it again.
     */
    private static LazyBitmap selectedCategory = null;

    private TextView categoryNameView;
    private TextView poiCountView;

    private Button exportRupiButton;
    private Button exportTxtButton;
    private Button exportGpxButton;
    private Button exportKmlButton;
    private Button exportOv2Button;
    private Button exportSygicButton;
    private Button exportNavigatorDbButton;
    private ImageButton categoryIconButton;

    /**
     * Taken from BaseActivity.settings in onCreateView; it supplies the export and navigator
     * directories and the overwrite setting.
     */
    private AppPreferences preferences;

    /**
     * Delivers ExportThread's result as message code 0, with the error text in obj, or null on
     * success.
     */
    private static class ExportMessageHandler extends PendingMessageHandler<ExportFragment>
    {
        @Override
        public boolean dispatchMessage(Message msg, Fragment fragment, FragmentActivity activity)
        {
            switch (msg.what)
            {
                case 0:
                    String errorMessage = (String) msg.obj;
                    // A null text means the thread finished without errors.
                    if (errorMessage == null)
                    {
                        Toast.makeText(ApplicationRupiManager.instance, ApplicationRupiManager.appName + " : " + getStringRes(R.string.msg_export_finished_succesfully), Toast.LENGTH_SHORT).show();
                    } else
                    {
                        Toast.makeText(ApplicationRupiManager.instance, ApplicationRupiManager.appName + " : " + getStringRes(R.string.msg_export_finished_with_errors), Toast.LENGTH_SHORT).show();
                    }
                    // With no fragment or activity attached, only the toast is given, and the
                    // break leads to the final return false, the same result as for an unknown
                    // code.
                    if (fragment == null || activity == null)
                    {
                        break;
                    }
                    // Closes the wait dialog opened by startExport before any result dialog is
                    // shown.
                    WaitDialog.dismissWait();
                    if (errorMessage != null)
                    {
                        ErrorDialog d = new ErrorDialog();
                        // The message goes into a static field that onCreateDialog reads, so it
                        // must be set before show; the file was already set in startExport.
                        ErrorDialog.setErrorMessage(errorMessage);
                        d.show(activity.getSupportFragmentManager(), "ActivityRupiManagerDialog");
                    } else
                    if (ActivityRupiManager.sharedRupi.poiList.totalSize() > 10)
                    {
                        // Shown only after a successful export, when totalSize of the shared list
                        // exceeds 10; for example, 11 entries show it and 10 do not.
                        FreeVersionDialog d = new FreeVersionDialog();
                        d.show(activity.getSupportFragmentManager(), "dialog");
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Must run on the UI thread with an attached activity, since the wait dialog is shown through
     * its fragment manager. The error file is recorded before the thread starts so that any later
     * ErrorDialog names this target, and the overwrite setting is read here and passed to the
     * thread as a value.
     */
    private void startExport(int exportType, File exportFile, LazyBitmap category, boolean keepIcon)
    {
        Logger.info(exportFile.getAbsolutePath());
        ErrorDialog.setErrorFile(exportFile);
        WaitDialog.configure(getStringRes(R.string.lbl_export), getStringRes(R.string.lbl_exporting_to_file) + " :\n" + exportFile.getPath(), 0);
        WaitDialog.showWait(getActivity().getSupportFragmentManager());
        new ExportThread(exportType, exportFile, category, keepIcon, preferences.isExportOverwriteCategory()).start();
    }

    /**
     * Writing the view fires its TextWatcher, which runs updateCategoryIcon again for the new
     * name.
     */
    private void setCategoryName(String newName)
    {
        categoryNameView.setText(newName);
    }

    /**
     * Shows the last message and file stored through its static setters; every instance reads the
     * same two fields, so callers set both before show.
     */
    public static class ErrorDialog extends DialogFragment
    {
        static File errorFile = null;
        static String errorMessage = null;

        public static void setErrorFile(File f)
        {
            errorFile = f;
        }

        public static void setErrorMessage(String msg)
        {
            errorMessage = msg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lbl_export_failed);
            // Both static fields are read when the dialog is created, so a dialog recreated later
            // shows whatever was stored last.
            builder.setMessage(getString(R.string.lbl_error) + " : " + errorMessage + "\n\n" + getString(R.string.lbl_exporting_file) + " : " + errorFile.getAbsolutePath());
            builder.setPositiveButton(R.string.dismiss, null);
            return builder.create();
        }
    }

    /**
     * Runs one export off the UI thread with settings copied in at construction. exportFile is not
     * final because run may swap it for a temporary file.
     */
    private static class ExportThread extends Thread
    {
        final int exportType;
        File exportFile;
        final LazyBitmap category;
        final boolean keepIcon;
        final boolean overwriteCategory;

        public ExportThread(int exportType, File exportFile, LazyBitmap category, boolean keepIcon, boolean overwriteCategory)
        {
            this.exportType = exportType;
            this.exportFile = exportFile;
            this.category = category;
            this.keepIcon = keepIcon;
            this.overwriteCategory = overwriteCategory;
        }

        @Override
        public void run()
        {
            Logger.logMethodEntry();
            // Each path through run, including one that throws, ends by sending a code-0 message
            // to sHandler, and that message is what closes the wait dialog.
            try
            {
                String errorMessage = null;

                File exportIconFile = null; // additional ICON export file...
                File exportFileOriginal = null;

                // Export works on rupimanagerData, built from sharedRupi's data. The
                // renaming and state reset below apply to that object.
                RupiObject exportRM = ActivityRupiManager.sharedRupi.copy();

                // The copy's list is set to the shared list, so duplicateWithRecords builds the
                // exported object from the current records.
                exportRM.poiList = ActivityRupiManager.sharedRupi.poiList;
                RupiObject rupimanagerData = exportRM.duplicateWithRecords();
                rupimanagerData.poiList.clearSearch();
                // keepIcon is true only on the exportToSygic path, which also writes a .bmp icon
                // named after the category into the navigator's import folder.
                if (keepIcon)
                {
                    // Avoid clashing with an existing navigator category of the same name
                    if (!overwriteCategory)
                    {
                        // Names are matched exactly and case-sensitively with compareTo, and the
                        // loop stops at the first match, so the suffix is added only once.
                        for (RupiObject rso : ImportFragment.navigatorCategories)
                        {
                            if (rso.getCategoryName().compareTo(rupimanagerData.getCategoryName()) == 0)
                            {
                                // change category name
                                rupimanagerData.addExpSuffix("-exp");
                                break;
                            }
                        }
                    }

                    AppPreferences preferences = new AppPreferences(ApplicationRupiManager.instance);
                    // Built after any renaming, so the icon file name follows the category name
                    // that is actually exported.
                    exportIconFile = new File(NavigatorDirs.getMapsImportDir(preferences.getNavigatorDirectory()), rupimanagerData.getCategoryName() + ".bmp");

                    File copyIconFile = exportIconFile;
                    File additionalCopyIconFile = null; // used to copy file on SD card
                    // On KitKat and later, an unwritable icon target is written first to a temp
                    // file and then copied over with copyWithFallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        if (!FileUtil.isWritable(exportIconFile))
                        {
                            copyIconFile = FileUtil.createTempFile("rmtmp");
                            copyIconFile.delete(); // we copy file, not create..

                            additionalCopyIconFile = exportIconFile;
                        }
                    }

                    // Identity test: only the defaultCategory object itself selects the bundled
                    // asset.
                    if (category == defaultCategory)
                    {
                        // Icon copy failures are only logged and never set errorMessage, so the
                        // export can still report success.
                        if (!FileCopier.copyAsset(ApplicationRupiManager.instance, "IconCategoryDefault.png", copyIconFile))
                        {
                            Logger.warn("Failed to copy icon to " + copyIconFile.getAbsolutePath());
                        }
                    } else
                    {
                        if (!FileCopier.copyFile(category.getFile(), copyIconFile))
                        {
                            Logger.warn("Failed to copy icon " + category.getFile().getAbsolutePath() + " to " + copyIconFile.getAbsolutePath());
                        }
                    }

                    if (additionalCopyIconFile != null)
                    {
                        if (!FileUtil.copyWithFallback(copyIconFile, additionalCopyIconFile))
                        {
                            Logger.warn("Error using SAF or KitKat hack writing ICON into external SdCard " + copyIconFile.getAbsolutePath() + " to " + additionalCopyIconFile.getAbsolutePath());
                        }
                    }

                }

                // For a database export the target is the navigator's items file. It is copied to
                // a temp file, the records are exported into that copy, and the copy is written
                // back below only if exportRupi succeeded, so the real file is not touched by a
                // failed export.
                if (exportType == ExportConfirmDialog.TYPE_EXPORT_DB)
                {
                    exportFileOriginal = exportFile;
                    exportFile = FileUtil.createTempFile("items.rm.db");
                    // If this first copy fails, the export is skipped and only the copy error is
                    // reported.
                    if (!FileUtil.copyWithFallback(exportFileOriginal, exportFile))
                    {
                        errorMessage = "Error copying file " + exportFileOriginal.getAbsolutePath() + " to " + exportFile.getAbsolutePath();
                    }

                } else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // Other targets are redirected to a temp file only when they are not writable;
                    // a writable target is written in place and exportFileOriginal stays null.
                    if (!FileUtil.isWritable(exportFile))
                    {
                        exportFileOriginal = exportFile;
                        exportFile = FileUtil.createTempFile("rmtmp");
                        exportFile.delete();
                    }
                }

                // The format comes from sourceType and the destination from file, and both are set
                // on the exported object before exportRupi is called.
                if (errorMessage == null)
                {
                    // export records for different file formats...
                    rupimanagerData.sourceType = exportType;
                    rupimanagerData.file = exportFile;
                    // On failure, the exported object's own errorMessage becomes the reported
                    // text.
                    if (!RupiObject.exportRupi(rupimanagerData)) {
                        errorMessage = rupimanagerData.errorMessage;
                    }
                }

                // exportFileOriginal is non-null only when a temp file was used, so this step
                // copies the result to the real destination; a failure here is reported even
                // though the export itself succeeded.
                if (errorMessage == null && exportFileOriginal != null)
                {
                    // copy the temporary file to the original destination
                    if (!FileUtil.copyWithFallback(exportFile, exportFileOriginal))
                    {
                        errorMessage = "Error using Lollipop SAF or KitKat hack writing into external SdCard - from " + exportFile.getAbsolutePath() + " to " + exportFileOriginal.getAbsolutePath();
                    }
                }

                // Only a successful database export marks the import screen for reloading.
                if (errorMessage == null && exportType == ExportConfirmDialog.TYPE_EXPORT_DB)
                {
                    ImportFragment.markForReload();
                }

                sHandler.obtainMessage(0, errorMessage).sendToTarget();
            } catch (Exception e)
            {
                Logger.error(e);
                // The text includes the exception's message and its class name, so a failure is
                // identified even when getMessage returns null.
                String errorMessage = "In Thread Export : " + e.getMessage() + "\n\nException : " + e.getClass().getName();
                sHandler.obtainMessage(0, errorMessage).sendToTarget();
            }
        }
    }


    /**
     * Configured through configure before show. Because its settings are static,
     * OverwriteConfirmDialog reads the same values, and configuring a new dialog replaces them for
     * any dialog still open.
     */
    public static class ExportConfirmDialog extends DialogFragment
    {
        /**
         * Aliases of the RupiObject format codes; showExportDialog switches on them and
         * ExportThread passes the chosen one to the exporter.
         */
        private final static int TYPE_EXPORT_RUPI = RupiObject.RUPI;
        private final static int TYPE_EXPORT_TXT = RupiObject.TEXT;
        private final static int TYPE_EXPORT_KML = RupiObject.KML;
        private final static int TYPE_EXPORT_DB = RupiObject.DBS;
        private final static int TYPE_EXPORT_GPX = RupiObject.GPX;
        private final static int TYPE_EXPORT_OV2 = RupiObject.OV2;
        /**
         * Shared by all instances and by OverwriteConfirmDialog, and written only by configure.
         */
        static File exportFile = null;
        static int exportType = 0;
        static boolean keepIcon = false;
        static LazyBitmap category = null;

        /**
         * Second prompt, shown when the target file already exists; OK starts the export with the
         * stored settings.
         */
        public static class OverwriteConfirmDialog extends DialogFragment
        {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.lbl_warning).setMessage(getString(R.string.lbl_overwrite_file) + " " + exportFile.getAbsolutePath());
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        ((ActivityRupiManager) getActivity()).getExportFragment().startExport(exportType, exportFile, category, keepIcon);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                return builder.create();
            }
        }

        /**
         * An instance method that writes static fields, so whichever dialog is configured last
         * sets the values every open dialog will use.
         */
        public void configure(File file, int type, LazyBitmap category, boolean iconKeep)
        {
            exportFile = file;
            exportType = type;
            ExportConfirmDialog.category = category;
            keepIcon = iconKeep;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final ExportFragment fragment = ((ActivityRupiManager) getActivity()).getExportFragment();
            // Database exports write into the navigator's items file, so this branch offers OK
            // only when there is at least one POI, and Restore only when a backup exists.
            if (exportType == TYPE_EXPORT_DB)
            {
                builder.setTitle(R.string.lbl_confirm_export).setMessage(getString(R.string.msg_export_to_db_warn));
                // With an empty list no OK button is added, which leaves Cancel and possibly
                // Restore.
                if (ActivityRupiManager.sharedRupi.poiList.size() > 0)
                {
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int poiCount = ActivityRupiManager.sharedRupi.poiList.size();
                            // The limit is inclusive: 5000 POIs export, while 5001 show the error
                            // dialog and stop.
                            if (poiCount > 5000)
                            {
                                ErrorDialog d = new ErrorDialog();
                                ErrorDialog.setErrorFile(exportFile);
                                ErrorDialog.setErrorMessage(getString(R.string.lbl_export_failed) + ":" + getString(R.string.msg_too_much_pois) + " 5000");
                                d.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
                                return;
                            }
                            // A backup of the items database must already exist or be made now; if
                            // backupDatabase fails it shows a toast and no export starts.
                            if (fragment.backupDatabase())
                            {
                                fragment.startExport(exportType, exportFile, category, keepIcon);
                            }
                        }
                    });
                }
                // Called with true it only checks that the backup file exists, so building the
                // dialog changes nothing on disk.
                if (fragment.restoreDatabase(true))
                {
                    builder.setNeutralButton(R.string.btn_restore, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Passing false performs the restore, and the screen is redrawn only
                            // if the restore succeeded.
                            if (fragment.restoreDatabase(false))
                            {
                                fragment.refreshUi();
                            }
                        }
                    });
                }
            } else
            {
                builder.setTitle(R.string.lbl_confirm_export).setMessage(getString(R.string.lbl_export_to_file) + " " + exportFile.getAbsolutePath());
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // An existing file is overwritten only after the user confirms in the
                        // second dialog.
                        if (exportFile.exists())
                        {
                            OverwriteConfirmDialog overwriteDialog = new OverwriteConfirmDialog();
                            overwriteDialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
                        } else
                        {
                            fragment.startExport(exportType, exportFile, category, keepIcon);
                        }
                    }
                });
            }
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Information dialog whose neutral button opens the store page through
     * ApplicationRupiManager.openStorePage.
     */
    public static class FreeVersionDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lbl_information);
            builder.setMessage(R.string.lbl_FREE_this_free_version_exports_the_first_10_poi_listed_in_poi_edit_panel);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNeutralButton(R.string.lbl_FREE_get_full_version, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    ApplicationRupiManager.openStorePage(getActivity());

                }
            });
            return builder.create();
        }
    }

    /**
     * Edits the shared category name; the entry field is prefilled with the current name and
     * limited to 64 characters.
     */
    public static class CategoryNameDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lbl_category_name);

            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.categoryname_dialog_new, new LinearLayout(getActivity()), false);
            builder.setView(layout);
            final TextView input = layout.findViewById(R.id.editText1);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(64);

            input.setText(ActivityRupiManager.sharedRupi.getCategoryName());
            input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            input.setFilters(filters);


            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Surrounding spaces are trimmed, and a name that is empty after trimming
                    // leaves the category name unchanged.
                    String newname = input.getText().toString().trim();
                    if (newname.length() > 0)
                    {
                        // The sanitized name is stored, and the view is then filled with what
                        // sharedRupi returns, which also runs updateCategoryIcon through the
                        // view's TextWatcher.
                        newname = RupiObject.sanitizeName(newname);
                        ActivityRupiManager.sharedRupi.setCategoryName(newname);
                        ((ActivityRupiManager) getActivity()).getExportFragment().setCategoryName(ActivityRupiManager.sharedRupi.getCategoryName());
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Builds the target in the export directory and opens the confirm dialog, and does nothing
     * when the shared list is empty. No icon is exported from here, so category is null and
     * keepIcon is false.
     */
    private void showExportDialog(int exportType)
    {
        if (!ActivityRupiManager.sharedRupi.poiList.isEmpty())
        {
            // The name is the category name passed through replaceUnsafeChars plus a type suffix.
            // For example, if "Cafes" passes through unchanged, a GPX export is written to
            // "Cafes.exp.gpx".
            String fileName = Logger.replaceUnsafeChars(ActivityRupiManager.sharedRupi.getCategoryName()) + ".";
            switch (exportType)
            {
                case ExportConfirmDialog.TYPE_EXPORT_RUPI:
                    fileName += "exp.rupi";
                    break;
                case ExportConfirmDialog.TYPE_EXPORT_TXT:
                    fileName += "exp.txt";
                    break;
                case ExportConfirmDialog.TYPE_EXPORT_KML:
                    fileName += "exp.kml";
                    break;
                case ExportConfirmDialog.TYPE_EXPORT_GPX:
                    fileName += "exp.gpx";
                    break;
                case ExportConfirmDialog.TYPE_EXPORT_OV2:
                    fileName += "exp.ov2";
                    break;
                // TYPE_EXPORT_DB has no case here because database exports go through
                // showDbExportDialog; any unmatched code ends in .exp.unknown.
                default:
                    fileName += "exp.unknown";
                    Logger.warn("export unknown type " + exportType + " file " + fileName);
                    break;
            }
            File exportFile = new File(preferences.getExportDirectory(), fileName);
            ExportConfirmDialog confirmDialog = new ExportConfirmDialog();
            confirmDialog.configure(exportFile, exportType, null, false);
            confirmDialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
        }
    }

    /**
     * Static so that the message handler, which has no fragment, can read resources through the
     * application instance.
     */
    private static String getStringRes(int id)
    {
        return ApplicationRupiManager.instance.getString(id);
    }

    /**
     * Keeps the first backup: an existing items.rmbck.db is never overwritten, so repeated exports
     * still restore to the state before the first one. Returns true when a backup exists or the
     * copy succeeded, and shows a toast on failure.
     */
    private boolean backupDatabase()
    {
        String directory = preferences.getNavigatorDirectory();
        File dbDirectory = NavigatorDirs.getDbDir(directory);
        File backupFile = new File(dbDirectory, "items.rmbck.db");
        File navigatorDBFile = NavigatorDirs.getItemsFile(directory);
        boolean status = backupFile.exists();
        if (!status)
        {
            status = FileUtil.copyWithFallback(navigatorDBFile, backupFile);
        }
        if (!status)
        {
            Toast.makeText(ApplicationRupiManager.instance, ApplicationRupiManager.appName + " : " + getStringRes(R.string.msg_backup_fail), Toast.LENGTH_SHORT).show();
        }
        return status;
    }

    /**
     * With test true it only returns whether the backup file exists. With test false it copies the
     * backup over the items file and, on success, deletes the backup and marks the import screen
     * for reload; a toast reports the result either way. Returns false when there is no backup.
     */
    private boolean restoreDatabase(boolean test)
    {
        boolean status;
        String directory = preferences.getNavigatorDirectory();
        File dbDirectory = NavigatorDirs.getDbDir(directory);
        File backupFile = new File(dbDirectory, "items.rmbck.db");
        File navigatorDBFile = NavigatorDirs.getItemsFile(directory);
        status = false;
        if (backupFile.exists())
        {
            if (test)
            {
                status = true;
            } else
            {
                status = FileUtil.copyWithFallback(backupFile, navigatorDBFile);
                if (status)
                {
                    FileUtil.deleteFile(backupFile);
                    ImportFragment.markForReload();
                }
                Toast.makeText(ApplicationRupiManager.instance, ApplicationRupiManager.appName + " : " + getStringRes(R.string.msg_db_restore) + " " + getStringRes(status ? R.string.ok : R.string.lbl_error), Toast.LENGTH_SHORT).show();
            }
        }
        return status;
    }

    /**
     * Stops without a dialog when checkFileAccess returns false; the target is always the
     * navigator's items database.
     */
    private void showDbExportDialog()
    {
        if (!((BaseActivity)getActivity()).checkFileAccess())
        {
            return;
        }
        File navigatorDB = NavigatorDirs.getItemsFile(preferences.getNavigatorDirectory());
        ExportConfirmDialog confirmDialog = new ExportConfirmDialog();
        confirmDialog.configure(navigatorDB, ExportConfirmDialog.TYPE_EXPORT_DB, null, false);
        confirmDialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
    }

    /**
     * Exports in RUPI format to the navigator's import folder with the current category icon, and
     * the extension follows the file currently loaded. For example, if Cafes passes
     * replaceUnsafeChars unchanged, a loaded .rupix file gives Cafes.exp.rupix and any other file
     * gives Cafes.exp.rupi.
     */
    private void exportToSygic()
    {
        if (!ActivityRupiManager.sharedRupi.poiList.isEmpty())
        {
            if (!((BaseActivity)getActivity()).checkFileAccess())
            {
                return;
            }
            String fileName = Logger.replaceUnsafeChars(ActivityRupiManager.sharedRupi.getCategoryName()) + ".";
            String fileExtension;
            if (Logger.getExtension(ActivityRupiManager.sharedRupi.getFileName()).compareTo("rupix") == 0)
            {
                fileExtension = "exp.rupix";
            } else
            {
                fileExtension = "exp.rupi";
            }
            fileName += fileExtension;
            File exportFile = new File(NavigatorDirs.getMapsImportDir(preferences.getNavigatorDirectory()), fileName);
            ExportConfirmDialog confirmDialog = new ExportConfirmDialog();
            confirmDialog.configure(exportFile, ExportConfirmDialog.TYPE_EXPORT_RUPI, currentCategory, true);
            confirmDialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
        }
    }

    /**
     * Draws the star at the left of the database button, at half alpha (128 of 255) when the
     * button is disabled, and keeps the drawable already on its right. mutate keeps the alpha
     * change from reaching other users of the same drawable resource.
     */
    private void updateFavoritesIcon()
    {
        Drawable drawableIcon = ContextCompat.getDrawable(getActivity(), R.drawable.favorites_star);
        drawableIcon.mutate();
        if (exportNavigatorDbButton.isEnabled())
        {
            drawableIcon.setAlpha(255);
        } else
        {
            drawableIcon.setAlpha(128);
        }
        // Converts 36sp to pixels using the display metrics; for example, a scaled density of 2
        // gives 72 pixels.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36.0f, getResources().getDisplayMetrics());
        drawableIcon.setBounds(0, 0, size, size);
        Drawable[] drawables = exportNavigatorDbButton.getCompoundDrawables();
        final Drawable previousDrawable = drawables[2];
        // new Handler() binds to the calling thread's looper, so this method must be called on the
        // UI thread; the drawables are replaced 100 ms later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                exportNavigatorDbButton.setCompoundDrawables(drawableIcon, null, previousDrawable, null);
            }
        }, 100);
    }

    /**
     * Needs the view fields set by onCreateView. Button states are set before updateFavoritesIcon
     * and setCategoryName because both read isEnabled to choose their alpha.
     */
    private void refreshUi()
    {
        // With no POIs, every file export button and the navigator export button are disabled; the
        // database button is decided separately below.
        if (ActivityRupiManager.sharedRupi.poiList.isEmpty())
        {
            exportRupiButton.setEnabled(false);
            exportTxtButton.setEnabled(false);
            exportGpxButton.setEnabled(false);
            exportKmlButton.setEnabled(false);
            exportOv2Button.setEnabled(false);
            exportSygicButton.setEnabled(false);
        } else
        {
            // Each file format button uses the same writability test on the export directory.
            exportRupiButton.setEnabled(NavigatorDirs.isWritableDir(new File(preferences.getExportDirectory())));
            exportTxtButton.setEnabled(NavigatorDirs.isWritableDir(new File(preferences.getExportDirectory())));
            exportGpxButton.setEnabled(NavigatorDirs.isWritableDir(new File(preferences.getExportDirectory())));
            exportKmlButton.setEnabled(NavigatorDirs.isWritableDir(new File(preferences.getExportDirectory())));
            exportOv2Button.setEnabled(NavigatorDirs.isWritableDir(new File(preferences.getExportDirectory())));
            // The navigator button takes the result of prepareNavigatorDir for the configured
            // navigator directory.
            exportSygicButton.setEnabled(NavigatorDirs.prepareNavigatorDir(new File(preferences.getNavigatorDirectory())));
        }

        // The icon picker follows the navigator export button, since only that export writes the
        // icon.
        categoryIconButton.setEnabled(exportSygicButton.isEnabled());
        File navigatorDBFile = NavigatorDirs.getItemsFile(preferences.getNavigatorDirectory());
        // An existing backup keeps the database button enabled, so Restore stays reachable even
        // with no POIs; otherwise the button needs the items file to exist and the navigator
        // export to be enabled.
        boolean buttonStatus = restoreDatabase(true);
        if (!buttonStatus)
        {
            if (navigatorDBFile.exists())
            {
                buttonStatus = exportSygicButton.isEnabled();
            }
        }



        exportNavigatorDbButton.setEnabled(buttonStatus);

        updateFavoritesIcon();

        int pois = ActivityRupiManager.sharedRupi.poiList.size();
        if (ActivityRupiManager.sharedRupi.poiList.isFiltered())
        {
            // Locale.US grouping shows, for example, 12345 as 12,345.
            poiCountView.setText(String.format(Locale.US, "%,d", pois) + " " + getString(R.string.lbl_filtered));
        } else
        {
            poiCountView.setText(String.format(Locale.US, "%,d", pois) + " " + getString(R.string.lbl_unfiltered));
        }
        setCategoryName(ActivityRupiManager.sharedRupi.getCategoryName());
    }

    /**
     * Chooses the icon in priority order: a newly picked pendingCategory, then an icon registered
     * under the current category name, then lastCategory. The replaced icon is recycled only after
     * the new one is set, inside the delayed runnable, so it is not freed while still displayed;
     * errors are only logged.
     */
    private void updateCategoryIcon()
    {
        try
        {
            LazyBitmap previousCategory = null;
            if (pendingCategory != null)
            {
                // new category-picture was picked in ActivityIcons
                lastCategory = pendingCategory.duplicate();
                // The picked icon becomes both lastCategory and currentCategory, so it also serves
                // as the fallback for names with no registered icon.
                previousCategory = currentCategory;
                currentCategory = lastCategory;
                pendingCategory = null;
            } else
            {
                LazyBitmap newCategory = ActivityIcons.categoryIcons.get(categoryNameView.getText().toString());
                if (newCategory != null)
                {
                    // An icon equal to selectedCategory is not duplicated again, which keeps
                    // repeated runs with the same name from replacing the shown icon.
                    if (!newCategory.equals(selectedCategory))
                    {
                        previousCategory = currentCategory;
                        currentCategory = newCategory.duplicate();
                        selectedCategory = currentCategory;
                    }
                } else
                {
                    // No icon is recycled in this branch because previousCategory stays null.
                    currentCategory = lastCategory;
                    // Forgotten, so the looked-up icon is selected again when its name comes back.
                    selectedCategory = null;
                }
            }

            final Drawable iconDrawable;
            final LazyBitmap previousDrawable = previousCategory;

            // defaultCategory is drawn from the bundled resource, which is mutated so that its
            // alpha change stays local.
            if (currentCategory != defaultCategory)
            {
                iconDrawable = currentCategory.getDrawable();
            } else
            {
                iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_category_default);
                iconDrawable.mutate();
            }

            // Half alpha (128) marks the icon as disabled, in the same way as updateFavoritesIcon.
            if (categoryIconButton.isEnabled())
            {
                iconDrawable.setAlpha(255);
            } else
            {
                iconDrawable.setAlpha(128);
            }

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    categoryIconButton.setImageDrawable(iconDrawable);
                    if (previousDrawable != null)
                    {
                        previousDrawable.recycle();
                    }
                }
            }, 100);
        } catch (Exception e)
        {
            Logger.error(e);
        }
    }

    /**
     * Returns true when the refresh ran now. Otherwise, including when immediately is false or no
     * instance is started, it sets the flag, and refreshIfPending applies it on the next onStart.
     */
    public static boolean requestRefresh(boolean immediately)
    {
        if (immediately && sInstance != null)
        {
            sInstance.refreshUi();
            return true;
        } else
        {
            sRefreshPending = true;
            return false;
        }
    }

    /**
     * Clears the flag before refreshing, so one request causes at most one refresh.
     */
    public void refreshIfPending()
    {
        if (sRefreshPending)
        {
            sRefreshPending = false;
            refreshUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.logMethodEntry();
        // Registers this fragment's menu, whose icons item is handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logMethodEntry();

        // Read here, before any click handler or refresh can use preferences.
        preferences = BaseActivity.settings;

        View view = inflater.inflate(R.layout.fragment_export, container, false);
        categoryNameView = view.findViewById(R.id.editTextCategoryName);
        // Every change to the category name, whether typed or set in code, re-evaluates the icon
        // through updateCategoryIcon.
        categoryNameView.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateCategoryIcon();
            }

        });

        LinearLayout linearCategoryName = view.findViewById(R.id.layoutCategoryName);
        linearCategoryName.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CategoryNameDialog categoryNameDialog = new CategoryNameDialog();
                categoryNameDialog.show(getActivity().getSupportFragmentManager(), "ActivityRupiManagerDialog");
            }
        });

        poiCountView = view.findViewById(R.id.textViewNumberOfPois);
        View.OnClickListener spinnerClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                return;
            }
        };
        LinearLayout linearPoiCount = view.findViewById(R.id.layoutNumberOfPOI);

        linearPoiCount.setOnClickListener(spinnerClickListener);


        exportRupiButton = view.findViewById(R.id.buttonExportRupi);
        exportRupiButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                showExportDialog(ExportConfirmDialog.TYPE_EXPORT_RUPI);
            }
        });

        exportTxtButton = view.findViewById(R.id.buttonExportTxt);
        exportTxtButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                showExportDialog(ExportConfirmDialog.TYPE_EXPORT_TXT);
            }
        });

        exportGpxButton = view.findViewById(R.id.buttonExportGpx);
        exportGpxButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                showExportDialog(ExportConfirmDialog.TYPE_EXPORT_GPX);
            }
        });

        exportKmlButton = view.findViewById(R.id.buttonExportKml);
        exportKmlButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                showExportDialog(ExportConfirmDialog.TYPE_EXPORT_KML);
            }
        });

        exportOv2Button = view.findViewById(R.id.buttonExportOv2);
        exportOv2Button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                showExportDialog(ExportConfirmDialog.TYPE_EXPORT_OV2);
            }
        });

        exportSygicButton = view.findViewById(R.id.buttonExportToSygic);
        exportSygicButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                exportToSygic();
            }
        });

        exportNavigatorDbButton = view.findViewById(R.id.buttonExportNavigatorDB);
        exportNavigatorDbButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                showDbExportDialog();
            }
        });

        categoryIconButton = view.findViewById(R.id.buttonIconExportToSygic);
        categoryIconButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), ActivityIcons.class);
                startActivity(intent);
            }

        });
        // Opens the navigator app by its package name; when the package manager returns no launch
        // intent, a toast is shown instead.
        ImageButton launchSygicButton = view.findViewById(R.id.buttonLaunchSygic);
        launchSygicButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PackageManager manager = getActivity().getPackageManager();
                Intent i = manager.getLaunchIntentForPackage("com.sygic.aura");
                if (i == null)
                {
                    ApplicationRupiManager.showToast("Can't find navigator program !");
                } else
                {
                    startActivity(i);
                }
            }
        });
        // Forces a refreshUi on the next onStart so that the new views get their states.
        sRefreshPending = true;

        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.logMethodEntry();
        switch (item.getItemId())
        {
            case R.id.action_icons:
                Intent intent = new Intent(getActivity(), ActivityIcons.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart()
    {
        Logger.logMethodEntry();
        super.onStart();
        // Attaching before refreshIfPending lets refresh requests and export results reach this
        // instance while it is started.
        sInstance = this;
        sHandler.setFragment(this);
        refreshIfPending();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.logMethodEntry();
        // After detaching, requestRefresh only sets the pending flag, and export results produce
        // only the toast.
        sInstance = null;
        sHandler.setFragment(null);
    }
}
