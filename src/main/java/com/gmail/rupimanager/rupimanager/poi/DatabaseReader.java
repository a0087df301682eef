/*
 * Loads POIs from the items table of a SQLite database into a RupiObject, either fully or as a
 * header-only row count. Both entry points share one method that differs only in the headerOnly
 * flag. Failures are recorded on the returned object rather than thrown.
 */
package com.gmail.rupimanager.rupimanager.poi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.File;

class DatabaseReader {
	
	static RupiObject loadDatabase(String path, boolean includeFavorites) {
		return loadDatabase(path, false, includeFavorites);
	}

	private static RupiObject loadDatabase(String path, boolean headerOnly, boolean includeFavorites) {
		RupiObject rupiObject = new RupiObject();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			try {
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
				Logger.error("Can't open " + path);
				rupiObject.errorMessage = "Can't open " + path;
				return rupiObject;
			}

			// Without favorites only rows of type 1035 or 779 are read, the two types the exporter
			// writes.
			if (includeFavorites) {
				c = db.rawQuery("select * from items", null);
			} else {
				c = db.rawQuery("select * from items where type = 1035 or type = 779", null);
			}

			// In header mode this is the row count plus one; a full load resets it to 1 and adds
			// one per kept POI.
			rupiObject.headerRecords = c.getCount() + 1;
			rupiObject.file = new File(path);
			rupiObject.sourceType = RupiObject.DBS;
			rupiObject.setCategoryName("Favorites");
			if (headerOnly) {
				rupiObject.headerOnly = true;
				c.close();
				db.close();
				return rupiObject;
			}
			
			int datacol = c.getColumnIndex("data");
			int latcol = c.getColumnIndex("lat");
			int loncol = c.getColumnIndex("lon");

			c.moveToFirst();
			rupiObject.headerRecords = 1;
			while (!c.isAfterLast()) {
				Poi poi = new Poi();
				poi.description = c.getString(datacol);
				int n = poi.description.indexOf("!#$");
				// Text from the first "!#$" onward is cut off, but only when the marker is not at
				// the very start.
				if (n > 0) {
					poi.description = poi.description.substring(0, n);
				}
				poi.lat = c.getInt(latcol);
				poi.lon = c.getInt(loncol);
				
				// Rows with coordinates outside the valid ranges are skipped without any error.
				if (CoordinateUtils.isValidLatitude(poi.lat) && CoordinateUtils.isValidLongitude(poi.lon)) {
					rupiObject.poiList.add(poi);
					rupiObject.headerRecords++;
				}
				
				c.moveToNext();
			}
			c.close();
			db.close();
			rupiObject.valid = true;
			return rupiObject;
		} catch (Exception e) {
			rupiObject.setException(e);
			if (headerOnly) 
				Logger.error(rupiObject.errorMessage);
			else
				Logger.error(e);
			if (c != null) c.close();
			if (db != null) db.close();
			return rupiObject;
		} catch (Throwable e) {
			rupiObject.poiList = null;
			System.gc();
			rupiObject.poiList = new PoiList();
			rupiObject.valid = false;
			rupiObject.errorMessage = "Out of memory";
			return rupiObject;
		}
	}

	static RupiObject loadDatabaseHeader(String path, boolean includeFavorites) {
		return loadDatabase(path, true, includeFavorites);
	}

}
