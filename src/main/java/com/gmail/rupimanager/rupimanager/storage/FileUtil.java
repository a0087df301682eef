package com.gmail.rupimanager.rupimanager.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import com.gmail.rupimanager.rupimanager.ApplicationRupiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File helpers for the storage roots, writability checks and copies/deletes that fall back to the
 * document tree granted in the settings (AppPreferences.getExtSdcardUri) on Lollipop and later.
 */
public class FileUtil {

    /**
     * Returns the storage roots (primary and removable): the app's external files directories
     * cut at "/Android/data".
     */
    public static String[] getStoragePaths() {
        Logger.logMethodEntry();
        ArrayList<String> paths = new ArrayList<String>();
        for (File dir : ContextCompat.getExternalFilesDirs(ApplicationRupiManager.instance, null)) {
            // An entry is null for a storage that is not available at the moment.
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data");
            // Only a marker after the first character counts; -1 (no marker) is skipped. Example:
            // /storage/CARD-1/Android/data/pkg/files gives /storage/CARD-1.
            if (index > 0) {
                paths.add(path.substring(0, index));
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Creates the directory and its parents when missing; throws when it cannot.
     */
    public static void ensureDir(File dir) throws IOException {
        // An existing directory is no error; mkdirs alone returns false for it.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * A directory is writable when a file can be created in it, a file when it can be opened for
     * writing; a file that did not exist before the check is removed again.
     */
    public static boolean isWritable(File file) {
        try {
            if (file.isDirectory()) {
                // The probe gets a generated suffix, so it cannot clash with a file already there.
                File test = File.createTempFile("rmtest", null, file);
                test.delete();
                return true;
            }
            boolean existed = file.exists();
            // Append mode, so an existing file keeps its content.
            OutputStream os = new FileOutputStream(file, true);
            os.close();
            // Only a file made by this check is removed; an existing one stays.
            if (!existed) {
                file.delete();
            }
            return true;
        } catch (Exception e) {
            Logger.debug("not writable: " + file.getAbsolutePath());
            return false;
        }
    }

    /**
     * Returns a file of that name in the app's cache directory, created when missing.
     */
    public static File createTempFile(String name) {
        File file = new File(ApplicationRupiManager.instance.getCacheDir(), name);
        try {
            // An existing file is kept with its content; a failure is only logged and the file is
            // still returned.
            file.createNewFile();
        } catch (IOException e) {
            Logger.error(e);
        }
        return file;
    }

    /**
     * Copies with FileCopier.copyFile; when that fails, on Lollipop and later, writes through the
     * granted document tree, creating the missing folders and the file.
     */
    public static boolean copyWithFallback(File from, File to) {
        Logger.logMethodEntry();
        if (FileCopier.copyFile(from, to)) {
            return true;
        }
        // Document trees need Lollipop; before it there is no second way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        DocumentFile document = getDocumentFile(to, true);
        if (document == null) {
            return false;
        }
        try (InputStream is = new FileInputStream(from);
             OutputStream os = ApplicationRupiManager.instance.getContentResolver().openOutputStream(document.getUri(), "wt")) {
            FileCopier.copyStream(is, os);
            os.flush();
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Deletes the file; when that fails, on Lollipop and later, deletes it through the granted
     * document tree.
     */
    public static boolean deleteFile(File file) {
        Logger.logMethodEntry();
        if (file.delete()) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        // Without create, a missing folder or file gives null and so false.
        DocumentFile document = getDocumentFile(file, false);
        return document != null && document.delete();
    }

    /**
     * Walks the granted tree (e.g. content://com.android.externalstorage.documents/tree/XXXX-XXXX%3A)
     * down to the file. The tree root stands for the storage root named by its volume id
     * (XXXX-XXXX); a file not below that root gives null. With create, missing folders and the
     * file are created.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static DocumentFile getDocumentFile(File file, boolean create) {
        Context context = ApplicationRupiManager.instance;
        String tree = new AppPreferences(context).getExtSdcardUri();
        if (tree.length() == 0) {
            return null;
        }
        try {
            Uri treeUri = Uri.parse(tree);
            // The tree document id is volume id, colon, path; "CARD-1:" gives CARD-1.
            String volumeId = DocumentsContract.getTreeDocumentId(treeUri).split(":")[0];
            String path = file.getAbsolutePath();
            String relative = null;
            for (String root : getStoragePaths()) {
                // The root's last segment must equal the volume id. The added "/" keeps
                // /storage/CARD-10/x from matching root /storage/CARD-1, and the root itself never
                // matches.
                if (new File(root).getName().equals(volumeId) && path.startsWith(root + "/")) {
                    relative = path.substring(root.length() + 1);
                    break;
                }
            }
            if (relative == null) {
                Logger.warn("No granted tree for " + path);
                return null;
            }
            DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
            // Example: /storage/CARD-1/Export/Tapas.exp.gpx gives the parts Export and
            // Tapas.exp.gpx.
            String[] parts = relative.split("/");
            // The walk stops at the first null, so a part that is missing and not created ends it
            // with null.
            for (int i = 0; i < parts.length && document != null; i++) {
                DocumentFile next = document.findFile(parts[i]);
                if (next == null && create) {
                    // Every part but the last is a folder; the last is the file.
                    if (i < parts.length - 1) {
                        next = document.createDirectory(parts[i]);
                    } else {
                        next = document.createFile("application/octet-stream", parts[i]);
                    }
                }
                document = next;
            }
            return document;
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
