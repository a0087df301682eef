package com.gmail.rupimanager.rupimanager.poi;

import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.File;

public class RupiObject implements Cloneable {

    // store the separator characters, used for text export
    public static final String separators[] = {"| Pipe", ", Comma", "; Semicolon", ": Colon", "\\ Backslash", "/ Slash", "^ Caret"};

    // store the file type names
    public static final String fileTypeNames[] = {"RUPI", "TEXT", "KML", "DB", "GPX", "ITF", "OV2"};

    // read every row of the navigator database, favorites included (setting db_read_full)
    public static boolean sygicFlag = false;

    public static String exportSeparator = "|";

    public static boolean dbOverwrite = false;

    // code signature values
    public static final int RUPI = 0;  // rupi native format
    public static final int TEXT = 1;   // comma, semicolon, tab, pipe delimited text
    public static final int KML = 2;  // Google kml
    public static final int DBS = 3;  // Sygic database
    public static final int GPX = 4;  // Garmin gpx
    public static final int ITF = 5;  // Tomtom itf
    public static final int OV2 = 6;  // TomTom ov2

    public File file = null;  // file descriptor
    private String categoryName = "NEW";   // display name
    /**
     * Initialised from "NEW" so a fresh object carries a name and hash that agree; setNameAndHash
     * is the only path that can set them independently.
     */
    private int categoryHash = hashName(categoryName);  // category name hash
    public int headerRecords = 0;        // number of records, from file header
    public int sourceType = TEXT;   // source file type
    public boolean headerOnly = false;   // has only the header data been read (not POI's)
    public boolean valid = false;     // is this a valid file
    public String errorMessage = "Rupi Object Empty Error Message";  // error message from file read errors
    public boolean dirty = false;   // flag for rupi object changed, but not written to file
    public PoiList poiList = new PoiList();  // list of POI's in this rupi source

    // reverse the byte order of an int
    static int swapInt(final int value) {
        // Each byte is masked after the shift, so sign extension from >> cannot leak into the
        // result. Example: 0x12345678 becomes 0x78563412.
        return (((value >> 24) & 0xff)
                | ((value >> 8) & 0xff00)
                | ((value << 8) & 0xff0000)
                | ((value << 24) & 0xff000000));
    }

    // one step of the category name hash
    private static int hashStep(int h, int c) {
        // Shifts the running hash left one byte; the top nibble that moves out of the low 28 bits
        // is folded back in below.
        int shifted = h << 8;
        // Takes bits 28..31 of h<<8 and moves them down to bits 4..7. The >>> keeps the sign bit
        // from spreading.
        int overflow = ((h << 8) & 0xf0000000) >>> 24;
        // Keeps only 28 bits before adding the code point, so the sum can carry into bit 28 at
        // most.
        shifted = (shifted & 0xfffffff) + c;

        return shifted ^ overflow;
    }

    // --- generation methods ---

    // load the category by type
    public static RupiObject loadByType(RupiObject rupi) {
        RupiObject loaded;
        String extension = Logger.getExtension(rupi.getFileName());

        // Every case must assign loaded or the method will not compile; a new type needs both a
        // case here and a reader.
        switch (rupi.sourceType) {
            // read from properly formatted rupi file
            case RUPI:
                loaded = RupiFileIo.readRupiFull(rupi.getFilePath());
                // A wrong extension only logs a warning; the file is still read as the declared
                // type.
                if (Logger.compareIgnoreCase(extension, "rupi") != 0 && Logger.compareIgnoreCase(extension, "rupix") != 0)
                    Logger.warn("TYPE_RUPI with wrong extension " + extension);
                break;

            // Falls through into TEXT on purpose, so an unknown sourceType is read as delimited
            // text after the warning.
            default:
                Logger.warn("invalid rupi.sourceType, assuming TEXT");
            case TEXT:
                // read from text file, csv files can be separated by commas, tabs, pipe or semicolon
                loaded = DelimitedFile.loadFile(rupi.getFilePath());
                if (Logger.compareIgnoreCase(extension, "txt") != 0 && Logger.compareIgnoreCase(extension, "csv") != 0 && Logger.compareIgnoreCase(extension, "asc") != 0)
                    Logger.warn("TYPE_TEXT with wrong extension " + extension);
                break;

            case KML:
                loaded = KmlLoader.load(rupi.getFilePath());
                if (Logger.compareIgnoreCase(extension, "kml") != 0)
                    Logger.warn("TYPE_KML with wrong extension " + extension);
                break;

            case DBS:
                loaded = DatabaseReader.loadDatabase(rupi.getFilePath(), sygicFlag);
                if (Logger.compareIgnoreCase(extension, "dat") != 0)
                    Logger.warn("TYPE_SYGIC_DB with wrong extension " + extension);
                break;

            case GPX:
                loaded = GpxReader.parseGpx(rupi.getFilePath());
                if (Logger.compareIgnoreCase(extension, "gpx") != 0)
                    Logger.warn("TYPE_GPX with wrong extension " + extension);
                break;

            case ITF:
                loaded = ItfReader.readItf(rupi.getFilePath());
                if (Logger.compareIgnoreCase(extension, "itf") != 0)
                    Logger.warn("TYPE_ITF with wrong extension " + extension);
                break;

            case OV2:
                loaded = Ov2Reader.load(rupi.getFilePath());
                if (Logger.compareIgnoreCase(extension, "ov2") != 0)
                    Logger.warn("TYPE_OV2 with wrong extension " + extension);
                break;
        }  // end switch on sourceType

        return loaded;
    }

