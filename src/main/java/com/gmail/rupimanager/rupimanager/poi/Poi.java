package com.gmail.rupimanager.rupimanager.poi;

import com.gmail.rupimanager.rupimanager.storage.Logger;

/**
 * POI data object
 */
public class Poi implements Cloneable {

    /**
     * Creates a default poi: Null island, with default name
     */
    public Poi() {
        lat = 0;
        lon = 0;
        description = "NEW";
    }

    /** The longitude coordinate of the POI stored as integer */
    public int lon;
    
    /** The latitude coordinate of the POI stored as integer */
    public int lat;
    
    /** The description (or name) of the POI */
    public String description;

    /**
     * Creates a perfect copy of the poi object
     */
    protected final Poi copy() {
        Poi poi;
        try {
            // This is a shallow copy; the name string is shared, which is harmless because strings
            // are immutable.
            poi = (Poi) super.clone();
        } catch (Exception e) {
            Logger.error(e);
            poi = new Poi();
        }
        return poi;
    }

    /**
     * Inject an external poi into this poi object values
     */
    public void copyFrom(final Poi poi) {
            lat = poi.lat;
            lon = poi.lon;
            description = poi.description;
    }

    /**
     * Returns true if the poi coordinates are valid
     */
    public boolean isValid() {
        // Both coordinates use the same integer scale as PoiList's bounds, which limit lat to
        // ±9000000 and lon to ±18000000.
        return CoordinateUtils.isValidLatitude(lat) && CoordinateUtils.isValidLongitude(lon);
    }

    /**
     * Compare poi location and returns true if both poi share the same location
     */
    public boolean isSamePosition(Poi poi) {
        // A null argument throws.
        return ((lat == poi.lat) & (lon == poi.lon));
    }

    @Override
    protected Object clone() {
        return copy();
    }

    @Override
    public String toString() {
        String out = "";
        out += "POI :";
        out += "Lat=" + CoordinateUtils.formatCoordinateWithDegree(lat) + ", ";
        out += "Lon=" + CoordinateUtils.formatCoordinateWithDegree(lon) + ", ";
        out += "Des=" + description;
        return out;
    }

}
