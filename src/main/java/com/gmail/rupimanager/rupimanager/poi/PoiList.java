package com.gmail.rupimanager.rupimanager.poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import com.gmail.rupimanager.rupimanager.storage.Logger;

/**
 * List of poi
 */
public class PoiList {

    /**
     * 150000 is the limit that add enforces.
     */
    public static class PoiLimitException extends Exception {
        public PoiLimitException() {
            super("Cannot handle more than "
                    + String.format(Locale.US, "%,d", 150000) + " POIs");
        }
    }

    private final ArrayList<Poi> pois = new ArrayList<Poi>(); // Permanent mutable list of pois
    /**
     * When set, get, size, isEmpty and sort act on this subset instead of the full list.
     */
    private ArrayList<Poi> filtered = null; // Temporary filtered pois
    private ArrayList<Poi> searchResults = null; // Temporary search results

    /*
     * maximum latitude found in the list. Initialized with min value so it will automatically
     * replaced on adding the first poi
     */
    int maxLat = -9000000;
    /*
     * maximum longitude found in the list. Initialized with min value so it will automatically
     * replaced on adding the first poi
     */
    int maxLon = -18000000;

    /*
     * minimum latitude found in the list. Initialized with max value so it will automatically
     * replaced on adding the first poi
     */
    int minLat = 9000000;
    /*
     * minimum longitude found in the list. Initialized with max value so it will automatically
     * replaced on adding the first poi
     */
    int minLon = 18000000;

    /**
     * Expands the map bounds (maximum latitude and longitude, minimum latitude and longitude) with
     * the given poi location
     */
    private void expandBounds(final Poi poi) {
        // handling one unit margins
        if ((poi.lat + 1) >= maxLat) {
            maxLat = poi.lat + 1;
            if (maxLat > 9000000)
                maxLat = 9000000;
        }
        if ((poi.lat - 1) <= minLat) {
            minLat = poi.lat - 1;
            if (minLat < -9000000)
                minLat = -9000000;
        }
        if ((poi.lon + 1) >= maxLon) {
            maxLon = poi.lon + 1;
            if (maxLon > 18000000)
                maxLon = 18000000;
        }
        if ((poi.lon - 1) <= minLon) {
            minLon = poi.lon - 1;
            if (minLon < -18000000)
                minLon = -18000000;
        }
    }

    /**
     * Resets the map bounds to initialization values
     */
    private void resetBounds() {
        maxLat = -9000000;
        maxLon = -18000000;
        minLat = 9000000;
        minLon = 18000000;
    }

    /**
     * Calculates and returns the center of the list of poi
     */
    public Poi center() {
        Poi poi = new Poi();
        // Integer midpoint; on an empty list the sentinels give (0,0). The sum cannot overflow
        // within these ranges.
        poi.lat = (maxLat + minLat) / 2;
        poi.lon = (maxLon + minLon) / 2;
        return poi;
    }

    /**
     * Constructor
     */
    PoiList() {
    }

    /**
     * Returns the poi at index count i
     */
    public Poi get(int i) {
        return filtered != null ? filtered.get(i) : pois.get(i);
    }

    /**
     * Adds a new point of interest in the list
     */
    public void add(final Poi poi) throws PoiLimitException {
        // The limit counts the full list, whatever filter is applied.
        if (pois.size() >= 150000)
            throw new PoiLimitException();
        // If filtered then we add the same object to the filtered list as well
        if (filtered != null)
            filtered.add(poi);
        pois.add(poi);
        expandBounds(poi);
        // Name limitation
        if (poi.description.length() > 4096)
            poi.description = poi.description.substring(0, 4096);
    }

    /**
     * Apply search to poi list
     */
    public void search(final String text) {
        Logger.logMethodEntry();
        // reset current search
        searchResults = null;
        // A blank text leaves searchResults null, meaning no search is active.
        if (text.trim().length() != 0) {
            // Yes this a filter search
            searchResults = new ArrayList<Poi>();
            // The search always scans the full list, not the current filter.
            final String filterText = text.toUpperCase(Locale.getDefault());
            for (Poi poi : pois) {
                if (poi.description.toUpperCase(Locale.getDefault()).contains(filterText))
                    searchResults.add(poi);
            }
        }
    }

    /**
     * Sort the list with the given comparator object
     */
    public void sort(final Comparator<Poi> comparator) {
        try {
            if (filtered != null) {
                // Filter is applied, we sort the filtered table
                Collections.sort(filtered, comparator);
            } else {
                // No filter we sort the main table
                Collections.sort(pois, comparator);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Calculates anew the bound of the arraylist. Can be used after deletion or after pois have
     * been moved. Did not recalculate with the hidden poi while filtering.
     */
    public void recalculateBounds() {
        resetBounds();
        // With a filter, hidden POIs are left out, so bounds can shrink below the full list's
        // extent.
        if (filtered != null) {
            for (final Poi poi : filtered) {
                expandBounds(poi);
            }
        } else
            for (final Poi poi : pois) {
                expandBounds(poi);
            }
    }

    /**
     * Removes a point of interests from the list
     */
    public void remove(Poi poi) {
        if (filtered != null)
            filtered.remove(poi);
        // A prepared search keeps no removed POI for when it is applied again.
        if (searchResults != null)
            searchResults.remove(poi);
        // Bounds are not updated on removal; recalculateBounds must be called for that.
        pois.remove(poi);
    }

    /**
     * Removes a previous search applied to the list
     */
    public void clearSearch() {
        Logger.logMethodEntry();
        searchResults = null;
    }

    /**
     * Validates that search pois are filtered
     */
    public void applySearch() {
        Logger.logMethodEntry();
        // The filter becomes the search result list itself, so later adds go into it too. A null
        // search clears the filter.
        filtered = searchResults;
    }

    /**
     * Clears previous filter settings
     */
    public void clearFilter() {
        Logger.logMethodEntry();
        filtered = null;
    }

    /**
     * Returns true if there is no POI in the list
     */
    public boolean isEmpty() {
        boolean empty;
        if (filtered != null)
            empty = (filtered.size() == 0);
        else
            empty = (pois.size() == 0);
        return empty;
    }

    /**
     * Returns true if the complete poi list is empty, regardless of any filter
     */
    public boolean hasNoPois() {
        return pois.size() == 0;
    }

    /**
     * Gets size of the POI list
     */
    public int size() {
        return filtered != null ? filtered.size() : pois.size();
    }

    /**
     * Gets total size of the POI list
     */
    public int totalSize() {
        return pois.size();
    }

    /**
     * return true if a filter is applied on the poi list
     */
    public boolean isFiltered() {
        return filtered != null;
    }

    /**
     * Returns true if the list is being searched
     */
    public boolean isSearching() {
        return searchResults != null;
    }

    @Override
    public String toString() {
        String out = "";
        out += "=== Poi list dump BEGIN ===\n";
        out += "Lat Max=" + CoordinateUtils.formatCoordinateWithDegree(maxLat) + "\n";
        out += "Lat Min=" + CoordinateUtils.formatCoordinateWithDegree(minLat) + "\n";
        out += "Lon Max=" + CoordinateUtils.formatCoordinateWithDegree(maxLon) + "\n";
        out += "Lon Min=" + CoordinateUtils.formatCoordinateWithDegree(minLon) + "\n";
        out += "POI : size=" + pois.size() + "\n";
        if (filtered != null) {
            out += "POI IS FILTERED : filtered size=" + filtered.size() + "\n";
        }
        out += "=== Poi list dump END ===";
        return out;
    }

}