    // load the correct file type by extension
    public static RupiObject openFile(File fil) {
        RupiObject rupi;

        // extract the extension from the file name
        String extension = Logger.getExtension(fil.getName());

        if (Logger.compareIgnoreCase(extension, "rupi") == 0) {
            rupi = RupiFileIo.readRupi(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "rupix") == 0) {
            rupi = RupiFileIo.readRupi(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "txt") == 0) {
            rupi = DelimitedFile.probeFile(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "csv") == 0) {
            rupi = DelimitedFile.probeFile(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "asc") == 0) {
            rupi = DelimitedFile.probeFile(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "kml") == 0) {
            rupi = KmlLoader.loadHeader(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "gpx") == 0) {
            rupi = GpxReader.parseGpxHeader(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "dat") == 0) {
            rupi = DatabaseReader.loadDatabaseHeader(fil.getAbsolutePath(), sygicFlag);
        } else if (Logger.compareIgnoreCase(extension, "itf") == 0) {
            rupi = ItfReader.readItfHeader(fil.getAbsolutePath());
        } else if (Logger.compareIgnoreCase(extension, "ov2") == 0) {
            rupi = Ov2Reader.loadHeader(fil.getAbsolutePath());
        } else {
            // Unknown extensions return null, so callers must check for null before use.
            return null;
        }

        return rupi;
    }

    // get the sanitized name for a category name
    public static String sanitizeName(String iName) {
        // Names are trimmed first, so an all-blank name becomes "void" below.
        String oName = iName.trim();
        final int namelen = oName.length();

        // check for zero length string
        if (namelen == 0) return "void";

        // get number of codepoints in the name
        final int ccnt = oName.codePointCount(0, namelen);

        // do nothing if no multi-byte chars in name
        if (ccnt == namelen) return oName;

        // replace chars outside the basic plane with '-'
        StringBuilder sb = new StringBuilder(64);
        // Walks by code point, advancing 2 chars for a surrogate pair. Example: "a😀" gives "a-",
        // one '-' for the two-char emoji.
        for (int idx = 0; idx < namelen; ) {
            final int cp = oName.codePointAt(idx);
            if (cp > 0xFFFF) {
                sb.append('-');
            } else {
                sb.appendCodePoint(cp);
            }
            idx += Character.charCount(cp);
        }
        return sb.toString();
    }

    // reverse the byte order of a 16 bit value
    static int swapShort(final int value) {
        // Only the low 16 bits are kept; any higher bits of value are dropped.
        return 0
                | ((value >> 8) & 0xff)
                | ((value << 8) & 0xff00)
                ;
    }

    // --- end of generation methods ---

    // --- operational methods ---

    // export file based on file type
    public static boolean exportRupi(RupiObject rupi) {
        boolean retFlag;

        // save in correct format based on filetype
        switch (rupi.sourceType) {
            // save in rupi native format
            case RUPI:
                retFlag = RupiFileIo.writeRupi(rupi.getFilePath(), rupi);
                break;

            // text delimited file, delimited by tab, comma, semicolon or pipe
            case TEXT:
                retFlag = DelimitedFile.writeFile(rupi.getFilePath(), rupi, exportSeparator);
                break;

            case KML:
                retFlag = KmlWriter.write(rupi.getFilePath(), rupi);
                break;

            case DBS:
                retFlag = DatabaseExporter.exportToDatabase(rupi.getFilePath(), rupi, dbOverwrite);
                break;

            case GPX:
                retFlag = GpxWriter.writeGpx(rupi.getFilePath(), rupi);
                break;

            case OV2:
                retFlag = Ov2Writer.write(rupi.getFilePath(), rupi);
                break;

            default:
                rupi.errorMessage = "Bad export type " + rupi.sourceType;
                Logger.error(rupi.errorMessage);
                retFlag = false;
                break;
        }

        return retFlag;
    }

    // format a int as a hash value
    private String formatHash(int hash) {
        return String.format("0x%08x", hash);
    }

    // generate hash value for a category name
    private static int hashName(String name) {
        // cpLen counts code points, but codePointAt takes a char index. With a surrogate pair the
        // second half is hashed again and the last chars are skipped.
        int cpLen = name.codePointCount(0, name.length());
        int h = 0;
        for (int idx = 0; idx < cpLen; ++idx) {
            final int cp = name.codePointAt(idx);
            h = hashStep(h, cp);
        }
        return h;
    }

