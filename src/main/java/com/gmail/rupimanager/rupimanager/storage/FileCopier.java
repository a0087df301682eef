/*
 * Static helpers that copy Android assets or files byte for byte through copyStream, and read a
 * text asset into a String. The copy methods log failures and return false instead of throwing;
 * streams are closed by try-with-resources.
 */
package com.gmail.rupimanager.rupimanager.storage;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileCopier {

    /**
     * Lines are rejoined with '\n', so CRLF endings become LF and every line, the last included,
     * ends with a newline. Decoding uses the platform default charset. Returns null when the asset
     * cannot be opened or read.
     */
    public static String readAssetText(Context context,
                                       String inputFileName) {
        AssetManager assetManager = context.getAssets();
        BufferedReader input;
        String line;
        String ret = null;
        StringBuilder sb = new StringBuilder();

        try (InputStream is = assetManager.open(inputFileName)) {
            input = new BufferedReader(new InputStreamReader(is));
            while ((line = input.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            ret = sb.toString();
        } catch (Exception e) {
            Logger.error(e);
        }
        return ret;
    }

    /**
     * Copies in 1 KiB chunks until read returns -1. Neither stream is closed here; closing is left
     * to the caller.
     */
    public static void copyStream(InputStream is,
                                   OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
    }

    /**
     * FileOutputStream creates or truncates toFile. A failure partway through returns false and
     * can leave a partly written file.
     */
    public static boolean copyAsset(Context context, String fromName, File toFile) {
        AssetManager assetManager;

        Logger.verbose("from =" + fromName + ", to=" + toFile.getAbsolutePath());

        assetManager = context.getAssets();
        try (InputStream is = assetManager.open(fromName);
             OutputStream os = new FileOutputStream(toFile)) {
            copyStream(is, os);
            os.flush();
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        return true;
    }


    /**
     * Same as copyAsset, but the source is a file.
     */
    public static boolean copyFile(File source, File dest) {
        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(dest)) {
            copyStream(is, os);
            os.flush();
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

}
