/*
 * Reads and writes point-of-interest text files in which each record holds longitude, latitude and
 * a free-text description, separated by one delimiter character. readFile opens the file twice.
 * The first pass settles the delimiter from the first or second non-comment line: either that line
 * already parses as a record under one of the known separators, or it is an explicit "Delimiter=x"
 * line. The second pass starts again from the top and parses every line with parseRecord.
 * writeFile emits a "Delimiter=" header and one line per Poi, so its output can be read back by
 * loadFile.
 */
package com.gmail.rupimanager.rupimanager.poi;

import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

class DelimitedFile {

    /**
     * Takes fields 0 and 1 as longitude and latitude and joins every later field, trimmed and
     * separated by single spaces, into the description. Returns null when there are fewer than two
     * fields, a coordinate is rejected or any exception occurs. For example, fields "8.5", "47.3",
     * "Cafe", " Main St" give the description "Cafe Main St".
     */
    private static Poi parseRecord(String line, String sep) {
        Poi poi = null;
        Poi wpt;
        String[] fields;
        wpt = new Poi();
        fields = Logger.split(line, sep);
        if (fields.length >= 2) {
            try {
                // The same value is passed to parseCoordinate and then compared against the
                // result, so a result equal to it means the field could not be parsed, and the
                // whole line is rejected.
                wpt.lon = CoordinateUtils.parseCoordinate(fields[0], -20000000, false);
                if (wpt.lon == -20000000) {
                    Logger.info("invalid input file line " + line);
                    return poi;
                }
                wpt.lat = CoordinateUtils.parseCoordinate(fields[1], -20000000, true);
                if (wpt.lat == -20000000) {
                    Logger.info("invalid input file line " + line);
                    return poi;
                }
                wpt.description = "";
                for (int i = 2; i < fields.length; i++) {
                    wpt.description = wpt.description + fields[i].trim() + " ";
                }
                wpt.description = Logger.stripQuotes(wpt.description.trim());
                // The second trim removes any whitespace left at either end after stripQuotes has
                // run.
                wpt.description = wpt.description.trim();
                poi = wpt;
            } catch (Exception e) {
                Logger.info("invalid input file line " + line + " : Exception " + e);
            }
        } else {
            Logger.info("invalid input file line " + line);
        }
        return poi;
    }

    /**
     * Full read: poiList receives every line that parses, and valid is set to true only when the
     * parse loop finishes without an exception.
     */
    static RupiObject loadFile(String path) {
        return readFile(path, false);
    }

    /**
     * With headerOnly true only the header is probed and an estimated record count is returned;
     * otherwise every record is parsed into poiList.
     */
    private static RupiObject readFile(String path, boolean headerOnly) {
        FileInputStream input = null;
        BufferedReader br = null;
        RupiObject rupiObject = new RupiObject();
        Poi wpt;
        String line;
        String delimiterValue;
        String delimiterLine;
        // 64 KiB read buffer for the BufferedReader in both passes.
        final int inputBufferSize = 65536;

        try {
            rupiObject.file = new File(path);
            rupiObject.sourceType = RupiObject.TEXT;
            input = new FileInputStream(rupiObject.file);
            // EncodingDetectReader consumes a Unicode byte-order mark if one is present and
            // otherwise decodes as UTF-8.
            br = new BufferedReader(new EncodingDetectReader(input, "UTF-8"), inputBufferSize);
            rupiObject.setCategoryName(Logger.getBaseName(rupiObject.file));
            line = readDataLine(br); // 1st line
            // The first data line may itself be a record, with the delimiter guessed from it, or
            // an explicit Delimiter= line. If it is neither, an error message is recorded, but the
            // second line still gets one more try.
            delimiterValue = parseDelimiterLine(line);
            if (delimiterValue == null) {
                Logger.warn("invalid delimiter definition in first file line " + line + " : reading file " + path);
                rupiObject.errorMessage = "Invalid delimiter line : " + abbreviateLine(line);
                line = readDataLine(br);
                delimiterValue = parseDelimiterLine(line);
            }
            // With no delimiter from either line, the object is returned before the valid = true
            // step, carrying the error message from the first failure.
            if (delimiterValue == null) {
                Logger.warn("invalid delimiter definition in second file line " + line + " : reading file " + path);
                br.close();
                return rupiObject;
            }
            // Clearing the message records that a delimiter was found, even if it came from the
            // second line.
            rupiObject.errorMessage = "";
            br.close();
            // Reopened so that the second pass starts at the first line again. A first line that
            // was a data record is parsed as a record; a Delimiter= line fails parseRecord and is
            // only logged.
            input = new FileInputStream(rupiObject.file);
            br = new BufferedReader(new EncodingDetectReader(input, "UTF-8"), inputBufferSize);
            if (headerOnly) {
                line = readDataLine(br); // 1st line
                // The delimiter is guessed again only to pick a representative sample line: if the
                // first line does not parse as a record, the second line is used instead.
                delimiterLine = guessDelimiter(line);
                if (delimiterLine == null) line = readDataLine(br); // 2nd line
                // Estimated record count is the file size in bytes divided by the sample line's
                // length in characters, plus one. For example, a 10000-byte file with a
                // 40-character line gives 250 + 1 = 251.
                rupiObject.headerRecords = (int) (rupiObject.file.length() / line.length()) + 1;
                rupiObject.headerOnly = true;
                return rupiObject;
            }
            // Starts at 1 and is incremented once per accepted record, which is why the logged
            // count subtracts one.
            rupiObject.headerRecords = 1;
            while (true) {
                line = readDataLine(br);
                if (line == null) break;
                wpt = parseRecord(line, delimiterValue);
                if (wpt == null) {
                    Logger.warn("invalid input file line " + line + " : reading file " + path);
                } else {
                    rupiObject.poiList.add(wpt);
                    rupiObject.headerRecords++;
                }
            }
            Logger.info((rupiObject.headerRecords - 1) + " records");
            br.close();
        } catch (Exception e) {
            // In header mode only the error message is logged, as a warning; a full read logs the
            // exception itself.
            rupiObject.setException(e);
            if (headerOnly) {
                Logger.warn(rupiObject.errorMessage);
            } else {
                Logger.error(path, e);
            }
            return rupiObject;
        } catch (Throwable t) {
            rupiObject.poiList = null;
            System.gc();
            rupiObject.poiList = new PoiList();
            rupiObject.valid = false;
            rupiObject.errorMessage = "Out of memory";
            return rupiObject;
        } finally {
            // Closes the reader on every return, including the header probe and the error paths.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
        }

        // Reached only after the full parse loop; every early return skips this line.
        rupiObject.valid = true;
        return rupiObject;
    }

