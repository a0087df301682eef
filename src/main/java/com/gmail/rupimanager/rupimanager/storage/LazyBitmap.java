/*
 * Holds a bitmap file and decodes it into a BitmapDrawable on the first getDrawable call, caching
 * the result until recycle frees its pixels; a later getDrawable decodes again. Two instances are
 * equal when their File objects are equal, whether or not either is loaded.
 */
package com.gmail.rupimanager.rupimanager.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Decodes a bitmap file only when first drawn and keeps it until recycle is called.
 */
public class LazyBitmap {

    /**
     * Shared by all instances: every decode reuses this one 64 KiB temporary buffer through
     * inTempStorage.
     */
    private final static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private final static byte[] decodeBuffer = new byte[65536];
    private final File file;
    private BitmapDrawable drawable = null;

    public LazyBitmap(File bitmapFile) {
        file = bitmapFile;
    }

    public LazyBitmap(String bitmapFileName) {
        file = new File(bitmapFileName);
    }

    private static BitmapDrawable decodeBitmap(String path) {
        Bitmap bm;
        BitmapDrawable result = null;

        if (path != null) {
            try {
                decodeOptions.inTempStorage = decodeBuffer;
                bm = BitmapFactory.decodeFile(path, decodeOptions);
                if (bm != null) {
                    result = new BitmapDrawable(null, bm);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return result;
    }

    public Drawable getDrawable() {
        if (drawable == null) {
            // When the file is missing, drawable stays null, so every call checks for the file
            // again until it exists.
            if (file.exists()) drawable = decodeBitmap(file.getAbsolutePath());
        }
        return drawable;
    }

    /**
     * A new instance for the same file that decodes its own bitmap, so recycling one does not
     * affect the other.
     */
    public LazyBitmap duplicate() {
        return new LazyBitmap(file);
    }

    public boolean recycle() {
        boolean returnValue;

        if (drawable != null) {
            // Frees the bitmap's pixel memory; the drawable is dropped so that the next
            // getDrawable decodes afresh.
            drawable.getBitmap().recycle();
            drawable = null;
            returnValue = true;
        } else {
            returnValue = false;
        }

        return returnValue;
    }

    public File getFile() {
        return file;
    }

    /**
     * Triggers decoding when nothing is cached, so this reports whether the file exists and can be
     * decoded, not merely whether it is already cached.
     */
    public boolean isLoaded() {
        return getDrawable() != null;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (o != null && o instanceof LazyBitmap) {
            result = getFile().equals(((LazyBitmap) o).getFile());
        } else {
            result = false;
        }
        return result;
    }
}
