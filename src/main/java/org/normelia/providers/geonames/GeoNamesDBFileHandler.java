/*
 * Stores geo points in one table of a database file managed by the base class and reads them back
 * for a map area. GeoNamesParser clears the table and calls saveGeoNames batch by batch; map code
 * then calls loadGeoNames or loadGeoNamesAsPOIs with two corner points, optional feature classes
 * and a result limit, and gets the highest points first.
 */
package org.normelia.providers.geonames;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.normelia.objects.AbstractDBFileHandler;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapObj;
import org.normelia.util.Convertor;

/**
 * Class implementing the IGeoNameProvider API, transfering (using an SQL DB) into in memory data an extracted range of points with geo information.
 * 
 */
class GeoNamesDBFileHandler extends AbstractDBFileHandler implements IGeoNameProvider {
    // ===========================================================
    // Constants
    // ===========================================================
	private static final String TAG_LOG = "GeoNamesDBFileHandler";

    // ===========================================================
    // Fields
    // ===========================================================

	private static GeoNamesDBFileHandler instance;

    // ===========================================================
    // Constructors
    // ===========================================================

	public GeoNamesDBFileHandler(Context ctxt, File parentDirectory, String dbName) {
		super(ctxt, parentDirectory, dbName);
	}

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void createTables() {
		// id is the primary key filled by saveGeoNames; the three indexes serve lookups by name,
		// the area range of loadGeoNames and its ordering by altitude.
		db.execSQL("CREATE TABLE " + tableName +
					" (id INTEGER UNIQUE not null, name TEXT not null, asciiName TEXT, alternateNames TEXT, featureClass TEXT, " +
					"featureCode TEXT, longitude REAL not null, latitude REAL not null, altitude REAL not null, PRIMARY KEY(id))");
		db.execSQL("CREATE INDEX " + tableName + "_idx1 ON " + tableName + " (name)");
		db.execSQL("CREATE INDEX " + tableName + "_idx2 ON " + tableName + " (longitude, latitude)");
		db.execSQL("CREATE INDEX " + tableName + "_idx3 ON " + tableName + " (altitude)");
	}

    @Override
    protected void clearTables() {
        db.delete(tableName, null, null);
    }

    // ===========================================================
    // Methods
    // ===========================================================

	public void saveGeoNames(List<GeoPtObj> geoNames) {
		Log.i(TAG_LOG, "Save list of GeoPtObj in db file.");

    	ContentValues storedVals = new ContentValues();
		// All rows of one call share one transaction: a failure before setTransactionSuccessful
		// rolls back the whole list, and there is no commit per row.
		db.beginTransaction();

        try {
            storedVals.clear();
            // Ids continue from the base class's next id and rise by one per point, e.g. next id
            // 1000 and three points give ids 1000, 1001 and 1002.
            int nextId = getNextId();

            // The same ContentValues is reused; each put overwrites the previous point's value for
            // that key, and every column is set again for every row.
            for (GeoPtObj geoPt : geoNames) {
                storedVals.put("id", nextId);
                storedVals.put("name", geoPt.getName());
                storedVals.put("asciiName", geoPt.getAsciiName());
                storedVals.put("alternateNames", geoPt.getAlternateNames());
                storedVals.put("featureClass", geoPt.getFeatureClass());
                storedVals.put("featureCode", geoPt.getFeatureCode());
                storedVals.put("longitude", geoPt.getLongitude());
                storedVals.put("latitude", geoPt.getLatitude());
                storedVals.put("altitude", geoPt.getAltitude());

                db.insert(tableName, null, storedVals);
                ++nextId;
            }

            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }

		Log.i(TAG_LOG, "Finished saving list of GeoPtObj in db.");
	}

