package com.gmail.rupimanager.rupimanager.poi;

import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// this class manages reading a writing rupi files, called from RupiObject

class RupiFileIo {

    /**
     * Returns the next free slot in poiIndices, so recursive calls append after entries already
     * read.
     */
    private static int readPoiIndices(RandomAccessFile rupif, int[] poiIndices, int poiIndex) throws IOException {
        // read the byte containing the number of indices
        int indexCount = rupif.readUnsignedByte();

        // skip 3 bytes
        rupif.skipBytes(3);

        // walk thru the indices
        for (int i = 0; i < indexCount; ++i) {
            // skip 16 bytes
            rupif.skipBytes(16);

            // read an int
            int jumpAddr = RupiObject.swapInt(rupif.readInt());

            // save file position for next read
            long savePos = rupif.getFilePointer();

            // if positive, recursively decend down to index level
            if (jumpAddr > 0) {
                // seek to the address
                rupif.seek(jumpAddr);

                // recursively call to get down to index level
                poiIndex = readPoiIndices(rupif, poiIndices, poiIndex);
            } else { // the normal case here, read indices
                // seek to the address
                rupif.seek(jumpAddr & 0x7FFFFFFF); // clear flag bit

                // read the number of indices
                int numIndices = RupiObject.swapInt(rupif.readInt());
                // Bounds the count to the room left in poiIndices, so a corrupt count cannot
                // overrun the array.
                if (numIndices < 0 || numIndices > poiIndices.length - poiIndex) {
                    throw new IOException("Bad index count " + numIndices);
                }

                // loop numIndices times
                for (int j = 0; j < numIndices; ++j) {
                    // read the index
                    poiIndices[poiIndex] = RupiObject.swapInt(rupif.readInt());
                    ++poiIndex;
                }
            }

            // restore file position
            rupif.seek(savePos);

        }

        return poiIndex;
    }

    // read the header of a rupi file
    static RupiObject readRupi(String filename) {
        RupiObject rupi;
        rupi = new RupiObject();
        RandomAccessFile rupif = null;

        // read the file
        try {
            // get the file descriptor
            rupi.file = new File(filename);

            // save file type
            rupi.sourceType = RupiObject.RUPI;

            // open the file as random access
            rupif = new RandomAccessFile(rupi.file, "r");

            // read the 4 byte header sig
            byte[] signature = new byte[4];
            // File values are little-endian while RandomAccessFile reads big-endian, hence swapInt
            // and swapShort on every number.
            rupif.readFully(signature);

            // validate signature
            if (new String(signature).compareTo("IPUR") != 0) {
                rupif.close();
                Logger.warn("Bad header prefix " + new String(signature) + " reading file " + filename);
                rupi.errorMessage = "Bad header prefix " + new String(signature);
                return rupi;
            }

            // read the name hash, swap the byte order
            int nameHash = RupiObject.swapInt(rupif.readInt());

            // read version
            byte[] versionBytes = new byte[4];
            rupif.readFully(versionBytes);
            String versionString = new String(versionBytes);
            // Only versions 2000, 4000 and 5000 pass; anything else returns with valid still
            // false.
            if ((versionString.compareTo("2000") != 0)
                    && (versionString.compareTo("4000") != 0)
                    && (versionString.compareTo("5000") != 0)) {
                rupif.close();
                Logger.warn("Bad header version " + new String(versionString) + " reading file " + filename);
                rupi.errorMessage = "Bad header version " + new String(versionString);
                return rupi;
            }

            // read the number of records
            rupi.headerRecords = RupiObject.swapInt(rupif.readInt());

            // read the name len
            int nLen = RupiObject.swapShort(rupif.readUnsignedShort());

            // read nLen 16 char name
            int[] nBytes = new int[nLen];
            for (int i = 0; i < nLen; ++i) {
                nBytes[i] = RupiObject.swapShort(rupif.readUnsignedShort());
            }

            // save the category name
            rupi.setNameAndHash(new String(nBytes, 0, nLen), nameHash);

            // all done opening the file and reading the header
            rupif.close();

        } catch (Exception except) {

            rupi.setException(except);
            Logger.warn(" reading file " + filename + "," + except.getClass().getName() + "," + except.getMessage());
            return rupi;
        } finally {
            if (rupif != null) {
                try {
                    rupif.close();
                } catch (IOException ignore) {
                }
            }
        }

        // all done, close the file, return rupi object
        rupi.headerOnly = true;
        return rupi;
    }

