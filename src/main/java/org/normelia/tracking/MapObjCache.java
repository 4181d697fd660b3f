/*
 * Keeps POIs and track fragments read from TrackDatabase for one rectangular map range and clips
 * them to each requested view. getMapObjects rebuilds the cache when either corner of the request
 * lies outside the cached range. It then returns copies of the track runs and the POIs that fall
 * inside the request plus a margin. addLastRecTrackPoint and addLastRecPOI append live data and
 * rely on the recorded track being the last list element. One shared instance comes from
 * initInstance.
 */
package org.normelia.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.normelia.objects.GPoint;
import org.normelia.objects.IMapObj;
import org.normelia.objects.MapRange;

public class MapObjCache {

	private TrackDatabase db;

	private MapRange cachedMapRange;

	private List<IMapObj> cachedObjects;

	private static MapObjCache instance;

	public static MapObjCache getInstance() {
		return instance;
	}

	public MapObjCache(Context context) {
		super();
		// The cache reads from the TrackDatabase singleton, so that singleton is initialised here
		// before it is fetched.
		TrackDatabase.initInstance(context);
		this.db = TrackDatabase.getInstance();
	}

	/**
	 * zoomLevel is used only when the cache is rebuilt. On a hit it is ignored, so a different zoomLevel
	 * over the same area returns the old objects until resetCache. The tiles' loader threads call
	 * it at once: one of them builds the cache, the others wait for it.
	 */
	public synchronized List<IMapObj> getMapObjects(GPoint pt1, GPoint pt2, int zoomLevel) {

		if (cachedMapRange == null || !cachedMapRange.include(pt1)
				|| !cachedMapRange.include(pt2)) {
			buildCache(pt1, pt2, zoomLevel);

			return getMapObjectsFromCache(pt1, pt2);
		} else {
			return getMapObjectsFromCache(pt1, pt2);
		}
	}

	private void buildCache(GPoint pt1, GPoint pt2, int zoomLevel) {

		MapRange mapRange = new MapRange(pt1, pt2);

		// A fresh list replaces the old one, discarding anything added through the addLastRec
		// methods in favour of what the database returns.
		cachedObjects = Collections
				.synchronizedList(new ArrayList<IMapObj>());

		List<TrackObj> trackFragments = db.getTrackFragments(mapRange.getPt1(),
				mapRange.getPt2(), zoomLevel);

		int maxLastPosIndex = -1;
		int maxIndex = 0;
		int index = 0;
		TrackObj trackToLast = null;
		for (TrackObj trackObj : trackFragments) {
			// Finds the fragment with the greatest last position index; strict comparison keeps
			// the first one on ties. Example: indexes 5, 12, 7 select position 1.
			if (maxLastPosIndex < trackObj.getLastPosIndex()) {
				maxLastPosIndex = trackObj.getLastPosIndex();
				maxIndex = index;
				trackToLast = trackObj;
			}
			index++;
		}

		if (trackToLast != null) {
			// move the track with the highest last position index to the end
			trackFragments.remove(maxIndex);
			trackFragments.add(trackToLast);
		}

		cachedObjects.addAll(db.getPOIs(mapRange.getPt1(), mapRange.getPt2(),
				zoomLevel));
		cachedObjects.addAll(trackFragments);

		cachedMapRange = mapRange;

	}

	public static void initInstance(Context context) {
		if (instance != null) {
			return;
		}
		instance = new MapObjCache(context);
	}

