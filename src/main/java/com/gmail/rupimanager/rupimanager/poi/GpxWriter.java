/*
 * Writes a RupiObject's POIs as a GPX 1.0 file in UTF-8: a fixed header, a bounds element from the
 * list's min and max coordinates, then one wpt per POI with its XML-escaped description as the
 * name. It returns whether writing succeeded and leaves any error on the RupiObject.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class GpxWriter {
	
	static boolean writeGpx(String path, final RupiObject rupiObject) {
		boolean ok = true;
		RandomAccessFile out = null;
		try {
			rupiObject.errorMessage = "";
			File file = new File(path);
			// The old file is deleted first because RandomAccessFile in "rw" mode does not
			// truncate, so a shorter export would otherwise leave stale bytes at the end.
			file.delete();
			out = new RandomAccessFile(file, "rw");
			
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<gpx\n" +
					"version=\"1.0\"\n" +
					"creator=\"RupiManager\"\n" +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
					"xmlns=\"http://www.topografix.com/GPX/1/0\"\n" +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n")
					.getBytes("UTF-8"));
			
			out.write(String.format("<bounds minlat=\"%s\" minlon=\"%s\" maxlat=\"%s\" maxlon=\"%s\"/>\n",
									CoordinateUtils.formatCoordinate(rupiObject.poiList.minLat),
									CoordinateUtils.formatCoordinate(rupiObject.poiList.minLon),
									CoordinateUtils.formatCoordinate(rupiObject.poiList.maxLat),
									CoordinateUtils.formatCoordinate(rupiObject.poiList.maxLon))
									.getBytes("UTF-8"));

			final int count = rupiObject.poiList.size();
			for (int n = 0; n < count; n++) {

				Poi poi = rupiObject.poiList.get(n);
				
				// Coordinates are written in decimal degrees, so a lat of 4851234 becomes
				// "48.51234".
				out.write(String.format("<wpt lat=\"%s\" lon=\"%s\">\n",
										CoordinateUtils.formatCoordinate(poi.lat),
										CoordinateUtils.formatCoordinate(poi.lon))
										.getBytes("UTF-8"));
				
				out.write(String.format("<name>%s</name>\n",
                                        Logger.escapeXml(poi.description))
										.getBytes("UTF-8"));

				out.write("</wpt>\n"
					.getBytes("UTF-8"));

			}
			
			out.write("</gpx>\n"
					.getBytes("UTF-8"));
			// Closing again in the finally block has no effect on an already closed file.
			out.close();

			Logger.info(count + " pois exported to gpx");
		} catch (Exception e) {
			ok = false;
			rupiObject.setException(e);
			Logger.error(path, e);
		} finally {
			// On an exception the file is left partly written, but closed.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
		return ok;
	}
}
