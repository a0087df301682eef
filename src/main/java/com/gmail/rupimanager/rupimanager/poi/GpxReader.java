/*
 * Parses GPX waypoints into a RupiObject with a SAX parser, or in header mode stops at the gpx
 * element and estimates the record count from the file size. The factory, parser and handler are
 * built on the first call and reused afterwards. Each call sets the static headerOnly and
 * currentRoute fields, which the nested handler reads while parsing, so one parse must finish
 * before the next begins. The handler collects each wpt's lat and lon attributes and the text of
 * its name element, then adds a Poi when the wpt closes.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class GpxReader {

	private static boolean headerOnly;
	private static SAXParserFactory parserFactory = null;
	private static SAXParser parser;
	private static GpxHandler handler;
	private static RupiObject currentRoute;

	static RupiObject parseGpx(String path) {
		return parseGpx(path, false);
	}

	private static RupiObject parseGpx(String path, boolean headerOnly) {
		try {
			GpxReader.headerOnly = headerOnly;
			
			if (parserFactory == null) {
				parserFactory = SAXParserFactory.newInstance();
				try {
					// Turns off loading of external entities referenced by the parsed file.
					parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception featureException) {
					// parser does not support these features
				}
				parser = parserFactory.newSAXParser();
				handler = new GpxHandler();
			}
			File file = new File(path);
			currentRoute = new RupiObject();
			currentRoute.file = file;
			currentRoute.sourceType = RupiObject.GPX;
			currentRoute.setCategoryName(Logger.getBaseName(file));
			parser.parse(file, handler);
			currentRoute.valid = true;
		} catch (Exception e) {
			// "RMH" is thrown by the handler to stop after the header
			if (e.getMessage().compareTo("RMH") == 0) {
				// Header mode only estimates the count, one record per 90 bytes: a 9000-byte file
				// gives 100.
				currentRoute.headerRecords = (int) (currentRoute.file.length()/90L);
				currentRoute.headerOnly = true;
			} else {
				currentRoute.setException(e);
				Logger.error(e);
			}
		} catch (Throwable e) {
			currentRoute.poiList = null;
			System.gc();
			currentRoute.poiList = new PoiList();
			currentRoute.valid = false;
			currentRoute.errorMessage = "Out of memory";
			return currentRoute;
		}
		return currentRoute;
	}

	static RupiObject parseGpxHeader(String path) {
		return parseGpx(path, true);
	}

	private static class GpxHandler extends DefaultHandler {
		boolean insideGpx = false;
		boolean inName = false;
		boolean inWpt = false;
		int lat;
		int lon;
		/**
		 * Collects the name text across possibly several characters() calls.
		 */
		final StringBuilder text = new StringBuilder(64);

		@Override
		public void characters(char ch[], int start, int length) {
			if (inName) {
				text.append(new String(ch, start, length));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.compareTo("gpx") == 0) {
				insideGpx = false;
			} else if (qName.compareTo("wpt") == 0) {
				Poi poi = new Poi();
				poi.lat = lat;
				poi.lon = lon;
				poi.description = text.toString();
				if (poi.isValid()) {
					try {
						currentRoute.poiList.add(poi);
					} catch (PoiList.PoiLimitException e) {
						// A full PoiList is wrapped because a SAX callback may only throw
						// SAXException.
						throw new SAXException(e);
					}
				} else {
					Logger.error("Ingored invalid POI " + poi);
				}
				inWpt = false;
			} else if (qName.compareTo("name") == 0) {
				inName = false;
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (qName.compareTo("gpx") == 0) {
				insideGpx = true;
				if (headerOnly) {
					throw new SAXException("RMH");
				}
			} else if (qName.compareTo("wpt") == 0) {
				if (insideGpx) {
					text.setLength(0);
					// A waypoint without a name element keeps "void" as its description.
					text.append("void");
					// 20000000 lies outside both valid ranges, so it marks a value that failed to
					// parse or was out of range.
					lat = CoordinateUtils.parseCoordinate(attributes.getValue("lat"), 20000000, true);
					if (lat == 20000000) {
						Logger.error("Bad latidute " + attributes.getValue("lat"));
					}
					lon = CoordinateUtils.parseCoordinate(attributes.getValue("lon"), 20000000,false);
					if (lon == 20000000) {
						Logger.error("Bad longitude " + attributes.getValue("lon"));
					}
					inWpt = true;
				}
			} else if (qName.compareTo("name") == 0) {
				if (inWpt) {
					// Name elements count only inside a wpt; all others are ignored.
					text.setLength(0);
					inName = true;
				}
			}
		}

	}
}