    /**
     * Returns the next line trimmed, skipping empty lines and lines starting with ';', or null at
     * end of stream.
     */
    private static String readDataLine(BufferedReader br) throws IOException {
        String line;

        while (true) {
            line = br.readLine();
            if (line == null) return line;
            line = line.trim();
            if (!line.startsWith(";") && line.length() > 0) return line;
        }
    }

    /**
     * The old file is deleted first because RandomAccessFile in "rw" mode overwrites in place and
     * would leave stale bytes past the new end. Output is UTF-8 without a byte-order mark. Returns
     * true only after every Poi has been written.
     */
    static boolean writeFile(String path, RupiObject rupiObject, String delimiter) {

        RandomAccessFile output = null;
        boolean success = false;

        try {
            rupiObject.errorMessage = "";
            final File file = new File(path);
            file.delete();
            output = new RandomAccessFile(file, "rw");
            String line;
            // Header in the explicit form that parseDelimiterLine accepts.
            line = "Delimiter=" + delimiter + "\n";
            output.write(line.getBytes("UTF-8"));

            Poi wpt;
            int n = rupiObject.poiList.size();
            for (int i = 0; i < n; i++) {
                wpt = rupiObject.poiList.get(i);
                line = CoordinateUtils.formatCoordinate(wpt.lon) + delimiter;
                line += CoordinateUtils.formatCoordinate(wpt.lat) + delimiter;
                // The description is written unquoted. If it contains the delimiter, it is split
                // on reading and rejoined with spaces by parseRecord.
                line += wpt.description;
                output.write((line + "\n").getBytes("UTF-8"));
            }
            output.close();
            Logger.info(n + " pois");
            success = true;
        } catch (Exception e) {
            rupiObject.setException(e);
            Logger.error(path, e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignore) {
                }
            }
        }
        return success;
    }

    /**
     * Header probe: no records are parsed, and headerRecords holds only the size-based estimate.
     */
    static RupiObject probeFile(String path) {
        return readFile(path, true);
    }

    /**
     * Tries each entry of RupiObject.separators in array order, using only its first character,
     * and returns the first one under which the line parses as a record, or null if none does.
     * When a line parses under several separators, array order decides.
     */
    private static String guessDelimiter(String inputBuffer) {
        Poi wpt;

        for (String sep : RupiObject.separators) {
            Logger.info("...guessing delimiter " + sep);
            String delimiterValue = sep.substring(0, 1);
            wpt = parseRecord(inputBuffer, delimiterValue);
            if (wpt != null) {
                Logger.info("Guessed Delimiter " + sep);
                return delimiterValue;
            }
        }
        return null;
    }

    /**
     * A line that parses as a record takes precedence over the explicit form. Otherwise the line
     * must split on '=' into exactly two parts, with the left part equal to "Delimiter" ignoring
     * case and the right part exactly one character after trimming; for example, "delimiter = ;"
     * yields ";".
     */
    private static String parseDelimiterLine(String inputBuffer) {
        String delimiterValue;
        String[] delimiter;
        String delimiterKeyword = "Delimiter";
        String equalsKeyword = "=";

        delimiterValue = guessDelimiter(inputBuffer);

        if (delimiterValue == null) {
            delimiter = Logger.split(inputBuffer, equalsKeyword);
            if (delimiter.length != 2) return null;
            if (delimiter[0].trim().toUpperCase(Locale.US).compareTo(delimiterKeyword.toUpperCase(Locale.US)) != 0)
                return null;
            if (delimiter[1].trim().length() != 1) return null;
            delimiterValue = delimiter[1].trim();
            Logger.info("Explicit Delimiter " + delimiterValue);
        }
        return delimiterValue;
    }

    /**
     * Shortens the line to its first 50 characters followed by "..." for the error message;
     * shorter lines are returned unchanged.
     */
    private static String abbreviateLine(String line) {
        line.replace("\n", " ");
        if (line.length() < 50) return line;
        return line.substring(0, 50) + "...";
    }

}
