/*
 * Stores tracks and points of interest in SQLite files and reads them back for lists, map drawing,
 * length sums and playback. Each object has one header row in the tracks table (id, name, type),
 * and its points sit in track_details under the same id, ordered by pos; a POI is a single detail
 * row. Two shared instances exist, one per file, and each is opened through open, which creates
 * the directory, the file and the schema when they are missing. New ids are max(id)+1 and new
 * positions max(pos)+1, both read just before the insert. Most methods first check that a handle
 * was opened and otherwise return an empty or zero result.
 */
package org.normelia.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.normelia.R;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapObj;
import org.normelia.prefs.Preferences;
import org.normelia.providers.ElevLoader;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.views.statistics.UnitsConverter;

public class TrackDatabase {
    private final static String TAG_LOG = "TrackDatabase";
    public final static String DB_TRACKS = "tracks";
    public final static String DB_TRACKS_REC = "tracks_rec";
    /**
     * Upper bound used to thin viewport reads: getTrackFragments reads every step-th matching
     * point with step = count / 500, so 1700 matches give step 3 and about 566 points read.
     */
    private final static int NR_PT_MAX_PER_TR_FRAG = 500;

    /**
     * Shared handle on the tracks file; null until initInstance runs.
     */
    private static TrackDatabase instance;
    /**
     * Shared handle on the tracks_rec file, replaced on every initInstanceTrRecOld call.
     */
    private static TrackDatabase instance_rec;
    /**
     * Null while opening has failed or never happened; checkDb guards on this.
     */
    private SQLiteDatabase db;
    private File dbDir;
    private File dbFile;
    /**
     * Used only to show toasts.
     */
    private Context context;

    /**
     * Only builds the file path inside the track directory; nothing is opened until open is
     * called.
     */
    private TrackDatabase(Context context, String name){
        this.context = context;
        dbDir = FilePaths.getTrackDir();
        dbFile = new File(dbDir, name);
    }

    /**
     * A second call keeps the first instance and ignores the new context.
     */
    public static void initInstance(Context context){
        if(instance != null) return;
        instance = new TrackDatabase(context, DB_TRACKS);
        instance.open();
    }

    /**
     * Unlike initInstance, each call builds a fresh instance and opens the file again.
     */
    public static void initInstanceTrRecOld(Context context){
        // the replaced instance's database is closed first
        if(instance_rec != null && instance_rec.db != null)
            instance_rec.db.close();
        instance_rec = new TrackDatabase(context, DB_TRACKS_REC);
        instance_rec.open();
    }

    /**
     * Null before initInstance has been called.
     */
    public static TrackDatabase getInstance(){
        return instance;
    }

    public static TrackDatabase getInstanceRecOld(){
        return instance_rec;
    }

