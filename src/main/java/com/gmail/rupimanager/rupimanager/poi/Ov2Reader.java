/*
 * Reads an OV2 file into a RupiObject; the file is a sequence of records, each starting with a
 * type byte and a 4-byte length. A full read walks the records and turns each type 2 or 3 record
 * into a Poi with integer coordinates and a zero-terminated ISO-8859-1 name. Other record types
 * are skipped. Header-only mode only estimates the count from the file length. Each int read with
 * readInt is passed through RupiObject.swapInt.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class Ov2Reader {

    /**
     * Reused for names up to 256 bytes so that no array is allocated per record, while longer
     * names get their own array; being static, it is shared by every parse.
     */
    private final static byte[] buffer = new byte[256];

    static RupiObject load(String path) {
        return parse(path, false);
    }

    private static RupiObject parse(String path, boolean headerOnly) {
        RupiObject rupi = new RupiObject();
        RandomAccessFile randomAccessFile = null;
        try {
            Charset charset;
            try {
                // If this charset is unavailable, the platform default is used instead.
                charset = Charset.forName("ISO_8859_1");
            } catch (Exception e) {
                Logger.error(e);
                charset = Charset.defaultCharset();
            }

            final File inputFile = new File(path);
            rupi.file = inputFile;
            rupi.sourceType = RupiObject.OV2;
            rupi.setCategoryName(Logger.getBaseName(inputFile));
            // Starts at 1 and grows by one per POI read, so after a full read it holds the POI
            // count plus one.
            rupi.headerRecords = 1;

            randomAccessFile = new RandomAccessFile(inputFile, "r");

            if (headerOnly) {
                // Needs at least 16 bytes; the estimate assumes about 45 bytes per record, so 4500
                // bytes give 100.
                if (randomAccessFile.length() >= 4 + 3 * 4) {
                    // We do not known the exact number but estimation is quite easy
                    rupi.headerOnly = true;
                    rupi.headerRecords = (int) (randomAccessFile.length() / 45);
                } else {
                    rupi.errorMessage = "Bad file format";
                }
                randomAccessFile.close();
                return rupi;
            } else {
                byte currentRecordType;
                int currentRecordLength;
                // Ahead reading of the file
                while (randomAccessFile.getFilePointer() < randomAccessFile.length()) {
                    currentRecordType = randomAccessFile.readByte();
                    currentRecordLength = RupiObject.swapInt(randomAccessFile.readInt());
                    switch (currentRecordType) {
                        case 0x00:
                            // Skipped record type
                            randomAccessFile.skipBytes(currentRecordLength - 5);
                            break;
                        case 0x01:
                            // Header
                            randomAccessFile.skipBytes(4 * 4); // Lat/Lon max/min
                            break;
                        case 0x02:
                            // POI coded coordinates
                        case 0x03:
                            // POI(b) coded coordinates
                            final Poi poi = new Poi();
                            poi.lon = RupiObject.swapInt(randomAccessFile.readInt());
                            poi.lat = RupiObject.swapInt(randomAccessFile.readInt());
                            // 13 bytes are fixed: type, length, lon and lat; for example, length
                            // 20 leaves 7 bytes of name.
                            final int stringSize = currentRecordLength - 1 - 3 * 4;
                            // A negative size, or one running past the end of the file, aborts the
                            // read with an EOFException that is recorded through setException.
                            if ((stringSize < 0) || (stringSize > randomAccessFile.length()
                                    - randomAccessFile.getFilePointer())) {
                                throw new EOFException("Bad record length " + currentRecordLength);
                            }
                            final byte[] buffArray;
                            if (stringSize <= buffer.length) {
                                buffArray = buffer;
                            } else {
                                buffArray = new byte[stringSize];
                            }
                            randomAccessFile.readFully(buffArray, 0, stringSize);
                            int stopIndex = 0;
                            // The name ends at its first zero byte, or at the end of the record if
                            // it has none.
                            while ((stopIndex < stringSize) && (buffArray[stopIndex] != 0X00))
                                ++stopIndex;
                            poi.description = new String(buffArray, 0, stopIndex, charset);
                            rupi.poiList.add(poi);
                            ++rupi.headerRecords;
                            break;
                        default:
                            Logger.warn("Unknown record type " + currentRecordType);
                            // Unknown types are skipped the same way as type 0, so later records
                            // can still be read.
                            randomAccessFile.skipBytes(currentRecordLength - 5);
                    }
                }
            }
            randomAccessFile.close();
            rupi.valid = true;
        } catch (Exception e) {
            // Error management
            rupi.setException(e);
            Logger.error("reading file " + path, e);
        } catch (Throwable outofmemory) {
            // An error such as running out of memory replaces the partly filled list with an empty
            // one and leaves valid false.
            rupi.poiList = null;
            System.gc();
            rupi.poiList = new PoiList();
            rupi.valid = false;
            rupi.errorMessage = "Out of memory";
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignore) {
                }
            }
        }
        return rupi;
    }

    static RupiObject loadHeader(String path) {
        return parse(path, true);
    }

}
