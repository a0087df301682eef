/*
 * Writes a RupiObject's POIs in the OV2 record layout that Ov2Reader reads: a 21-byte type 1
 * header record carrying the list's bounds, then one type 2 record per POI with coordinates and a
 * zero-terminated ISO-8859-1 name. Every int is written through swapInt. The header's length field
 * is first written as 0 and is patched with the final file size after all records are written.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class Ov2Writer {

    /**
     * Export to ov2 file format
     */
    static boolean write(String path, RupiObject rupi) {
        boolean success = true;
        RandomAccessFile randomAccessFile = null;
        try {

            rupi.errorMessage = "";

            Charset charset;
            try {
                charset = Charset.forName("ISO_8859_1");
            } catch (Exception e) {
                Logger.error(e);
                charset = Charset.defaultCharset();
            }
            final File outputFile = new File(path);
            outputFile.delete();
            // Deleted first because rw mode does not truncate an existing file, so a shorter
            // export would otherwise keep the old file's trailing bytes.
            randomAccessFile = new RandomAccessFile(outputFile, "rw");

            // Number of pois
            final int poisCount = rupi.poiList.size();

            // Header
            randomAccessFile.write(1);
            // Placeholder length, overwritten after the loop.
            randomAccessFile.writeInt(RupiObject.swapInt(0));
            // The bounds go in the order max lon, max lat, min lon, min lat, filling the 16 bytes
            // that Ov2Reader skips.
            randomAccessFile.writeInt(RupiObject.swapInt(rupi.poiList.maxLon));
            randomAccessFile.writeInt(RupiObject.swapInt(rupi.poiList.maxLat));
            randomAccessFile.writeInt(RupiObject.swapInt(rupi.poiList.minLon));
            randomAccessFile.writeInt(RupiObject.swapInt(rupi.poiList.minLat));

            // write pois
            Poi poi;
            for (int i = 0; i < poisCount; i++) {
                poi = rupi.poiList.get(i);
                // For example, a name Cafe is 4 bytes, which gives a record length of 18.
                randomAccessFile.write(2);
                // The record length is 13 bytes of fixed fields plus the encoded name plus a zero
                // terminator; a surrogate pair is two chars but one encoded byte.
                randomAccessFile.writeInt(RupiObject.swapInt(poi.description
                        .getBytes(charset).length + 13 + 1));
                randomAccessFile.writeInt(RupiObject.swapInt(poi.lon));
                randomAccessFile.writeInt(RupiObject.swapInt(poi.lat));
                randomAccessFile.write(poi.description.getBytes(charset));
                randomAccessFile.write(0x00);
            }
            // We update the file size in the header which was not known
            randomAccessFile.seek(1);
            // Position 1 is just past the header's type byte; one POI named Cafe gives 21 + 18 =
            // 39.
            randomAccessFile.writeInt(RupiObject.swapInt((int) randomAccessFile.length()));
            randomAccessFile.close();
            Logger.info(poisCount + " pois exported to ov2");
        } catch (Exception e) {
            // Error management
            success = false;
            rupi.setException(e);
            Logger.error(path, e);
        } finally {
            // Reached also after a successful close, where closing again is harmless; on failure
            // this is what releases the file.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignore) {
                }
            }
        }
        return success;
    }
}