	private List<IMapObj> getMapObjectsFromCache(GPoint pt, GPoint pt2) {

		float lat1;
		float lon1;
		float lat2;
		float lon2;
		if (pt.getLatitude() < pt2.getLatitude()) {
			lat1 = pt.getLatitude();
			lat2 = pt2.getLatitude();
		} else {
			lat2 = pt.getLatitude();
			lat1 = pt2.getLatitude();
		}
		if (pt.getLongitude() < pt2.getLongitude()) {
			lon1 = pt.getLongitude();
			lon2 = pt2.getLongitude();
		} else {
			lon2 = pt.getLongitude();
			lon1 = pt2.getLongitude();
		}

		// margin of a tenth of the longitude span on every side
		float delta = (lon2 - lon1) / 10;
		// Example: lon 10..20 and lat 50..52 give delta 1, so the window becomes lon 9..21 and lat
		// 49..53.
		lon2 = lon2 + delta;
		lon1 = lon1 - delta;
		lat2 = lat2 + delta;
		lat1 = lat1 - delta;

		List<IMapObj> objs = Collections.synchronizedList(new ArrayList<IMapObj>());

		synchronized (cachedObjects) {

			for (IMapObj mapObj : cachedObjects) {

				if (mapObj instanceof TrackObj) {

					TrackObj trackObj = (TrackObj) mapObj;

					TrackObj trackToDraw = null;

					List<GPoint> trackPoints = trackObj.getTrackPoints();

					synchronized (trackPoints) {

						for (GPoint gPoint : trackPoints) {

							// Inside points are copied into a new TrackObj with the same name and
							// type. An outside point ends the run, so in, in, out, in yields two
							// fragments of 2 and 1 points and no segment across the gap.
							if (gPoint.getLongitude() >= lon1
									&& gPoint.getLongitude() <= lon2
									&& gPoint.getLatitude() >= lat1
									&& gPoint.getLatitude() <= lat2) {
								if (trackToDraw == null) {
									trackToDraw = new TrackObj(trackObj
											.getTrackName(), trackObj.getType());
									objs.add(trackToDraw);
								}
								trackToDraw.addTrackPoint(gPoint);
							} else {
								trackToDraw = null;
							}
						}
					}
				}

				if (mapObj instanceof POIPoint) {

					POIPoint poiPoint = (POIPoint) mapObj;

					if (poiPoint.getgPoint().getLongitude() >= lon1
							&& poiPoint.getgPoint().getLongitude() <= lon2
							&& poiPoint.getgPoint().getLatitude() >= lat1
							&& poiPoint.getgPoint().getLatitude() <= lat2) {

						objs.add(poiPoint);
					}

				}

			}
		}
		
		return objs;

	}

	public void addLastRecTrackPoint(GPoint gPoint) {
		
		// A new recorded track is created when the list is missing, empty or ends with a non-track
		// object. Otherwise the point extends the last TrackObj, whatever its type.
		if (cachedObjects == null) {
			cachedObjects = Collections.synchronizedList(new ArrayList<IMapObj>());
			TrackObj trackObj = new TrackObj("track", "track_rec");
			trackObj.addTrackPoint(gPoint);
			cachedObjects.add(trackObj);
			return;
		}
		
		IMapObj mapObj;
		if (cachedObjects.size() == 0) {
			mapObj = new TrackObj("track", "track_rec");
			((TrackObj) mapObj).addTrackPoint(gPoint);
			cachedObjects.add(mapObj);
			return;
		} else {
			mapObj = cachedObjects.get(cachedObjects.size() - 1);
		}
		
		if (! (mapObj instanceof TrackObj)) {
			mapObj = new TrackObj("track", "track_rec");
			((TrackObj) mapObj).addTrackPoint(gPoint);
			cachedObjects.add(mapObj);
			return;
		}
		
		((TrackObj) mapObj).addTrackPoint(gPoint);
	}

	public void addLastRecPOI(POIPoint poi) {
		if (cachedObjects == null) {
			cachedObjects = Collections.synchronizedList(new ArrayList<IMapObj>());
			cachedObjects.add(poi);
		} else {
			// POIs go to the front so the last element stays the track that addLastRecTrackPoint
			// extends.
			cachedObjects.add(0, poi);
		}
		
	}

	public void resetCache() {
		// Only the range is cleared; the objects stay until the next getMapObjects call rebuilds
		// them.
		cachedMapRange = null;
	}
}