    // =========== Rupi file: write ===========
    // write the rupi object to file (in rupi format)
    static boolean writeRupi(String filename, RupiObject rupi) {
        boolean retFlag = true;
        RandomAccessFile rupif = null;

        // open the file
        try {
            // clear error message
            rupi.errorMessage = "";

            // get the number of pois in array
            int poicount = rupi.poiList.size();

            // remove existing file
            (new File(filename)).delete();

            // create a new empty file
            rupif = new RandomAccessFile(filename, "rw");

            // write the 4 byte header sig, "IPUR"
            rupif.write("IPUR".getBytes("UTF-8"));

            // write the name hash, swap the byte order
            rupif.writeInt(RupiObject.swapInt(rupi.getCategoryHash()));

            // write version
            rupif.write("2000".getBytes("UTF-8"));

            // write the number of records
            int recCount = poicount + 1;
            rupif.writeInt(RupiObject.swapInt(recCount));

            // write the name len
            int nLen = rupi.getCategoryName().length();
            rupif.writeShort(RupiObject.swapShort(nLen));

            // write nLen 16 bit char name
            for (int i = 0; i < nLen; ++i) {
                // Each char is written as one UTF-16 unit, as the readers read the name back.
                rupif.writeShort(RupiObject.swapShort(rupi.getCategoryName().charAt(i)));
            }

            // write 01 00 00 00
            rupif.write(0x01);
            rupif.write(0x00);
            rupif.write(0x00);
            rupif.write(0x00);

            // write the min/max bounds
            rupif.writeInt(RupiObject.swapInt(rupi.poiList.minLon));
            rupif.writeInt(RupiObject.swapInt(rupi.poiList.maxLat));
            rupif.writeInt(RupiObject.swapInt(rupi.poiList.maxLon));
            rupif.writeInt(RupiObject.swapInt(rupi.poiList.minLat));

            // write the index jump pointer - this points to the index count that follows, flag bit set
            rupif.writeInt(RupiObject.swapInt((int) rupif.getFilePointer() + 4 | 0x80000000));

            // write the index
            rupif.writeInt(RupiObject.swapInt(poicount));

            // loop thru the POIs
            long savePos = rupif.getFilePointer();
            for (int i = 0; i < poicount; ++i) {
                rupif.writeInt(0);
            }
            int recordPositions[] = new int[poicount];

            for (int i = 0; i < poicount; ++i) {
                // save file position for current poi
                recordPositions[i] = (int) rupif.getFilePointer();

                // get POI record to be written
                Poi poi = rupi.poiList.get(i);

                // index, start at 1, use current POI index
                rupif.writeInt(RupiObject.swapInt(i + 1));

                // group hash
                rupif.writeInt(RupiObject.swapInt(rupi.getCategoryHash()));

                // flags
                rupif.write(0x01);

                // index again
                rupif.writeInt(RupiObject.swapInt(i + 1));

                // flags again
                rupif.write(0x00);

                // 4 more flag bytes
                rupif.write(0x01);
                rupif.write(0x00);
                rupif.write(0x00);
                rupif.write(0x00);

                // description len byte
                byte[] cBytes = poi.description.getBytes("UTF-8");
                // A UTF-8 byte count larger than the char count means the description has
                // non-ASCII text; that is marked 0x0F.
                if (cBytes.length > poi.description.length()) {
                    rupif.write(0x0F);
                } else {
                    rupif.write(0x00);
                }

                // number of bytes in description with flag bit set, offset is included
                rupif.writeInt(RupiObject.swapInt(cBytes.length | 0x80000000));

                // write the description
                rupif.write(cBytes);

                // write lon
                rupif.writeInt(RupiObject.swapInt(poi.lon));

                // write lat
                rupif.writeInt(RupiObject.swapInt(poi.lat));

                // write 0x80000000, byte swapped
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 0x80000000 again
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 01 00 00 00 00
                rupif.write(0x01);
                rupif.writeInt(0);

                // write another 0x80000000
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 01 00 00 00 00 again
                rupif.write(0x01);
                rupif.writeInt(0);

                // write another 0x80000000 again
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 01 00 00 00 00 again and again
                rupif.write(0x01);
                rupif.writeInt(0);

                // write another 0x80000000 again and again
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 0x80000000 again
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 01 00 00 00 00 yet again
                rupif.write(0x01);
                rupif.writeInt(0);

                // write another 0x80000000 and again
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 01 00 00 00 00 yet again
                rupif.write(0x01);
                rupif.writeInt(0);

                // write another 0x80000000 again and again
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 4 bytes ffff ffff yet again
                rupif.writeInt(0xFFFFffff);

                // write 4 bytes ffff ffff yet again
                rupif.writeInt(0xFFFFffff);

                // write 0x80000000 nine times
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));
                rupif.writeInt(RupiObject.swapInt(Integer.MIN_VALUE));

                // write 4 bytes 0000 0000
                rupif.writeInt(0x00000000);

                // write one byte 00
                rupif.write(0);
            }

