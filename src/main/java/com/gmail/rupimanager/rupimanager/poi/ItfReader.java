/*
 * Reads an ITF route file into a RupiObject. After checking an eight-byte header it reads a name
 * of 16-bit characters, then, unless only the header is wanted, scans for a fixed eight-byte
 * marker and reads one block of points after each occurrence until the end of the file. Points are
 * read as byte-swapped 32-bit integers in longitude-latitude order. cleanAndNamePois then drops
 * consecutive duplicates and invalid points and renames the rest as start, checkpoints and finish.
 * Exceptions are recorded on the returned object rather than thrown.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class ItfReader {

	public static RupiObject readItf(String path) {
		return readItf(path, false);
	}

	private static RupiObject readItf(String path, boolean headerOnly) {
		RupiObject rupiObject = new RupiObject();
		RandomAccessFile in = null;
		try {
			rupiObject.file = new File(path);
			rupiObject.sourceType = RupiObject.ITF;
			in = new RandomAccessFile(rupiObject.file, "r");
			byte[] headerBytes = new byte[8];
			in.readFully(headerBytes);
			boolean valid = true;
			valid = (valid & headerBytes[0] == 0x03);
			valid = (valid & headerBytes[1] == 0x00);
			valid = (valid & headerBytes[2] == 0x40);
			valid = (valid & headerBytes[3] == 0x00);
			valid = (valid & headerBytes[4] == 0x76);
			valid = (valid & headerBytes[5] == 0x00);
			valid = (valid & headerBytes[6] == 0x37);
			valid = (valid & headerBytes[7] == 0x00);
			
			Logger.info("magic = " + Logger.formatBytes(headerBytes) + " - " + valid);

			if (!valid) {
				rupiObject.errorMessage = "Bad ITF header";
				in.close();
				return rupiObject;
			}
			
			// readUnsignedShort reads big-endian, so the length and each character pass through
			// RupiObject.swapShort before use.
			int n = RupiObject.swapShort(in.readUnsignedShort());
			char naming[] = new char[n];
			
			for (int i = 0; i < n; i++) {
				naming[i] = (char)(RupiObject.swapShort(in.readUnsignedShort()));
			}
			String name = new String(naming, 0, n);
			Logger.info("name = " + name);
			// headerOnly is set only if reading stops here; valid is set only after a full read.
			rupiObject.headerOnly = headerOnly;
			rupiObject.headerRecords = 1;
			rupiObject.setCategoryName(name);
			
			if (headerOnly) {
				in.close();
				return rupiObject;
			}
			
			
			// If the marker never appears, the pointer is left at the end and no blocks are read.
			skipToCarMagic(in);
			
			while (in.length() > in.getFilePointer()) {
				readBlock(in, rupiObject);
			}
			in.close();
			
			rupiObject.valid = true;

			// Runs after valid is set because it may set valid back to false when it drops an
			// invalid POI.
			cleanAndNamePois(rupiObject);
		} catch (Exception e) {
			rupiObject.setException(e);
			if (headerOnly) 
				Logger.error(rupiObject.errorMessage);
			else
				Logger.error("reading file " + path, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
		return rupiObject;
	}
	
	private static final int headerTable[] = {
			50348032,
			1979725568,
	};

	private static final int decodeTable[] = {
			50356992,
			1627419136,
			0,
			0,
			0,
			0,
			-2089590960,
			1009259528,
			32831,
			-1883081409,
			-1007327169,
			-1371053761,
			-842249153,
			858993471,
			32831,
			2008973119,
			-293830849,
			-293830849,
			1681620799,
			1681620799,
			50332417,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
	};
	

	private static void logCoordinate(int coordinate) {
		// Logs the swapped value as degrees, padded to ten characters, next to the raw hex.
		Logger.info(String.format("%10s", CoordinateUtils.formatCoordinateWithDegree(RupiObject.swapInt(coordinate))) + " = " + String.format("0x%08x", coordinate));
	}
	
	public static RupiObject readItfHeader(String path) {
		return readItf(path, true);
	}

	private static void cleanAndNamePois(RupiObject rupiObject) {

		// After a removal the same index is checked again, against the entry moved into it; the
		// last entry has no next one but is still checked for validity.
		for (int i = 0; i < rupiObject.poiList.size(); i++) {
			Poi currentPoi = rupiObject.poiList.get(i);
			Poi nextPoi = i + 1 < rupiObject.poiList.size() ? rupiObject.poiList.get(i+1) : null;
			// Example: positions A, A, B first drop the second A, then recheck index 0 against B,
			// and keep both.
			if (nextPoi != null && currentPoi.isSamePosition(nextPoi)) {
				Logger.info("REMOVED dupe " + nextPoi);
				rupiObject.poiList.remove(nextPoi);
				i--;
			} else if (!currentPoi.isValid()) {
				Logger.error("Found invalid POI " + currentPoi);
				rupiObject.poiList.remove(currentPoi);
				rupiObject.errorMessage = "Found invalid POI " + currentPoi;
				rupiObject.valid = false;
				i--;
			}
		}
		
		rupiObject.headerRecords = rupiObject.poiList.size() + 1;
		
		for (int i = 0; i < rupiObject.poiList.size(); i++) {
			Poi currentPoi = rupiObject.poiList.get(i);
			// Each description keeps its 1-based position: three POIs become Start #1, Checkpoint
			// #2 and Finish #3, and a single POI is just Start #1.
			if (i == 0) {
				currentPoi.description = "Start #" + (i+1);
			} else if (i == rupiObject.poiList.size() - 1){
				currentPoi.description = "Finish #" + (i+1);
			} else {
				currentPoi.description = "Checkpoint #" + (i+1);
			}
		}
	}

	private static void skipToCarMagic(RandomAccessFile in)
			throws IOException {
		// Matching goes byte by byte; on a mismatch the byte just read becomes the next candidate
		// start without reading another, so a marker that begins right after a partial match is
		// still found.
		if (in.length() > in.getFilePointer()) {
			int byt = in.readUnsignedByte();
			while (in.length() > in.getFilePointer()) {
				if (byt == 0x03) {
					byt = in.readUnsignedByte();
					if (byt == 0x00) {
						byt = in.readUnsignedByte();
						if (byt == 0x63) {
							byt = in.readUnsignedByte();
							if (byt == 0x00) {
								byt = in.readUnsignedByte();
								if (byt == 0x61) {
									byt = in.readUnsignedByte();
									if (byt == 0x00) {
										byt = in.readUnsignedByte();
										if (byt == 0x72) {
											byt = in.readUnsignedByte();
											if (byt == 0x00) {
												Logger.info("found ?CAR magic");
												return;
											}
										}
									}
								}
							}
						}
					}
				} else {
					byt = in.readUnsignedByte();
				}
			}
		}
	}

	private static void readBlock(RandomAccessFile in, RupiObject rupiObject) throws PoiList.PoiLimitException, IOException {
		Logger.info("ReadBlock");

		int blockType = in.readInt();
		Logger.info(String.format("0x%08x", blockType) + " : BlockType");
		// The two known block types differ in the order of their two points and three extra
		// integers, which are only logged; any other value means the block starts directly with a
		// point.
		switch(blockType) {
			case 0x33465449:
				Logger.info("TYPE 2A" + " - 0x" + Integer.toHexString(blockType));
				readPoint(in, rupiObject);
				logCoordinate(in.readInt());
				logCoordinate(in.readInt());
				readPoint(in, rupiObject);
				logCoordinate(in.readInt());
				break;
			case 0x32465449:
				Logger.info("TYPE 2b" + " - 0x" + Integer.toHexString(blockType));
				readPoint(in, rupiObject);
				readPoint(in, rupiObject);
				logCoordinate(in.readInt());
				logCoordinate(in.readInt());
				logCoordinate(in.readInt());
				break;
			default:
				Logger.info("TYPE 1");
				// no block type marker: rewind and read the points directly
				in.seek(in.getFilePointer() - 4L);
				readPoint(in, rupiObject);
				readPoint(in, rupiObject);
				Logger.info(String.format("0x%08x", in.readInt()));
				Logger.info(String.format("0x%08x", in.readInt()));
				break;
		}
		Logger.info("end of BlockType");

		// Each block ends by moving past the next marker, so the next readBlock starts right after
		// one, or the loop in readItf ends at the end of the file.
		skipToCarMagic(in);
		Logger.info("end of ReadBlock");
	}

	private static void readPoint(RandomAccessFile in, RupiObject rupiObject) throws PoiList.PoiLimitException, IOException {
		int lon = in.readInt();
		logCoordinate(lon);
		int lat = in.readInt();
		logCoordinate(lat);
		Poi poi = new Poi();
		poi.lat = RupiObject.swapInt(lat);
		poi.lon = RupiObject.swapInt(lon);
		// Points get a running number from headerRecords, which the header step set to 1, so the
		// first is "#1"; cleanAndNamePois later replaces these names.
		poi.description = "#" + rupiObject.headerRecords++;
		rupiObject.poiList.add(poi);
	}
}
