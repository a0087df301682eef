/*
 * Reads a KML file into a RupiObject by streaming it through one SAX parser and handler kept in
 * static fields. parse stores the target object in the static current. The handler's callbacks
 * then add a Poi to current's poiList for each coordinate tuple found in a Point or LineString
 * inside a Placemark inside kml. In header-only mode the handler stops at the kml element with a
 * marker exception, and parse turns that into a size-based record estimate instead of an error.
 * current and headerOnly are static and shared with the handler, so each parse must finish before
 * the next one starts.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class KmlLoader {

    /**
     * Object filled by the running parse; the handler adds points to it, and parse returns it.
     */
    private static RupiObject current;
    /**
     * Copied from parse's argument so that startElement can tell whether to stop at the kml
     * element.
     */
    private static boolean headerOnly;
    private static SAXParser parser;
    private static KmlHandler handler;
    /**
     * Stays null until the first parse, and so also guards the one-time creation of parser and
     * handler.
     */
    private static SAXParserFactory parserFactory = null;

    /**
     * Parses the whole file; valid is set only when the parser reaches the end without an
     * exception.
     */
    static RupiObject load(String path) {
        return parse(path, false);
    }

    private static RupiObject parse(String path, boolean headerOnly) {
        RupiObject rupi = null;
        try {
            // Must be set before parser.parse, since startElement reads it during parsing.
            KmlLoader.headerOnly = headerOnly;
            // Lazy initialization of parsing objects
            if (parserFactory == null) {
                parserFactory = SAXParserFactory.newInstance();
                // External entities of the loaded file must not be resolved
                try {
                    // If a feature cannot be disabled, the failure is only logged and parsing goes
                    // on with the factory's defaults.
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception featureError) {
                    Logger.error(featureError);
                }
                // Created once and reused for every later file.
                parser = parserFactory.newSAXParser();
                // The handler is reused for every file; it clears its flags at each document start.
                handler = new KmlHandler();
            }
            final File inputFile = new File(path);
            rupi = new RupiObject();
            current = rupi;
            current.file = inputFile;
            current.sourceType = RupiObject.KML;
            current.setCategoryName(Logger.getBaseName(inputFile));
            // Runs the handler callbacks synchronously; points are added to current.poiList as
            // each coordinates element closes.
            parser.parse(inputFile, handler);
            // All is Ok so far
            current.valid = true;
        } catch (Exception e) {
            // Error management
            if (e.getMessage().compareTo("RMH") == 0) {
                // Header Only mode
                current.headerRecords = (int) (current.file.length() / 150L);
                // The record count above assumes about 150 bytes per point, so a 30000-byte file
                // reports 200; valid stays false in this mode.
                current.headerOnly = true;
            } else {
                // Any other failure is recorded on the object and logged, including a
                // PoiLimitException wrapped by addCoordinates.
                current.setException(e);
                Logger.error(e);
            }
        } catch (Throwable outofmemory) {
            // An error such as running out of memory drops the partly filled list and replaces it
            // with an empty one before the object is marked invalid.
            current.poiList = null;
            System.gc();
            current.poiList = new PoiList();
            current.valid = false;
            current.errorMessage = "Out of memory";
        }
        return current;
    }

    /**
     * Reads only up to the kml start element, which fills headerRecords with an estimate.
     */
    static RupiObject loadHeader(String path) {
        return parse(path, true);
    }

    /**
     * SAX handler collecting the names and coordinates of the placemarks
     */
    private static class KmlHandler extends DefaultHandler {
        /**
         * Nesting flags: each is set only while its enclosing flag holds, so a placemark counts
         * only inside kml and a name only inside a placemark.
         */
        boolean inKml = false;
        boolean inName = false;
        boolean inCoordinates = false;
        boolean inPlacemark = false;
        boolean inPoint = false;
        boolean inLineString = false;
        int coordIndex = 0;
        /**
         * The buffers grow across characters calls because SAX may split the text of one element
         * over several calls.
         */
        final StringBuilder coordText = new StringBuilder(64);
        final StringBuilder nameText = new StringBuilder(64);

        @Override
        public void startDocument() {
            // A header-only or failed parse of an earlier file may have stopped inside an element.
            inKml = inName = inCoordinates = inPlacemark = inPoint = inLineString = false;
        }

        @Override
        public void characters(final char ch[], final int start, final int length) {
            if (inCoordinates)
                coordText.append(new String(ch, start, length));
            else if (inName)
                nameText.append(new String(ch, start, length));
        }

        @Override
        public void endElement(final String namespaceURI, final String localName,
                final String qName) throws SAXException {
            // Closing tags only clear flags, except coordinates, whose complete text is turned
            // into points here.
            if (qName.compareTo("kml") == 0)
                inKml = false;
            else if (qName.compareTo("Placemark") == 0)
                inPlacemark = false;
            else if (qName.compareTo("name") == 0)
                inName = false;
            else if (qName.compareTo("Point") == 0)
                inPoint = false;
            else if (qName.compareTo("LineString") == 0)
                inLineString = false;
            else if ((qName.compareTo("coordinates") == 0) && inCoordinates) {
                // We add the POI
                addCoordinates(coordText.toString(), nameText.toString());
                // Change location mode
                inCoordinates = false;
            }
        }

        @Override
        public void startElement(final String namespaceURI, final String localName,
                final String qName, final Attributes atts) throws SAXException {
            if (qName.compareTo("kml") == 0) {
                inKml = true;
                // parse checks for the marker message RMH to tell a header-only stop from a real
                // error.
                if (headerOnly)
                    throw new SAXException("RMH");
            } else if (qName.compareTo("Placemark") == 0) {
                // Each placemark starts with the name void, which is kept when it has no name
                // element.
                nameText.setLength(0);
                nameText.append("void");
                inPlacemark = inKml;
            } else if (qName.compareTo("name") == 0) {
                nameText.setLength(0);
                inName = inPlacemark;
            } else if (qName.compareTo("Point") == 0) {
                inPoint = inPlacemark;
            } else if (qName.compareTo("LineString") == 0) {
                inLineString = inPlacemark;
            } else if (qName.compareTo("coordinates") == 0) {
                // coordIndex restarts here, so point suffixes are numbered per coordinates
                // element.
                coordText.setLength(0);
                coordIndex = 0;
                // Coordinates outside a Point or LineString of a placemark leave the flag false,
                // so endElement adds nothing for them.
                inCoordinates = inPoint | inLineString;
            }
        }

        /**
         * Each whitespace-separated tuple is parsed as "lon,lat[,alt]". The first valid point gets
         * the plain name, and later ones get a suffix, for example "Road-#2", "Road-#3".
         */
        private void addCoordinates(String coordinatesList, String poiName) throws SAXException {
            // Tuples may be separated by newlines or by spaces on one line, as KML allows; a space
            // after a comma stays inside its tuple.
            final String[] coordLines = coordinatesList.split("(?<!,)\\s+");
            // True until the first valid point of this list has taken the plain name.
            boolean noIndex = true;
            Poi poi;
            String[] coordinateValues;
            for (int i = 0; i < coordLines.length; i++) {
                // Leading whitespace makes split return an empty first entry, which is skipped
                // here.
                if ((coordLines[i].trim()).length() == 0)
                    continue;
                poi = new Poi();
                coordinateValues = Logger.split(coordLines[i], ",");
                // Tuples with fewer than two values, or whose value parseCoordinate leaves at the
                // 20000000 passed in, are logged and skipped; any altitude is ignored.
                if (coordinateValues.length >= 2) {
                    poi.lon = CoordinateUtils.parseCoordinate(coordinateValues[0],
                            20000000, false);
                    poi.lat = CoordinateUtils.parseCoordinate(coordinateValues[1],
                            20000000, true);
                    if ((poi.lon != 20000000) && (poi.lat != 20000000)) {
                        if (noIndex) {
                            noIndex = false;
                            poi.description = poiName;
                        } else
                            poi.description = poiName + "-#" + (coordIndex + 1);
                        try {
                            // Hitting the PoiList cap throws, and wrapping it in a SAXException
                            // stops the whole parse.
                            current.poiList.add(poi);
                        } catch (PoiList.PoiLimitException e) {
                            throw new SAXException(e);
                        }
                        // Counted only for added points, so a skipped tuple leaves no gap in the
                        // suffix numbers.
                        coordIndex++;
                    } else
                        Logger.warn("kml xml parse error, tag coordinate value=" + coordLines[i]);
                } else
                    Logger.warn("kml xml parse error, tag coordinate value=" + coordLines[i]);
            }
        }
    }
}