	@Override
	public List<GeoPtObj> loadGeoNames(GPoint p1, GPoint p2, String[] featureClasses, int maxNbPoints) {
		Log.d(TAG_LOG, "begin loading geonames for an area range.");

        List<GeoPtObj> geoNames = new ArrayList<GeoPtObj>();

		// The corners may come in any order because min and max give the bounds: p1 at latitude
		// 10, longitude 5 and p2 at latitude 8, longitude 7 give latitude 8 to 10 and longitude 5
		// to 7.
		float nwLat = Math.min(p1.getLatitude(), p2.getLatitude());
		float seLat = Math.max(p1.getLatitude(), p2.getLatitude());
		float nwLong = Math.min(p1.getLongitude(), p2.getLongitude());
		float seLong = Math.max(p1.getLongitude(), p2.getLongitude());
        StringBuilder filterSQL = new StringBuilder("");

        // Adds one placeholder per class: for {"P", "T"} the loop builds " and ( featureClass = ?
        // or featureClass = ? or", the delete drops the last "or", and ")" closes it; the classes
        // are bound in order as the query arguments.
        if (featureClasses != null && featureClasses.length > 0) {
            filterSQL.append(" and (");
            for (String ftClass : featureClasses)
                filterSQL.append(" featureClass = ? or");
            filterSQL.delete(filterSQL.length() - 2, filterSQL.length());
            filterSQL.append(")");
        }

		Cursor result = db.rawQuery("select * " +
									" from " + tableName +
									"   where latitude between " + nwLat + " and " + seLat + "   and longitude between " +
										nwLong + " and " + seLong + filterSQL +
									"   order by altitude desc", featureClasses);

		// iterate through results
		try {
			// moveToNext runs before the limit check: maxNbPoints 2 stops after two rows, 0
			// returns an empty list, and a negative value never matches and reads every row.
			while (result.moveToNext() && geoNames.size() != maxNbPoints) {
				String name = null;
                // A column index of -1 means the column is absent from the result, and the field
                // then stays null.
                int indexField = result.getColumnIndex("name");
				if (indexField != -1)
					name = result.getString(indexField);

                String asciiName = null;
                indexField = result.getColumnIndex("asciiName");
				if (indexField != -1)
					asciiName = result.getString(indexField);

                String alterNames = null;
                indexField = result.getColumnIndex("alternateNames");
				if (indexField != -1)
					alterNames = result.getString(indexField);

                String featureClass = null;
                indexField = result.getColumnIndex("featureClass");
				if (indexField != -1)
					featureClass = result.getString(indexField);

                String featureCode = null;
                indexField = result.getColumnIndex("featureCode");
				if (indexField != -1)
					featureCode = result.getString(indexField);

                Float longitude = null;
                indexField = result.getColumnIndex("longitude");
				if (indexField != -1)
					longitude = result.getFloat(indexField);

                Float latitude = null;
                indexField = result.getColumnIndex("latitude");
				if (indexField != -1)
					latitude = result.getFloat(indexField);

				Float altitude = null;
				indexField = result.getColumnIndex("altitude");
				if (indexField != -1) {
					altitude = result.getFloat(indexField);
				}

				geoNames.add(new GeoPtObj(name, asciiName, alterNames, featureClass, featureCode, longitude, latitude, altitude));
			}
		} finally {
			// The cursor is closed even when reading a row throws.
			if (result != null)
				result.close();
		}

		Log.d(TAG_LOG, "finished loading geonames for an area range.");

		return geoNames;
	}

	@Override
	public List<IMapObj> loadGeoNamesAsPOIs(GPoint p1, GPoint p2, String[] featureClasses, int maxNbPoints, int clusterLevel) {
		// Points are converted one by one in the same altitude order, each with the given cluster
		// level.
		List<GeoPtObj> geoNames = loadGeoNames(p1, p2, featureClasses, maxNbPoints);
		List<IMapObj> pois = new ArrayList<IMapObj>();

		for (GeoPtObj geoNm : geoNames) {
			pois.add(Convertor.geoNameToMapObj(geoNm, clusterLevel));
		}

		return pois;
	}
}