            // Returns to the reserved table and overwrites the zeros with each record's start
            // offset.
            rupif.seek(savePos);
            // write the saved seek positions
            for (int i = 0; i < poicount; ++i) {
                rupif.writeInt(RupiObject.swapInt(recordPositions[i]));
            }

            // all done writing the file
            rupif.close();

            Logger.info(poicount + " pois, to file " + filename);

        } catch (Exception except) {
            rupi.setException(except);
            Logger.error("file " + filename, except);
            retFlag = false;
        } finally {
            if (rupif != null) {
                try {
                    rupif.close();
                } catch (IOException ignore) {
                }
            }
        }

        return retFlag;
    }
    // =========== Rupi file: write ===========

    // =========== Rupi file: read full ===========

    // read the entire file, including POI's
    protected static RupiObject readRupiFull(String filename) {
        RupiObject rupi;
        rupi = new RupiObject();
        RandomAccessFile rupif = null;

        try {
            // get the file descriptor
            rupi.file = new File(filename);

            // save file type
            rupi.sourceType = RupiObject.RUPI;

            // open the file as random access
            rupif = new RandomAccessFile(rupi.file, "r");

            // read the 4 byte header sig
            byte[] signature = new byte[4];
            rupif.readFully(signature);

            // read the name hash, swap the byte order
            int nameHash = RupiObject.swapInt(rupif.readInt());

            // read version
            byte[] versionBytes = new byte[4];
            rupif.readFully(versionBytes);

            // read the number of records
            rupi.headerRecords = RupiObject.swapInt(rupif.readInt());

            // read the name len
            int nLen = RupiObject.swapShort(rupif.readUnsignedShort());

            // read nLen 16 char name
            int[] nBytes = new int[nLen];
            for (int i = 0; i < nLen; ++i) {
                nBytes[i] = RupiObject.swapShort(rupif.readUnsignedShort());
            }

            // save the category name
            rupi.setNameAndHash(new String(nBytes, 0, nLen), nameHash);

            // skip 6 bytes if version 4000
            if (versionBytes[0] == '4') {
                rupif.readFully(new byte[6]);
            }

            // get all nodes in index, each index entry takes 4 bytes of the file
            if (rupi.headerRecords < 0 || rupi.headerRecords > rupif.length() / 4) {
                rupif.close();
                throw new IOException("Bad record count " + rupi.headerRecords);
            }
            int[] poiIndices;
            poiIndices = new int[rupi.headerRecords];
            int poiCount = readPoiIndices(rupif, poiIndices, 0);

            // loop thru the poi indices
            for (int i = 0; i < poiCount; ++i) {
                // seek to the poi
                rupif.seek(poiIndices[i]);

                // skip 8 bytes
                rupif.readInt();
                rupif.readInt();

                // skip 1 byte
                rupif.readUnsignedByte();

                // skip 4 bytes
                rupif.readInt();

                // skip 6 bytes
                rupif.readFully(new byte[6]);

                // read 2 bytes, length of description, then skip 2 bytes
                int msgLen = RupiObject.swapShort(rupif.readShort());
                RupiObject.swapShort(rupif.readUnsignedShort());

                // read the message
                byte[] tBytes = new byte[msgLen];
                rupif.readFully(tBytes);

                // create a new Poi object
                Poi poi = new Poi();

                // store the description
                poi.description = new String(tBytes, "UTF-8");

                // read 4 bytes, lon
                poi.lon = RupiObject.swapInt(rupif.readInt());

                // read 4 bytes, lat
                poi.lat = RupiObject.swapInt(rupif.readInt());

                // add POI to full list
                rupi.poiList.add(poi);
            }

            // close the file
            rupif.close();

        } catch (Exception except) {
            rupi.setException(except);
            Logger.error("reading file " + filename, except);
            return rupi;
        } catch (Throwable err) {
            rupi.poiList = null;
            System.gc();
            rupi.poiList = new PoiList();
            rupi.valid = false;
            rupi.errorMessage = "Out of memory";
            return rupi;
        } finally {
            if (rupif != null) {
                try {
                    rupif.close();
                } catch (IOException ignore) {
                }
            }
        }

        // Set only after all POIs are read; any exception above leaves valid false with the
        // message from setException.
        rupi.valid = true;
        return rupi;
    }
    // =========== Rupi file: read full ===========

}