    // truncate a category name to 64 chars max
    private static String truncateName(String name) {
        // Cuts at 64 chars, not code points, so a surrogate pair at position 63/64 can be split.
        if (name.length() > 64) {
            return name.substring(0, 64);
        }
        return name;
    }

    // get the category name
    public String getCategoryName() {
        return categoryName;
    }

    // save exception message
    public void setException(Exception exception) {
        errorMessage = exception.getMessage() + "\n\nException : " + exception.getClass().getName();
    }

    // set category name and hash directly
    void setNameAndHash(String name, int hash) {
        categoryName = name;
        categoryHash = hash;
    }

    // get the category hash value
    public int getCategoryHash() {
        return categoryHash;
    }

    // set the category name, sanitize the name, update the hash
    public void setCategoryName(String name) {
        // Sanitize before truncate, so the 64-char limit applies to the replaced text.
        String newName = sanitizeName(name);
        newName = truncateName(newName);
        categoryName = newName;
        categoryHash = hashName(newName);
    }

    public RupiObject copy() {
        RupiObject rupi;
        try {
            // Object.clone is a shallow copy: file is shared with the original. poiList is then
            // replaced so the two objects do not share POIs.
            rupi = (RupiObject) this.clone();
            rupi.poiList = new PoiList();
        } catch (Exception except) {
            Logger.error(except);
            // On a clone failure the caller gets a default object instead of a copy; the exception
            // is only logged.
            rupi = new RupiObject();
        }
        return rupi;
    }

    // add "-exp" to the category name
    public void addExpSuffix(String suffix) {
        final int slen = suffix.length();
        // Trims the name so the suffix fits within 64 chars. The length used is suffix's, but
        // "-exp" is always the text appended.
        if (categoryName.length() >= (64 - slen)) {
            categoryName = categoryName.substring(0, 64 - slen);
        }
        String newName = categoryName + "-exp";
        newName = sanitizeName(newName);
        categoryName = newName;
        categoryHash = hashName(newName);
    }

    // this method returns a Rupi object clone made from a regular clone
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // make a copy of the current rupi object, copy the first 10 records from the current source
    // also calculates headerRecords for the new copy
    public RupiObject duplicateWithRecords() {
        RupiObject rupi;
        rupi = this.copy();
        // headerRecords starts at 1 and is bumped once per POI copied, so it ends as copied POIs +
        // 1, matching writeRupi's poicount + 1.
        rupi.headerRecords = 1;
        boolean filterFlag = poiList.isFiltered();
        // The filter is cleared so get(i) indexes the full list; it is reapplied afterwards.
        if (filterFlag) poiList.clearFilter();
        try {
            // Each get that runs past the end throws and stops the copy. A list of 3 POIs gives 3
            // copies and headerRecords 4.
            rupi.poiList.add(poiList.get(0));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(1));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(2));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(3));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(4));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(5));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(6));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(7));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(8));
            ++rupi.headerRecords;
            rupi.poiList.add(poiList.get(9));
            ++rupi.headerRecords;
        } catch (Exception ignore) {
        } // do nothing
        // Reapplied even when the copy stopped early, so the source list is left filtered as
        // before.
        if (filterFlag) poiList.applySearch();
        rupi.poiList.recalculateBounds();
        return rupi;
    }

    // get only the filename from the rupi object, if file not set return "(void)"
    public String getFileName() {
        return file != null ? file.getName() : "(void)";
    }

    // get only the file path from the rupi object, if not set return "(void)"
    public String getFilePath() {
        return file != null ? file.getPath() : "(void)";
    }

    // get the parent directory code, the parent dir code is always 3 char long
    // return null if not defined
    public String getParentDirCode() {
        String code = null;
        String path = getFilePath();
        // Splits on "/" only, so a path built with another separator yields no code.
        final String[] parts = Logger.split(path, "/");
        final int partcount = parts.length;
        if (partcount >= 2) {
            code = parts[partcount - 2];
            // A parent directory name that is not exactly 3 chars gives null.
            if (code.length() != 3) code = null;
        }
        return code;
    }

    // dump the object state
    @Override
    public String toString() {
        String str = "";
        str += "=== Rupi object dump BEGIN ===\n";
        if (!valid) {
            if (!headerOnly) {
                str += "!!!\n";
                str += "!!! NOT VALID !!! Error=" + errorMessage + "\n";
                str += "!!!\n";
            } else {
                str += "!!! HEADER ONLY !!! \n";
            }
        }
        str += "Category Name=" + categoryName + "\n";
        str += "Category Name bytes=" + Logger.toCodePointHex(categoryName) + "\n";
        str += "Category Name Hash=" + formatHash(categoryHash) + "\n";
        str += "File Name = " + getFileName() + "\n";
        str += "File Path = " + getFilePath() + "\n";
        str += "Header Records=" + headerRecords + "\n";
        str += poiList.toString() + "\n";
        str += "=== Rupi object dump END ===";
        return str;
    }

    // --- end of operational methods ---

}
