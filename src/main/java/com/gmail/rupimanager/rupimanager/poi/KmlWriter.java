/*
 * Writes a RupiObject's POIs as a KML document: a fixed header with namespaces, a Document named
 * after the category, one Point placemark per POI, then the closing tags. The POIs come from
 * poiList.size and get, which follow any applied filter. Returns true on success; on any exception
 * it records the error on the object, logs it and returns false.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class KmlWriter {

    /**
     * Export to kml file format
     */
    static boolean write(String path, RupiObject rupi) {
        boolean success = true;
        RandomAccessFile randomAccessFile = null;
        try {
            // Cleared first so that a message from an earlier operation does not survive a
            // successful write.
            rupi.errorMessage = "";
            final File outputFile = new File(path);
            // Deleted first because RandomAccessFile in rw mode does not truncate an existing
            // file, so a shorter export would otherwise keep the old file's trailing bytes.
            outputFile.delete();
            randomAccessFile = new RandomAccessFile(outputFile, "rw");
            // header
            randomAccessFile
                    .write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + "<kml\nxmlns=\"http://www.opengis.net/kml/2.2\"\n"
                            + "xmlns:gx=\"http://www.google.com/kml/ext/2.2\"\n"
                            + "xmlns:kml=\"http://www.opengis.net/kml/2.2\"\n"
                            + "xmlns:atom=\"http://www.w3.org/2005/Atom\">\n").getBytes("UTF-8"));
            randomAccessFile.write(String.format("<Document>\n<name>%s</name>\n",
                    Logger.escapeXml(rupi.getCategoryName())).getBytes("UTF-8"));

            // write pois
            final int poisCount = rupi.poiList.size();
            Poi poi;
            for (int i = 0; i < poisCount; i++) {
                poi = rupi.poiList.get(i);
                // KML lists longitude before latitude, and altitude is written as 0; names are
                // escaped because they go into XML text.
                randomAccessFile.write(String
                        .format(
                                "<Placemark><name>%s</name><Point><coordinates>%s,%s,0</coordinates></Point></Placemark>\n",
                                Logger.escapeXml(poi.description), CoordinateUtils.formatCoordinate(poi.lon),
                                CoordinateUtils.formatCoordinate(poi.lat)).getBytes("UTF-8"));
            }
            // footer
            randomAccessFile.write("</Document>\n</kml>\n".getBytes("UTF-8"));
            randomAccessFile.close();
            Logger.info(poisCount + " pois exported to kml");
        } catch (Exception e) {
            // Error management
            success = false;
            rupi.setException(e);
            Logger.error(path, e);
        } finally {
            // If a write fails, the file is closed here.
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