    /**
     * Returns loaded and recording tracks keyed by name. The query runs newest id first, so when
     * two headers share a name the later put of the older row wins; the HashMap does not keep the
     * query order.
     */
    public Map<String, String> getTrackInfo(){
        Log.d(TAG_LOG, "begin loading tracks from database.");
        //<trackName, trackType>
        Map<String, String> result = new HashMap<String, String>();
        if(!checkDb())
            return result;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(
                "select name, type " +
                "from tracks " +
                "where type = ? or type = ? " +
                "order by id desc", new String[]{"track", "track_rec"});

            while(cursor.moveToNext()){
                String item = null;
                String trackType = null;
                int idxItem = cursor.getColumnIndex("name");
                if(idxItem != -1)
                    item = cursor.getString(idxItem);

                int idxType = cursor.getColumnIndex("type");
                if(idxType != -1)
                    trackType = cursor.getString(idxType);

                // Rows whose name reads as null are skipped, while a null type is still stored.
                if(item != null)
                    result.put(item, trackType);
            }
        }finally{
            if(cursor != null)
                cursor.close();
        }
        Log.d(TAG_LOG, "finished getting track names to types: " + result);
        return result;
    }

    /**
     * Removes every 'track' and 'poi' header together with its points, leaving 'track_rec' and
     * 'poi_rec' entries in place.
     */
    public void deleteLoadedTracks(){
        Log.d(TAG_LOG, "begin delete loaded tracks");
        for(Integer mapObjId : getMapObjsIds()){
            db.delete("tracks", "id=?", new String[] {Integer.toString(mapObjId.intValue())});
            db.delete("track_details", "id=?", new String[] {Integer.toString(mapObjId.intValue())});
        }
        // Also drops any detail rows whose id no longer has a header, whatever left them behind.
        db.execSQL("delete from track_details " +
        		"where id not in (select id from tracks)");
        Log.d(TAG_LOG, "finish deleting loaded tracks");
    }

    /**
     * Retypes every header of one type at once, for example all 'track_rec' rows to 'track';
     * detail rows carry no type and are not touched.
     */
    public void setTracksType(String fromTrackType, String toTrackType){
        ContentValues value = new ContentValues();
        value.put("type", toTrackType);
        db.update("tracks", value, "type=?", new String[]{fromTrackType});
    }

    /**
     * Ids of 'track' and 'poi' headers only, which is the set deleteLoadedTracks clears.
     */
    private List<Integer> getMapObjsIds(){
        Log.d(TAG_LOG, "get loaded track ids.");
        List<Integer> result = new ArrayList<Integer>();
        if(!checkDb())
            return result;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(
                "select id " +
                "from tracks " +
                "where type = ? or type = ?", new String[]{"track", "poi"});
            while(cursor.moveToNext()){
                int idxItem = cursor.getColumnIndex("id");
                if(idxItem != -1)
                    result.add(cursor.getInt(idxItem));
            }
        }finally{
            if(cursor != null)
                cursor.close();
        }
        Log.d(TAG_LOG, "finished getting get loaded track ids");
        return result;
    }

    private boolean checkDb(){
        return db != null;
    }

    /**
     * The id is looked up by name first. Ids from getNextId start at 1, so an unknown name gives
     * id 0 and an empty list. The result is a synchronized wrapper, and its callers must hold its
     * lock while iterating.
     */
    public List<GPoint> loadTrackPoints(String trackName){
        Log.d(TAG_LOG, "begin loading track points for " + trackName + " from db.");
        int idTr = getIdTr(trackName);
        List<GPoint> result = Collections.synchronizedList(new ArrayList<GPoint>());
        if(!checkDb())
            return result;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(
                    "select trd.longitude, trd.latitude, trd.elevation " +
                    " from track_details trd" +
                    " where trd.id = ? order by pos", new String[] {Integer.toString(idTr)});
            synchronized(result){
                while(cursor.moveToNext()){
                    Float longitude = null;
                    int idxLongi = cursor.getColumnIndex("longitude");
                    if(idxLongi != -1)
                        longitude = cursor.getFloat(idxLongi);

                    Float latitude = null;
                    int idxLati = cursor.getColumnIndex("latitude");
                    if(idxLati != -1)
                        latitude = cursor.getFloat(idxLati);

                    Float altitude = null;
                    int idxAltitude = cursor.getColumnIndex("elevation");
                    if(idxAltitude != -1)
                        altitude = cursor.getFloat(idxAltitude);

                    result.add(new GPoint(longitude, latitude, altitude));
                }
            }
        }finally{
            if(cursor != null)
                cursor.close();
        }
        Log.d(TAG_LOG, "finished loading track points for " + trackName + " from db.");
        return result;
    }

    /**
     * Returns the type of the first header with this name, or null when there is none or no
     * database.
     */
    public String getTrackType(String trackName){
        Log.d(TAG_LOG, "get track type from db for track: " + trackName);
        if(!checkDb())
            return null;
        String trackType = null;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select type from tracks where name = ?", new String[] {trackName});
            if(!cursor.moveToNext())
                return null;
            int idxType = cursor.getColumnIndex("type");
            if(idxType != -1)
                trackType = cursor.getString(idxType);
            Log.d(TAG_LOG, "track type for " + trackName + " is: " + trackType);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return trackType;
    }

    /**
     * The newest 'track_rec' header by id is taken as the track being recorded; null when there is
     * none.
     */
    public String getRecordingTrack(){
        Log.d(TAG_LOG, "get recording track");
        String trackName = null;
        if(!checkDb())
            return null;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select id, name from tracks where type = 'track_rec' "+
            "order by id desc", null);
            if(!cursor.moveToNext())
                return null;
            int idxName = cursor.getColumnIndex("name");
            if(idxName != -1)
                trackName = cursor.getString(idxName);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return trackName;
    }

    /**
     * extType is pasted into the select as SQL text, so it must be an expression over
     * track_details columns. An aggregate such as max(latitude) gives one row over all tracks and
     * POIs, and that value is returned; with no row the result is 0.
     */
    public float getMapObjsExtent(String extType){
        Log.d(TAG_LOG, "get extent from db for: " + extType);
        float extent = 0f;
        if(!checkDb())
            return 0f;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select " + extType + " as ext from track_details", null);
            if(!cursor.moveToNext())
                return 0f;
            int idxExt = cursor.getColumnIndex("ext");
            if(idxExt != -1)
                extent = cursor.getFloat(idxExt);
        }finally{
            if(cursor != null)
                cursor.close();
            Log.d(TAG_LOG, "finish calculating extent");
        }
        return extent;
    }

    /**
     * Reads every point of the headers with the given type and wraps each one as a POI named after
     * its header, in table order; a header with several points gives one POI per point.
     */
    public List<POIPoint> loadPOIs(String poiType){
    	Log.d(TAG_LOG, "begin loading POI-s from db.");
    	List<POIPoint> result = Collections.synchronizedList(new ArrayList<POIPoint>());
    	if(!checkDb())
    		return result;
    	Cursor cursor = null;
    	try{
    		cursor = db.rawQuery("select tr.name, trd.longitude, trd.latitude, trd.elevation " +
    				" from tracks tr, track_details trd " +
    				" where tr.id = trd.id and tr.type = ?", new String[]{poiType});
    		while(cursor.moveToNext()){
    			String name = null;
    			int nameIdx = cursor.getColumnIndex("name");
    			if(nameIdx != -1)
    				name = cursor.getString(nameIdx);
    			Float longitude = null;
    			int longitudeIdx = cursor.getColumnIndex("longitude");
    			if(longitudeIdx != -1)
    				longitude = cursor.getFloat(longitudeIdx);
    			Float latitude = null;
    			int latitudeIdx = cursor.getColumnIndex("latitude");
    			if(latitudeIdx != -1)
    				latitude = cursor.getFloat(latitudeIdx);
    			Float elevation = null;
    			int elevationIdx = cursor.getColumnIndex("elevation");
    			if(elevationIdx != -1)
    				elevation = cursor.getFloat(elevationIdx);
    			result.add(new POIPoint(name, new GPoint(longitude, latitude, elevation), poiType));
    		}
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	Log.d(TAG_LOG, "finished loading POI-s from db.");
    	return result;
    }

    /**
     * SQLite fills the bare longitude and latitude columns of a min() query from the row holding
     * the smallest pos, so this returns that point from anywhere in the table, across tracks and
     * POIs. Null comes back only when the query yields no row.
     */
    public GPoint loadPointForPosOnMap(){
        if(!checkDb())
            return null;
        Cursor cursor = null;
        try{
            GPoint gpt = null;
            cursor = db.rawQuery("select min(pos), longitude, latitude " +
            " from track_details", null);
            if(!cursor.moveToNext())
                return null;
            Float longitude = null;
            int longitudeIdx = cursor.getColumnIndex("longitude");
            if(longitudeIdx != -1)
                longitude = cursor.getFloat(longitudeIdx);
            Float latitude = null;
            int latitudeIdx = cursor.getColumnIndex("latitude");
            if(latitudeIdx != -1)
                latitude = cursor.getFloat(latitudeIdx);
    
            gpt = new GPoint(longitude, latitude);
            return gpt;
        }finally{
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Dispatches each object by its runtime class and skips other kinds. Each track is saved in
     * its own transaction; POIs are saved without one.
     */
    public void saveMapOjs(List<IMapObj> mapObjs){
        for(IMapObj mapObj : mapObjs){
            if(mapObj instanceof TrackObj)
                saveTrack((TrackObj)mapObj);
            if(mapObj instanceof POIPoint)
                savePoi((POIPoint)mapObj);
        }
    }

    /**
     * Writes the header and all its points in one transaction. Point positions start at 0 and
     * follow list order, so three points become pos 0, 1 and 2.
     */
    public void saveTrack(TrackObj trackObj){
    	Log.i(TAG_LOG, "Save track with name " + trackObj.getTrackName() + " in db.");
        if(!checkDb())
            return;
        db.beginTransaction();
        try{
        	ContentValues values = new ContentValues();
        	// max(id)+1 over the headers present, e.g. ids 1 to 7 give 8.
        	int trId = getNextId();
        	values.put("id", trId);
        	values.put("name", trackObj.getTrackName());
        	values.put("type", trackObj.getType());
        	try{
        		// Names are not unique in the table, and points are read back by name, so a name
        		// already stored is refused like a taken id.
        		if(nameTrackExist(trackObj.getTrackName()))
        			throw new SQLiteConstraintException(trackObj.getTrackName());
        		db.insertOrThrow("tracks", null, values);
        	}catch(SQLiteConstraintException sce){
        		// callers save from worker threads: the toast goes through the main looper
        		new Handler(Looper.getMainLooper()).post(() ->
        			Toast.makeText(context, R.string.track_already_loaded, Toast.LENGTH_LONG).show());
        		// Returning before setTransactionSuccessful makes endTransaction roll back;
        		// nothing has been inserted at this point.
        		return;
        	}
        	List<GPoint> gpoints = trackObj.getTrackPoints();
        	if(gpoints != null){
        		// Iterating a Collections.synchronizedList requires holding its lock by hand;
        		// holding it also stops other code that locks the list from changing it during the
        		// save.
        		synchronized(gpoints){
        			int pos = 0;
        			for(GPoint gpt : gpoints){
            			ContentValues trValues = new ContentValues();
            			trValues.put("id", trId);
            			trValues.put("name", trackObj.getTrackName());
            			trValues.put("pos", pos++);
            			trValues.put("longitude", gpt.getLongitude());
            			trValues.put("latitude", gpt.getLatitude());
            			trValues.put("elevation", gpt.getElevation());
            			db.insert("track_details", null, trValues);
            		}
        		}
        	}
        	// Reached only after the name check passed; without this call endTransaction discards
        	// every insert above.
        	db.setTransactionSuccessful();
        }finally {
        	db.endTransaction();
        }
        Log.i(TAG_LOG, "Finished saving track with name " + trackObj.getTrackName() + " in db.");
    }

    /**
     * Writes a header and a single detail row at pos 1, then stores the new id on the object and
     * returns it; 0 means there is no database.
     */
    public int savePoi(POIPoint poi){
        Log.d(TAG_LOG, "Save POI " + poi + " in db.");
        if(!checkDb())
            return 0;
        ContentValues values = new ContentValues();
        int poiId = getNextId();
        values.put("id", poiId);
        values.put("name", poi.getPoiName());
        values.put("type", poi.getType());
        db.insert("tracks", null, values);

        ContentValues trValues = new ContentValues();
        trValues.put("id", poiId);
        trValues.put("name", poi.getPoiName());
        trValues.put("pos", 1);
        trValues.put("longitude", poi.getgPoint().getLongitude());
        trValues.put("latitude", poi.getgPoint().getLatitude());
        trValues.put("elevation", poi.getgPoint().getElevation());
        db.insert("track_details", null, trValues);
        poi.setPoiId(poiId);
        Log.d(TAG_LOG, "Finished saving poi in db.");
        return poiId;
    }

    /**
     * Deletes by id from both tables, so it removes a track with that id in the same way.
     */
    public void deletePoi(int poiId){
    	Log.d(TAG_LOG, "Delete POI with id " + poiId);
    	if(!checkDb())
    		return;
    	db.delete("tracks", "id=?", new String[]{Integer.toString(poiId)});
    	db.delete("track_details", "id=?", new String[]{Integer.toString(poiId)});
    	Log.d(TAG_LOG, "Finished deleting POI from db.");
    }

    /**
     * The track must already have a header: its id is found by name, and 0 is used when the name
     * is unknown.
     */
    public void addTrackPoint(String trackName, GPoint trackPoint){
        Log.d(TAG_LOG, "Add track point to the track " + trackName + " in db.");
        if(!checkDb())
            return;
        int trackId = getIdTr(trackName);
        addTrackPoint(trackName, trackId, trackPoint);
        Log.d(TAG_LOG, "Finished adding track point for track " + trackName + " in db.");
    }

    /**
     * Refuses a name that another header already uses and shows a toast instead. Only the tracks
     * row changes; detail rows keep their old name column, and the readers here reach points
     * through the header.
     */
    public void changeTrackName(String oldTrackName, String newTrackName){
    	Log.d(TAG_LOG, "Change track name to " + newTrackName + ".");
    	if(!checkDb())
    		return;
    	if(oldTrackName.equals(newTrackName))
    		return;
    	if(!checkDb())
    		return;
        if(nameTrackExist(newTrackName)){
            Toast.makeText(context, context.getString(R.string.renaming_track) + oldTrackName +
            		context.getString(R.string.already_exist_track) + newTrackName, Toast.LENGTH_LONG).show();
            return;
        }
        int trId = getIdTr(oldTrackName);
        ContentValues values = new ContentValues();
        values.put("name", newTrackName);
        db.update("tracks", values, "id=?", new String[]{Integer.toString(trId)});
        Log.d(TAG_LOG, "Finished change.");
    }

    /**
     * The next pos is max(pos)+1 for this id, so a saved track with pos 0 to 9 gets 10 and a track
     * without points starts at 1.
     */
    private void addTrackPoint(String trackName, int trackId, GPoint trackPoint){
        int nextPos = getNextPos(trackId);
        ContentValues trValues = new ContentValues();
        trValues.put("id", trackId);
        trValues.put("name", trackName);
        trValues.put("pos", nextPos);
        trValues.put("longitude", trackPoint.getLongitude());
        trValues.put("latitude", trackPoint.getLatitude());
        trValues.put("elevation", trackPoint.getElevation());
        db.insert("track_details", null, trValues);
    }

    /**
     * Collects recorded and loaded track points inside a padded box and splits them into
     * fragments. A first query counts the matches to choose a sampling step, and a second reads
     * the matches ordered by track and pos.
     */
    List<TrackObj> getTrackFragments(GPoint nwPoint, GPoint seCPoint, int zoomLevel){
    	Log.d(TAG_LOG, "begin getting track fragments for range: " +
    			"leftUpPoint = " + nwPoint + " ; " + "rightDwPoint = " + seCPoint);
    	List<TrackObj> result = new ArrayList<TrackObj>();
    	if(!checkDb())
    		return result;

    	float minLati = Math.min(nwPoint.getLatitude(), seCPoint.getLatitude());
    	float maxLati = Math.max(nwPoint.getLatitude(), seCPoint.getLatitude());
    	float minLongi = Math.min(nwPoint.getLongitude(), seCPoint.getLongitude());
    	float maxLongi = Math.max(nwPoint.getLongitude(), seCPoint.getLongitude());
    	// Padding is a tenth of the longitude span on every side and is used for latitude too:
    	// longitudes 10 to 20 give delta 1 and a box from 9 to 21.
    	float delta = (maxLongi - minLongi)/10;

    	// The bounds are concatenated as float literals and only the two types are bound. Both
    	// queries share this clause, so the count matches the rows read later.
    	String fragClause =
    			" from track_details trd, tracks tr " +
    			" where (tr.type = ? or tr.type = ?) " +
    			  " and tr.id = trd.id " +
    			  " and trd.longitude between " + (minLongi - delta) + " and " + (maxLongi + delta) +
    			  " and trd.latitude between " + (minLati - delta) + " and " + (maxLati + delta) +
             " order by trd.id, trd.pos ";

    	Cursor cursor0 = null;
    	int frCount = 0;
    	try{
    		cursor0 = db.rawQuery("select count(tr.id) nrpt" + fragClause,
    				new String[]{"track", "track_rec"});
    		if(cursor0.moveToNext()){
    			int nrptIdx = cursor0.getColumnIndex("nrpt");
    			if(nrptIdx != -1)
    				frCount = cursor0.getInt(nrptIdx);
    		}
    	}finally {
    		if(cursor0 != null)
    			cursor0.close();
    	}
    	Log.d(TAG_LOG, "Found " + frCount + " points");
    	if(frCount>0){
    		// Example: 1700 matches give 1700/500 = 3. Below 500 the division gives 0, which is
    		// raised to 1 so every row is read.
    		int step = frCount/NR_PT_MAX_PER_TR_FRAG;
    		if(step == 0)
    			step = 1;

    		Cursor cursor1 = null;
    		try{
    			cursor1 = db.rawQuery("select trd.id, trd.pos, trd.longitude, trd.latitude, trd.elevation, tr.type, tr.name " +
    				fragClause, new String[]{"track", "track_rec"});
    			/*
    			 * Only every step-th point is read. A new fragment is started when the
    			 * pos distance to the previous point is bigger than step or the track
    			 * changes, so that a track doesn't jump between distant points.
    			 */
    			int frPos = -2;
    			// Starting both at -2, which no real id or the -1 read default can equal, makes
    			// the first row always open a fragment.
    			int frIdTr = -2;
    			TrackObj trObj = null;
    			// move(step) from before the first row lands on row step-1, then on every step-th
    			// row, and returns false once it passes the end: with step 3, rows 2, 5, 8 and so
    			// on are read.
    			while(cursor1.move(step)){
    				int pos = -1;
    				int posIdx = cursor1.getColumnIndex("pos");
    				if(posIdx != -1)
    					pos = cursor1.getInt(posIdx);

    				int idTr = -1;
    				int trIdIdx = cursor1.getColumnIndex("id");
    				if(trIdIdx != -1)
    					idTr = cursor1.getInt(trIdIdx);

    				Float longitude = null;
    				int longitudeIdx = cursor1.getColumnIndex("longitude");
    				if(longitudeIdx != -1)
        				longitude = cursor1.getFloat(longitudeIdx);

        			Float latitude = null;
        			int latitudeIdx = cursor1.getColumnIndex("latitude");
        			if(latitudeIdx != -1)
        				latitude = cursor1.getFloat(latitudeIdx);

        			Float elevation = null;
        			int elevationIdx = cursor1.getColumnIndex("elevation");
        			if(elevationIdx != -1)
        				elevation = cursor1.getFloat(elevationIdx);

        			// The user's altitude adjustment, converted by UnitsConverter, is added at
        			// read time; the stored value is not changed.
        			if(elevation != null){
        				float adj = Preferences.getInstance().getAltAdjustment();
        				elevation = elevation + UnitsConverter.getConvertedAltitude(adj);
        			}

        			String trName = null;
        			int trNameIdx = cursor1.getColumnIndex("name");
        			if(trNameIdx != -1)
        				trName = cursor1.getString(trNameIdx);

    				String trType = null;
    				int trTypeIdx = cursor1.getColumnIndex("type");
    				if(trTypeIdx != -1)
    					trType = cursor1.getString(trTypeIdx);

    				GPoint gPoint = new GPoint(longitude, latitude, elevation);
    				gPoint.setCoords(zoomLevel);

    				// With step 3, pos 10 followed by pos 13 of the same track stays in one
    				// fragment, while pos 10 followed by 40 (the points between fell outside the
    				// box) or a row of another track opens a new one.
    				if(pos - frPos <= step && idTr == frIdTr){
    					/* add point to the current fragment */
    					trObj.addTrackPoint(gPoint);
    					trObj.setLastPosIndex(pos);
    				}else{
    					/* start a new fragment with this point */
    					trObj = new TrackObj(trName, trType);
    					result.add(trObj);
    					trObj.addTrackPoint(gPoint);
    					trObj.setLastPosIndex(pos);
    				}
    				frPos = pos;
    				frIdTr = idTr;
    			}
    		}finally{
    			if(cursor1 != null)
    				cursor1.close();
    		}
    	}
    	Log.d(TAG_LOG, "finish getting track fragments for range: " +
    			"leftUpPoint = " + nwPoint + " ; " + "rightDwPoint = " + seCPoint);
		return result;
    }

    /**
     * Returns POIs of both types whose point lies inside the exact box, with no padding, each
     * labelled 'poi' whatever its stored type. Unlike track points, their elevation is not
     * adjusted.
     */
    List<POIPoint> getPOIs(GPoint nwPoint, GPoint seCPoint, int zoomLevel){
    	Log.d(TAG_LOG, "begin getting POIs for range: " +
    			"leftUpPoint = " + nwPoint + " ; " + "rightDwPoint = " + seCPoint);
    	List<POIPoint> result = Collections.synchronizedList(new ArrayList<POIPoint>());
    	if(!checkDb())
    		return result;
    	float minLati = Math.min(nwPoint.getLatitude(), seCPoint.getLatitude());
    	float maxLati = Math.max(nwPoint.getLatitude(), seCPoint.getLatitude());
    	float minLongi = Math.min(nwPoint.getLongitude(), seCPoint.getLongitude());
    	float maxLongi = Math.max(nwPoint.getLongitude(), seCPoint.getLongitude());
    	Cursor cursor = null;
    	try{
    		cursor = db.rawQuery("select tr.name, trd.longitude, trd.latitude, trd.elevation " +
    				" from tracks tr, track_details trd " +
    				" where tr.id = trd.id and (tr.type = ? or tr.type = ?) " +
        			 "  and trd.latitude between " + minLati + " and " + maxLati +
        			 "  and trd.longitude between " + minLongi + " and " + maxLongi,
        			 new String[]{"poi", "poi_rec"});
    		while(cursor.moveToNext()){
    			String name = null;
    			int nameIdx = cursor.getColumnIndex("name");
    			if(nameIdx != -1)
    				name = cursor.getString(nameIdx);
    			Float longitude = null;
    			int longitudeIdx = cursor.getColumnIndex("longitude");
    			if(longitudeIdx != -1)
    				longitude = cursor.getFloat(longitudeIdx);
    			Float latitude = null;
    			int latitudeIdx = cursor.getColumnIndex("latitude");
    			if(latitudeIdx != -1)
    				latitude = cursor.getFloat(latitudeIdx);
    			Float elevation = null;
    			int elevationIdx = cursor.getColumnIndex("elevation");
    			if(elevationIdx != -1)
    				elevation = cursor.getFloat(elevationIdx);
    			GPoint gPoint = new GPoint(longitude, latitude, elevation);
    			gPoint.setCoords(zoomLevel);
    			result.add(new POIPoint(name, gPoint, "poi"));
    		}
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	return result;
    }

    /**
     * Sums Helper.getDistance over consecutive points in pos order, with the header found by name:
     * points A, B, C give d(A,B) + d(B,C), and a track with one point or none gives 0. An
     * ElevLoader is prepared, run and closed for each point before that point becomes prevPoint.
     * Any exception ends the loop, and the sum reached so far is returned.
     */
    public float getTrackLength(String trackName){
        Log.d(TAG_LOG, "begin calculating track length for " + trackName + " from db.");
        if(!checkDb())
            return 0f;
        Cursor cursor = null;
        float result = 0f;
        try{
            cursor = db.rawQuery(
                "select trd.longitude, trd.latitude, trd.elevation " +
                " from tracks tr, track_details trd" +
                " where tr.id = trd.id and tr.name = ? order by pos", new String[] {trackName});
            ElevLoader el = new ElevLoader();
            GPoint prevPoint = null;
            while(cursor.moveToNext()){
            	float longitude = 0f;
            	int longitudeIdx = cursor.getColumnIndex("longitude");
            	if(longitudeIdx != -1)
            		longitude = cursor.getFloat(longitudeIdx);
            	float latitude = 0f;
            	int latitudeIdx = cursor.getColumnIndex("latitude");
            	if(latitudeIdx != -1)
            		latitude = cursor.getFloat(latitudeIdx);
            	GPoint curPoint = new GPoint(longitude, latitude);
            	el.prepare(curPoint, null);
            	el.calculateElevation(curPoint);
            	if(prevPoint != null){
            		float length = Helper.getDistance(prevPoint, curPoint);
            		result += length;
            	}
            	el.close();
            	prevPoint = curPoint;
            }
        }catch(Exception e){
        }finally{
            if(cursor != null)
                cursor.close();
        }
        Log.d(TAG_LOG, "finished calculating track length for " + trackName + " from db.");
        return result;
    }

    /**
     * Returns the id of the first header with this name in whatever order SQLite yields the rows;
     * 0 for a null name, no match or no database.
     */
    public int getIdTr(String trName){
        if(!checkDb())
            return 0;
        if(trName == null)
            return 0;
        int result = 0;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select id from tracks where name = ?", new String[] {trName});
            if(!cursor.moveToNext())
                return 0;
            int idIdx = cursor.getColumnIndex("id");
            if(idIdx != -1)
                result = cursor.getInt(idIdx);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * True when any header carries this name, whatever its type; false when there is no database.
     */
    public boolean nameTrackExist(String trName){
        if(!checkDb())
            return false;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select id from tracks where name = ?", new String[] {trName});
            if(!cursor.moveToNext())
                return false;
            return true;
        }finally{
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Next free header id, max(id)+1; on an empty table the first id is 1.
     */
    public int getNextId(){
        if(!checkDb())
            return 0;
        Cursor cursor = null;
        int result = 1;
        try{
            cursor = db.rawQuery("select max(id) maxId from tracks", null);
            if(!cursor.moveToNext())
                return 1;
            int maxIdIdx = cursor.getColumnIndex("maxId");
            if(maxIdIdx != -1){
                result = cursor.getInt(maxIdIdx);
                result++;
            }
            return result;
        }finally{
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Same max+1 scheme over the points of one track.
     */
    private int getNextPos(int idTrack){
        if(!checkDb())
            return 0;
        Cursor cursor = null;
        int result = 1;
        try{
            cursor = db.rawQuery("select max(pos) maxPos from track_details where id = ?",
            	new String[]{Integer.valueOf(idTrack).toString()});
            if(!cursor.moveToNext())
                return 1;
            int maxPosIdx = cursor.getColumnIndex("maxPos");
            if(maxPosIdx != -1){
                result = cursor.getInt(maxPosIdx);
                result++;
            }
            return result;
        }finally{
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds a cursor over one track's points, from pos onward when asc is true or up to pos in
     * descending order when it is false; pos -1 takes all points. Example: pos 5 with asc false
     * gives "where id = ? and pos <= ? order by pos desc" with arguments id and 5. The caller owns
     * the cursor and must close it.
     */
    public Cursor getTrackPlayCursor(int idTrack, int pos, boolean asc){
        if(!checkDb())
            return null;
        String clause = "";
        List<String> args = new ArrayList<String>();
        if(pos>-1 && asc){
            clause = clause + " and pos >= ?";
        }
        if(pos>-1 && !asc){
            clause = clause + " and pos <= ?";
        }
        // Argument order follows the placeholders: the id first, then pos when a pos condition was
        // added.
        if(pos>-1){
            args.add(Integer.toString(idTrack));
            args.add(Integer.toString(pos));
        }else
            args.add(Integer.toString(idTrack));

        clause = clause + " order by pos";
        if(!asc)
            clause = clause + " desc";

        Cursor cursor = null;
        cursor = db.rawQuery("select longitude, latitude, elevation, pos " +
                " from track_details trd" +
                " where id = ?" + clause,
                args.toArray(new String[args.size()]));
        return cursor;
    }

    /**
     * When no file exists, an empty one is created so openDatabase can open it. If creating fails,
     * db stays as it was and the guarded methods return empty results.
     */
    private void open(){
        boolean dbExist = checkDatabase();
        if(dbExist){
        	Log.d(TAG_LOG, "Database elevations exist.");
        	openDatabase();
        }else{
        	Log.d(TAG_LOG, "Database for tracks doesn't exist.");
        	try {
        		createDatabase();
        	}catch (IOException ioe){
        		Log.d(TAG_LOG, "Got an error when creating database: ", ioe);
        		return;
        	}
        	openDatabase();
        }
    }

    /**
     * Makes the directory and a zero-length file; SQLite treats a zero-length file as an empty
     * database.
     */
    private void createDatabase() throws IOException{
        if(!dbDir.exists())
            dbDir.mkdirs();
        dbFile.createNewFile();
    }

    /**
     * Closes any open handle first, so reopening does not leave the old one open. If opening
     * fails, the file is created again and opening is retried once; if both attempts fail, db
     * keeps whatever it held before.
     */
    private void openDatabase(){
        if(db != null && db.isOpen()){
            db.close();
        }
        try{
        	db = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), null);
        }catch(Exception e){
        	try{
        		createDatabase();
        		db = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), null);
        	}catch(Exception ie){
        		Log.e(TAG_LOG, "Couldn't create database.", e);
        	}
        }
        // The schema is created only when the tracks table is missing, so an existing file keeps
        // its data.
        if(db != null && !isTableExists(db, "tracks")){
        	db.execSQL("CREATE TABLE tracks (" +
        			"id INTEGER UNIQUE not null, " +
        			"name TEXT not null, " +
        			"type TEXT not null, " +
        			"parentId INTEGER, " +
        			"PRIMARY KEY(id))");
        	// Detail rows have no key of their own; id together with pos identifies a point.
        	db.execSQL("CREATE TABLE track_details (" +
        			"id INTEGER not null, " +
        			"name TEXT not null, " +
        			"pos INTEGER not null, " +
        			"longitude REAL not null, " +
        			"latitude REAL not null, " +
        			"elevation REAL not null" +
        			")");
        	// The first index serves the box queries filtered by id and coordinates, and the
        	// second serves reads ordered by pos within one track.
        	db.execSQL("CREATE INDEX track_details_idx1 ON track_details (id, longitude, latitude)");
        	db.execSQL("CREATE INDEX track_details_idx2 ON track_details (id, pos)");
        }
    }

    /**
     * Only tests that the file exists; it does not check the content.
     */
    private boolean checkDatabase(){
    	try{
    		return dbFile.exists();
    	}catch(SQLiteException sqle){
    		Log.d(TAG_LOG, "Track database doesn't exist.");
    		return false;
    	}
    }

    /**
     * Counts sqlite_master entries of type table with this name; false for a null name or for a
     * missing or closed handle.
     */
    boolean isTableExists(SQLiteDatabase db, String tableName){
    	if(tableName == null || db == null || !db.isOpen()){
    		return false;
    	}
    	Cursor cursor = null;
    	try{
    		cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[] {"table", tableName});
    		if(!cursor.moveToFirst()){
    			return false;
    		}
    		int count = cursor.getInt(0);
    		return count > 0;
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    }

    /**
     * Empties the store by closing the handle, deleting the file and running open again, which
     * recreates the file and the schema. Does nothing when the handle is not open.
     */
    public void clear(){
        if(db != null && db.isOpen()){
            try{
                db.close();
                this.delete();
                open();
            }catch(SQLiteException sqle){
                Log.d(TAG_LOG, "got: ", sqle);
            }
        }
    }

    /**
     * Also true when opening never succeeded.
     */
    public boolean isClosed(){
        return db == null || !db.isOpen();
    }

    /**
     * Removes the file only and does not close the handle, so clear closes it first.
     */
    public void delete(){
        if(dbFile.exists())
            dbFile.delete();
    }
}
