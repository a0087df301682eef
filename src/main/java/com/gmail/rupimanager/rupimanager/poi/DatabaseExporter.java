/*
 * Appends the POIs of a RupiObject to the items table of an existing SQLite database, choosing the
 * row type and the columns to fill from the table's column count. New ids and priorities continue
 * after the current maxima. The result comes back as a boolean, and any error is kept on the
 * RupiObject.
 */
package com.gmail.rupimanager.rupimanager.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gmail.rupimanager.rupimanager.storage.Logger;

class DatabaseExporter {
	static boolean exportToDatabase(String path, final RupiObject rupiObject, boolean deleteOldPois) {

		boolean ok = true;
		SQLiteDatabase db = null;
		try {
			try {
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
				Logger.error("Can't open " + path);
				rupiObject.errorMessage = "Can't open " + path;
				return false;
			}

			// This query is used only for its column count and names; the names are logged if an
			// insert fails.
			Cursor c = db.rawQuery("select * from items", null);
			c.moveToFirst();
			int poitype = 0;
			int columns = c.getColumnCount();
			String fields[] = c.getColumnNames();
			c.close();
			int zeroPriority;
			int createdId = 0;
			// A six-column table gets type 1035 rows without created, category or servicedata; any
			// other layout gets type 779 rows that also fill those three columns.
			if (columns == 6) {
				poitype = 1035;
			} else {
				poitype = 779;

				// get current max created
				c = db.rawQuery("select max(created) from items", null);
				c.moveToFirst();
				// created counts down from one below the current maximum: with a maximum of 1000
				// the POIs get 999, 998 and so on.
				createdId = c.getInt(0) - 1;
				c.close();
			}

			c = db.rawQuery("select max(priority) from items", null);
			c.moveToFirst();
			zeroPriority = c.getInt(0) + 1;
			c.close();

			// Priority is read before this delete and the id after it, so ids continue after the
			// highest remaining row while priorities stay above the deleted ones.
			if (deleteOldPois) {
				db.execSQL("delete from items where type = " + poitype);
			}

			// get current maxid
			c = db.rawQuery("select max(id) from items", null);
			c.moveToFirst();
			int maxId = c.getInt(0) + 1;
			c.close();

			ContentValues v = new ContentValues();

			for (int n = 0; n < rupiObject.poiList.size(); n++) {
				Poi poi = rupiObject.poiList.get(n);
				v.clear();
				v.put("id", n + maxId);
				v.put("data", poi.description);
				v.put("lon", poi.lon);
				v.put("lat", poi.lat);
				v.put("type", poitype);
				v.put("priority", n + zeroPriority);
				if (poitype == 779) {
					v.put("created", createdId - n);
					v.put("category", 0);
					v.put("servicedata", "");
				}
				// Each insert commits on its own, so rows written before a failing insert stay in
				// the table.
				long result = db.insert("items", null, v);
				if (result == -1) {
					Logger.error("Error inserting in database - poitype=" + poitype);
					for (String name : fields) {
						Logger.error("Field : " + name);
					}

					throw new Exception("Error inserting in db : cols=" + columns + ", type=" + poitype);
				}
			}
			db.close();

		} catch (Exception e) {
			ok = false;
			rupiObject.setException(e);
			Logger.error(e);
			if (db != null) db.close();
		}
		return ok;
	}
}
