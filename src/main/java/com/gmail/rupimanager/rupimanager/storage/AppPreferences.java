/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed getters and
 * setters; each setter commits immediately through one shared Editor. When a stored value cannot
 * be read, a getter removes the key and returns a default. The directory getters also compute a
 * default from NavigatorDirs and store it, and getIconsDirectory then copies the bundled icons
 * into that directory. applyPreferences calls the directory getters so that defaults get stored,
 * and copies the overwrite, read-full and separator settings into RupiObject static fields.
 */
package com.gmail.rupimanager.rupimanager.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.gmail.rupimanager.rupimanager.poi.RupiObject;

import java.io.File;

public class AppPreferences {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * A single Editor is created here and reused by every setter; commit after each change writes
     * synchronously.
     */
    private final SharedPreferences.Editor editor;

    /**
     * The editor is obtained here but committed only in the setters, so the commit lint check does
     * not apply.
     */
    @SuppressLint("CommitPrefEdits")
    public AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.context = context;
    }

    /**
     * Copies the "nomedia" asset to .nomedia, which tells Android's media scanner to skip the
     * directory, and then every file in the "icons" asset folder. A failed copy makes the result
     * false, but the remaining files are still copied.
     */
    private boolean copyIcons(File iconsPath) {
        boolean success = true;
        try {
            File toFile;
            toFile = new File(iconsPath, ".nomedia");
            success &= FileCopier.copyAsset(context, "nomedia", toFile);

            AssetManager assetManager = context.getAssets();
            String[] files = assetManager.list("icons");
            for (String fileName : files) {
                toFile = new File(iconsPath, fileName);
                success &= FileCopier.copyAsset(context, "icons/" + fileName, toFile);
            }

        } catch (Exception e) {
            Logger.error(e);
            success = false;
        }
        if (!success) {
            Logger.warn("Failed to copy Icons to " + iconsPath.getAbsolutePath());
        }

        return success;
    }

    /**
     * When no navigator path is stored, deepScan selects findRootDir rather than findMainDir;
     * "(Empty)" is stored when neither finds a directory, so the lookup is not repeated.
     */
    private String resolvePrefPath(boolean deepScan) {
        String prefPath;
        File dir;

        Logger.logMethodEntry();

        // A stored value of the wrong type makes getString throw; the key is then removed and the
        // path is resolved afresh.
        try {
            prefPath = prefs.getString("navigator_directory", null);
        } catch (Exception e) {
            prefPath=null;
            editor.remove("navigator_directory");
            editor.commit();
        }
        Logger.info("initial prefPath = " + prefPath);
        if (prefPath == null) {
            if (deepScan) {
                dir = NavigatorDirs.findRootDir();
            } else {
                dir = NavigatorDirs.findMainDir();
            }
            if (dir == null) {
                // Stored "(Empty)" is returned on later calls without scanning again;
                // clearNavigatorDirectory removes it to force a new scan.
                prefPath = "(Empty)";
            } else {
                prefPath = dir.getAbsolutePath();
            }
            Logger.info("final prefPath = " + prefPath);
            setNavigatorDirectory(prefPath);
        }
        Logger.debug("using navigator path = " + prefPath);
        return prefPath;
    }

    private String currentDelimiter() {
        // The first character of the separators entry at the stored index.
        return (RupiObject.separators[getSeparator()].substring(0, 1));
    }

    /**
     * Used only by clearNavigatorDirectory, so an explicit reset runs the deep scan while ordinary
     * lookups use findMainDir.
     */
    private String defaultNavigatorPath() {
        return resolvePrefPath(true);
    }

    public void applyPreferences() {
        // The getters are called for their side effect of storing defaults, and copying icons,
        // when keys are missing; their return values are discarded.
        getImportDirectory();
        getExportDirectory();
        getNavigatorDirectory();
        getIconsDirectory();
        // Mirrored into RupiObject static fields; setDbReadFull, setDbOverwrite and setSeparator
        // keep these fields in step after later changes.
        RupiObject.sygicFlag = isDbReadFull();
        RupiObject.dbOverwrite = isDbOverwrite();
        RupiObject.exportSeparator = currentDelimiter();
    }

    public void setSeparator(int separator) {
        editor.putInt("separator", separator);
        editor.commit();
        RupiObject.exportSeparator = currentDelimiter();
    }

    public void setImportDirectory(String importDirectory) {
        editor.putString("import_directory", importDirectory);
        editor.commit();
    }

    public void setDisclaimerAccepted(boolean disclaimerAccepted) {
        editor.putBoolean("disclaimer_accepted", disclaimerAccepted);
        editor.commit();
    }

    /**
     * Removes the user-settable keys, then applyPreferences stores new directory defaults at once.
     * The disclaimer, splash screen, current version and SD card URI keys are kept.
     */
    public void resetPreferences() {
        editor.remove("import_directory");
        editor.remove("export_directory");
        editor.remove("navigator_directory");
        editor.remove("separator");
        editor.remove("export_overwrite_category");
        editor.remove("icons_directory");
        editor.remove("help_mode");
        editor.remove("locale");
        editor.remove("db_overwrite");
        editor.remove("db_read_full");
        editor.commit();
        applyPreferences();
    }

    public void setCurrentVersion(int currentVersion) {
        editor.putInt("current_version", currentVersion);
        editor.commit();
    }

    public void setExportDirectory(String exportDirectory) {
        editor.putString("export_directory", exportDirectory);
        editor.commit();
    }

    public void setSplashScreen(boolean showSplashScreen) {
        editor.putBoolean("splash_screen", showSplashScreen);
        editor.commit();
    }

    /**
     * Removes the stored path and immediately resolves and stores a new one using the deep scan.
     */
    public void clearNavigatorDirectory() {
        editor.remove("navigator_directory");
        editor.commit();
        defaultNavigatorPath();
    }

    public void setNavigatorDirectory(String navigatorDirectory) {
        editor.putString("navigator_directory", navigatorDirectory);
        editor.commit();
    }

    public void setExportOverwriteCategory(boolean exportCategoryOverwrite) {
        editor.putBoolean("export_overwrite_category", exportCategoryOverwrite);
        editor.commit();
    }

    public String getImportDirectory() {
        String importDirectory = null;
        try {
            importDirectory = prefs.getString("import_directory", null);
        } catch (Exception e) {
            editor.remove("import_directory");
            editor.commit();
        }
        if (importDirectory == null) {
            // The default is persisted, so later calls return the stored value without asking
            // NavigatorDirs again.
            importDirectory = NavigatorDirs.getImportDir();
            setImportDirectory(importDirectory);
        }
        Logger.debug("using import path = " + importDirectory);
        return importDirectory;
    }

    public void setIconsDirectory(String value) {
        editor.putString("icons_directory", value);
        editor.commit();
    }

    public void setHelpMode(boolean helpMode) {
        editor.putBoolean("help_mode", helpMode);
        editor.commit();
    }

    public String getExportDirectory() {
        String exportDirectory = null;
        try {
            exportDirectory = prefs.getString("export_directory", null);
        } catch (Exception e) {
            editor.remove("export_directory");
            editor.commit();
        }
        if (exportDirectory == null) {
            exportDirectory = NavigatorDirs.getExportDir();
            setExportDirectory(exportDirectory);
        }
        Logger.debug("using export path = " + exportDirectory);
        return exportDirectory;
    }

    public void setLocale(String locale) {
        editor.putString("locale", locale);
        editor.commit();
    }

    public void setDbOverwrite(boolean overwrite) {
        editor.putBoolean("db_overwrite", overwrite);
        editor.commit();
        RupiObject.dbOverwrite = overwrite;
    }

    /**
     * An index into RupiObject.separators, defaulting to 0 when the key is absent or unreadable.
     */
    public int getSeparator() {
        int separator = 0;
        try {
            separator = prefs.getInt("separator", 0);
        } catch (Exception e) {
            editor.remove("separator");
            editor.commit();
        }
        Logger.debug("using separator = " + separator);
        return separator;
    }

    public void setExtSdcardUri(String uri) {
        editor.putString("extsdcard_uri", uri);
        editor.commit();
    }

    public void setDbReadFull(boolean sygicFlag) {
        editor.putBoolean("db_read_full", sygicFlag);
        editor.commit();
        RupiObject.sygicFlag = sygicFlag;
    }

    public boolean isDisclaimerAccepted() {
        boolean disclaimerAccepted = false;
        try {
            disclaimerAccepted = prefs.getBoolean("disclaimer_accepted", false);
        } catch (Exception e) {
            editor.remove("disclaimer_accepted");
            editor.commit();
        }
        Logger.debug("disclaimer accepted = " + disclaimerAccepted);
        return disclaimerAccepted;
    }

    public boolean isSplashScreenEnabled() {
        boolean showSplashScreen = true;
        try {
            showSplashScreen = prefs.getBoolean("splash_screen", true);
        } catch (Exception e) {
            editor.remove("splash_screen");
            editor.commit();
        }
        Logger.debug("splash enabled = " + showSplashScreen);
        return showSplashScreen;
    }

    public boolean isExportOverwriteCategory() {
        boolean exportOverwrite = false;
        try {
            exportOverwrite = prefs.getBoolean("export_overwrite_category", false);
        } catch (Exception e) {
            editor.remove("export_overwrite_category");
            editor.commit();
        }
        Logger.debug("export overwrite category enabled = " + exportOverwrite);
        return exportOverwrite;
    }

    public String getNavigatorDirectory() {
        return resolvePrefPath(false);
    }

    /**
     * prepareNavigatorDir decides whether the path is usable; resolving the path may first store a
     * default.
     */
    public boolean isNavigatorPathUsable() {
        return NavigatorDirs.prepareNavigatorDir(new File(getNavigatorDirectory()));
    }

    public String getIconsDirectory() {
        String iconsPath = null;
        try {
            iconsPath = prefs.getString("icons_directory", null);
        } catch (Exception e) {
            editor.remove("icons_directory");
            editor.commit();
        }
        if (iconsPath == null) {
            iconsPath = NavigatorDirs.getIconsDir();
            // Icons are copied only when the path is first defaulted; a path that is already
            // stored is returned without copying.
            setIconsDirectory(iconsPath);
            copyIcons(new File(iconsPath));
        }
        Logger.debug("using icons path = " + iconsPath);
        return iconsPath;
    }

    public boolean isHelpMode() {
        boolean helpMode = false;
        try {
            helpMode = prefs.getBoolean("help_mode", false);
        } catch (Exception e) {
            editor.remove("help_mode");
            editor.commit();
        }
        Logger.debug("help mode enabled = " + helpMode);
        return helpMode;
    }

    public int getCurrentVersion() {
        int currentVersion = 0;
        try {
            currentVersion = prefs.getInt("current_version", 0);
        } catch (Exception e) {
            editor.remove("current_version");
            editor.commit();
        }
        Logger.debug("using current version = " + currentVersion);
        return currentVersion;
    }

    public String getLocale() {
        String locale = null;
        try {
            // A missing key makes getString return null and trim throw. The catch then removes the
            // key, and locale stays null, so both a missing and an unreadable value end up as the
            // empty string.
            locale = prefs.getString("locale", null).trim();
        } catch (Exception e) {
            editor.remove("locale");
            editor.commit();
        }
        if (locale == null) locale = "";
        Logger.debug("using locale = " + locale);
        return locale;
    }

    public String getExtSdcardUri() {
        String uri;
        try {
            // Same pattern as getLocale: an absent or unreadable URI becomes the empty string.
            uri = prefs.getString("extsdcard_uri", null).trim();
        } catch (Exception e) {
            uri = null;
            editor.remove("extsdcard_uri");
            editor.commit();
        }
        if (uri == null) uri = "";
        Logger.debug("using ExtSdcard uri = " + uri);
        return uri;
    }

    public boolean isDbOverwrite() {
        boolean overwrite = false;
        try {
            overwrite = prefs.getBoolean("db_overwrite", false);
        } catch (Exception e) {
            editor.remove("db_overwrite");
            editor.commit();
        }
        Logger.debug("Database overwrite = " + overwrite);
        return overwrite;
    }

    public boolean isDbReadFull() {
        boolean readFull = false;
        try {
            readFull = prefs.getBoolean("db_read_full", false);
        } catch (Exception e) {
            editor.remove("db_read_full");
            editor.commit();
        }
        Logger.debug("Database read full = " + readFull);
        return readFull;
    }
}
