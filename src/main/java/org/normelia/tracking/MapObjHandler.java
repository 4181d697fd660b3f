/*
 * Keeps the points of interest recorded in a session and reloads the map objects of tiles touched
 * by new fixes and POIs. The constructor subscribes to StatisticsContext, so location fixes arrive
 * in update. Accepted GPS fixes go to the recorded-track cache and start a background reload of
 * the current and previous tiles. addPoi picks a position, stores the POI in TrackDatabase, the
 * list and the cache, and reloads its tile; deleteLastPoi removes the most recent POI again.
 */
package org.normelia.tracking;

import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.normelia.LocationReceiver;
import org.normelia.LocationService;
import org.normelia.LocationSrvHandler;
import org.normelia.objects.Elevation;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapModel;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.util.Helper;
import org.normelia.views.statistics.StatisticsContext;

public class MapObjHandler implements Observer {

	private LocationReceiver locReceiver;
	/**
	 * Synchronized because background tasks change it while hasPoi reads it; its last entry is the
	 * one deleteLastPoi removes.
	 */
	private List<POIPoint> pois = Collections.synchronizedList(new ArrayList<POIPoint>());
	/**
	 * Last accepted fix; it is compared against and updated only in update.
	 */
	private GPoint prevPt;
	private LocationSrvHandler locationHandler;
	private MapModel mapModel;
				
	public MapObjHandler (final LocationReceiver locReceiver, LocationSrvHandler locationHandler, MapModel mapModel ) {
		this.locReceiver  = locReceiver;
		this.locationHandler = locationHandler;
		this.mapModel = mapModel;
		
		StatisticsContext.getInstance().addObserver(this);
	}
	
	public void addPoi(final String poiName) {
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				addPoiImpl(poiName);
				return null;
			}
				
		};
		at.execute(new Void[0]);
	}
	
	/**
	 * With a last fix, longitude and latitude come from that fix and elevation comes from the
	 * surface's own elevation data at that spot, falling back to the GPS altitude. For example, a
	 * fix at altitude 412 with no internal elevation keeps 412. With no receiver or no fix, the
	 * surface's current position is used as it is.
	 */
	private void addPoiImpl(String poiName) {
		final GPoint gPointTmp;
		if (locReceiver != null) {
			Location loc = locReceiver.getLastLocation();
			if (loc != null) {
				gPointTmp = new GPoint((float)loc.getLongitude(), (float)loc.getLatitude(), (float) loc.getAltitude());
			} else {
				gPointTmp = null;
			}
		} else {
			gPointTmp = null;
		}
				
		MapSurface srf = mapModel.getMapSurface();
		final GPoint gPoint;
		if (gPointTmp != null) {
			gPoint = new GPoint(gPointTmp.getLongitude(), gPointTmp.getLatitude());
			Elevation elev = srf.getInternalElevation(gPoint);
			if (elev != null) {
				gPoint.setElevation(elev.getElevation());
			} else {
				gPoint.setElevation(gPointTmp.getElevation());
			}
		} else {
			gPoint = srf.getCurrentPos();
		}

		addPoiH (poiName, gPoint);
	
	}
	
	/**
	 * Saves to the database before adding to the list and the cache, then reloads the point's tile
	 * on the current thread, which for addPoi is already the background one.
	 */
	private void addPoiH (String poiName, GPoint point) {
		POIPoint poiPt = new POIPoint(poiName, point, POIPoint.POI_TYPE_REC);
		TrackDatabase tdb = TrackDatabase.getInstance();
		tdb.savePoi(poiPt);
		
		pois.add(poiPt);	
		MapObjCache.getInstance().addLastRecPOI(poiPt);
		
		reloadTrackFragsImpl(poiPt.getgPoint(), null);
	}
	
	public void deleteLastPoi() {
		// Runs on AsyncTask's serial executor, after any addPoi still running there, so the POI
		// just added is the one deleted and the list changes on that thread alone.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (pois.size() == 0) {
					return;
				}
				TrackDatabase trackDB = TrackDatabase.getInstance();
				trackDB.deletePoi(pois.get(pois.size() - 1).getPoiId());
				GPoint prevPtTmp = pois.get(pois.size() - 1).getgPoint();
				pois.remove(pois.size() - 1);
				// The cache still holds the POI added by addLastRecPOI; a reset makes the reload read the
				// database again.
				MapObjCache.getInstance().resetCache();
		
				// already on a background thread
				reloadTrackFragsImpl(prevPtTmp, null);
			}
		});
	}
	
	public boolean hasPoi() {
		return (pois.size() > 0);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (data != null && data instanceof Location) {
			Location loc = (Location)data;
			double longitude = loc.getLongitude();
			double latitude = loc.getLatitude();
			double altitude = loc.getAltitude();
			final GPoint currPt = new GPoint((float)longitude, (float)latitude, (float)altitude);
			if (!currPt.equalsGeo(prevPt) && loc.getAccuracy() < LocationService.ACCURACY_LIMIT && "gps".equals(loc.getProvider())) {
				// add point to the cache if the recording is on
				if (locationHandler.isTrackRecording()) {
					MapObjCache mapObjCache = MapObjCache.getInstance();
					mapObjCache.addLastRecTrackPoint(currPt);
				}

				// Both the new and the previous point are passed, so a move across a tile border
				// refreshes both tiles.
				reloadTrackFragments(currPt, prevPt);
				prevPt = currPt;
				StatisticsContext.getInstance().setTrackLength(locReceiver.getTrackLength());
			}
		}
	}
	
	private void reloadTrackFragments(final GPoint pt1, final GPoint pt2) {
		AsyncTask<Void, Void, Void> task= new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				reloadTrackFragsImpl(pt1, pt2);
				return null;
			}
			
		};
		task.execute(new Void[0]);
		
	}
	
	/**
	 * Writes the SRTM elevation of pt1's tile into pt1 itself and reloads that tile's objects.
	 * pt2's tile is loaded only if pt2 lies outside the first tile and resolves to another tile,
	 * so a move inside one tile loads it once. A null pt2, as for POIs, skips this part.
	 */
	private void reloadTrackFragsImpl(final GPoint pt1, final GPoint pt2) {
		MapSurface mapSrf = mapModel.getMapSurface();
		Point mapPt1 = Helper.convertToMapPoint(pt1, mapSrf.getRenderContext().getZoomLevel());
		MapTileSrf tileSrf1 = mapSrf.getMapTileSrf(mapPt1);
		if (tileSrf1 != null) {
			pt1.setElevation(tileSrf1.getSrtmElevation(pt1).getElevation());
			tileSrf1.loadMapObjs(false);
		}
		if (pt2 != null) {
			Point mapPt2 = Helper.convertToMapPoint(pt2, mapSrf.getRenderContext().getZoomLevel());
			if (!(tileSrf1 != null && tileSrf1.isPointInternal(mapPt2))) {
				MapTileSrf tileSrf2 = mapSrf.getMapTileSrf(mapPt2);
				if (tileSrf2 != null && !tileSrf2.equals(tileSrf1)) {
					tileSrf2.loadMapObjs(false);
				}
			}
		}
	}

	public boolean hasChanged() {
		return true;
	}
	
	public void setLocReceiver(LocationReceiver locReceiver) {
		this.locReceiver = locReceiver;
	}
}
