/*
 * Builds a track interactively from reference points picked on the map. Each new point after the
 * first is joined to the previous one by a fragment from MapSrfOperations, and the fragment's
 * points are appended to the TrackObj. Each change reloads the affected map tiles and publishes
 * the recomputed length to StatisticsContext. The mutating public methods only start an AsyncTask
 * whose background step calls the matching Impl method, so the lists that readers share are
 * synchronized. Saving stores the track and its POIs in TrackDatabase, writes a track file, then
 * drops the built track.
 */
package org.normelia.tracking;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.normelia.objects.GPoint;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.operations.MapSrfOperations;
import org.normelia.operations.TrackOperations;
import org.normelia.views.statistics.StatisticsContext;

public class TrackBuilder {
	private TrackObj trackBld;
	private List<POIPoint> pois = Collections
			.synchronizedList(new ArrayList<POIPoint>());
	/**
	 * Reference points in the order they were set; the track fragments join each consecutive pair.
	 */
	private List<GPoint> refPoints = Collections.synchronizedList(new ArrayList<GPoint>());
	/**
	 * Mirrors the last entry of refPoints, or null when none remains; it is used to ignore a
	 * repeated point.
	 */
	private GPoint refPoint;
	private MapSrfOperations mapSrfOp = new MapSrfOperations();
	private TrackOperations trOp = new TrackOperations();
	private MapSurface mapSurface;

	public TrackBuilder(MapSurface mapSurface, TrackObj trackBld) {
		this.mapSurface = mapSurface;
		this.trackBld = trackBld;
	}

	public void setNewRefPoint(final GPoint refPoint) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				setNewRefPointImpl(refPoint);
				return null;
			}
		}.execute();
	}

	private void setNewRefPointImpl(GPoint refPoint) {
		if (refPoint.equals(this.refPoint)) {// new point equals to current
			// refpoint
			return;
		}
		// Each accepted point also gets a "poi_bld" marker, which deleteLastRefPoint removes
		// again.
		refPoints.add(refPoint);
		this.refPoint = refPoint;
		POIPoint poi = new POIPoint(null, refPoint, "poi_bld");
		pois.add(poi);
		List<GPoint> trackPoints = trackBld.getTrackPoints();
		// From the second point on, the fragment from the previous reference point to this one is
		// appended, and buildTrackFragment fills intersectedTiles with the tiles it crosses so
		// that only those are reloaded. For the first point only the tile under it is reloaded.
		if (refPoints.size() > 1) {
			ArrayList<MapTileSrf> intersectedTiles = new ArrayList<MapTileSrf>();
			trackPoints.addAll(mapSrfOp.buildTrackFragment(mapSurface,
					refPoints.get(refPoints.size() - 2),
					refPoints.get(refPoints.size() - 1), intersectedTiles));
			reloadTrackFrags(intersectedTiles);
		} else {
			reloadTrackFrags(mapSrfOp.getIntersectedMapTile(mapSurface,
					refPoint));
		}
	}

	public void deleteLastRefPoint() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				deleteRefPointImpl();
				return null;
			}
		}.execute();
	}

	private void deleteRefPointImpl() {
		// Nothing to undo when no reference point was set.
		if (refPoints.size() == 0) {
			return;
		} else if (refPoints.size() == 1) {
			// remove bld track
			// reload track fragments
			GPoint secRefPoint = refPoints.get(0);
			// Removing the only reference point empties the built track and zeroes its length; the
			// point is kept so the tile it lies on can be reloaded.
			refPoints.remove(0);
			refPoint = null;
			trackBld.setTrackPoints(new ArrayList<GPoint>());
			trackBld.setLength(0);
			removeLastPoi("poi_bld");
			reloadTrackFrags(mapSrfOp.getIntersectedMapTile(mapSurface,
					secRefPoint));
			return;
		}

		// The pair around the removed point is kept so the tiles between them can be reloaded
		// after trimming.
		GPoint firstRefPoint = refPoints.get(refPoints.size() - 2),
				secRefPoint = refPoints.get(refPoints.size() - 1);

		refPoints.remove(refPoints.size() - 1);
		refPoint = refPoints.get(refPoints.size() - 1);

		List<GPoint> trackPoints = trackBld.getTrackPoints();
		GPoint lastTrackPoint = trackPoints.get(trackPoints.size() - 1);
		// remove all fragment track points between last two refpoints
		synchronized (trackPoints) {
			// Pops points from the end until the last track point equals the new last reference
			// point, dropping the fragment that led to the removed one; the loop stops only on
			// such a point, so the track points must contain it. Example: refs A, B, C with track
			// A..B..C; removing C pops back to B.
			while (!lastTrackPoint.equals(refPoint)) {
				trackPoints.remove(trackPoints.size() - 1);
				lastTrackPoint = trackPoints.get(trackPoints.size() - 1);
			}
		}

		// remove the last reference point's marker
		removeLastPoi("poi_bld");

		// reset built track when no refpoints remain
		if (refPoints.size() == 0) {
			this.refPoint = null;
			trackBld.setTrackPoints(new ArrayList<GPoint>());
			trackBld.setLength(0);
		}

		reloadTrackFrags(mapSrfOp.getIntersectedMapTiles(mapSurface,
				firstRefPoint, secRefPoint));
	}

	public void saveBuiltTrack(final String trackName) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				saveBuiltTrackImpl(trackName);
				return null;
			}
		}.execute();
	}

	private void saveBuiltTrackImpl(String trackName) {
		trackBld.setTrackName(trackName);
		// The track is TYPE_TRACK only while the database saves it, then set back to
		// TYPE_TRACK_BLD; each POI is switched to "poi" and back in the same way.
		trackBld.setType(TrackObj.TYPE_TRACK);
		TrackDatabase.getInstance().saveTrack(trackBld);
		trackBld.setType(TrackObj.TYPE_TRACK_BLD);

		for (POIPoint poi : pois) {
			poi.setType("poi");
			TrackDatabase.getInstance().savePoi(poi);
			poi.setType("poi_bld");
		}
		// write changes to file
		ITrackFileWriter trackFileWriter = TrackFileWriterFactory
				.getTrackFileWriter();
		List<TrackObj> tracks = new ArrayList<TrackObj>();
		tracks.add(trackBld);
		// The file receives only the track; the POIs go in as an empty list.
		trackFileWriter.writeFile(trackName, tracks, new ArrayList<POIPoint>());

		// After saving, the builder holds neither a track nor any markers.
		trackBld = null;

		pois.clear();
		// clear map tile fragments; the cache does not hold the saved track yet, so it is reset
		// and the tiles read it from the database
		MapObjCache.getInstance().resetCache();
		for (MapTileSrf tile : mapSurface.getMapTiles()) {
			// Every tile is reloaded with false, while reloadTrackFrags passes true.
			tile.loadMapObjs(false);
		}
	}

	public void clearTracks() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				clearTracksImpl();
				return null;
			}
		}.execute();
	}

	private void clearTracksImpl() {
		trackBld = null;
		pois.clear();
		// All tiles are reloaded, and since trackBld is now null the length statistic becomes 0.
		reloadTrackFrags(mapSurface.getMapTiles());
	}

	/**
	 * Reloads the given map tiles and updates the track length statistic
	 */
	private void reloadTrackFrags(List<MapTileSrf> refrTiles) {

		for (MapTileSrf refrTile : refrTiles) {
			refrTile.loadMapObjs(true);
		}
		// Without a built track the statistic is set to 0; otherwise TrackOperations recomputes
		// the length before it is published.
		if (trackBld == null) {
			StatisticsContext.getInstance().setTrackLength(0.f);
			return;
		}

		trOp.calculateLength(trackBld);
		StatisticsContext.getInstance().setTrackLength(trackBld.getLength());
	}

	/**
	 * Reloads the given map tile and updates the track length statistic
	 */
	private void reloadTrackFrags(MapTileSrf refrTile) {

		// A null tile is skipped, but the length statistic is still updated.
		if (refrTile != null) {
			refrTile.loadMapObjs(true);
		}

		if (trackBld == null) {
			StatisticsContext.getInstance().setTrackLength(0.f);
			return;
		}

		trOp.calculateLength(trackBld);
		StatisticsContext.getInstance().setTrackLength(trackBld.getLength());
	}

	public void addPoi(final String poiName) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				addPoiImpl(poiName);
				return null;
			}
		}.execute();
	}

	private void addPoiImpl(String poiName) {
		GPoint curPos = mapSurface.getCurrentPos();
		// The POI is placed at the surface's current position with type "poi", so deleteLastPoi
		// tells it apart from reference markers.
		POIPoint poi = new POIPoint(poiName, curPos, "poi");
		pois.add(poi);
		reloadTrackFrags(mapSrfOp.getIntersectedMapTile(mapSurface,
				poi.getgPoint()));
	}

	public void deleteLastPoi() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				deleteLastPoiImpl();
				return null;
			}
		}.execute();
	}

	private void deleteLastPoiImpl() {
		// Only named POIs are removed here; reference markers stay, and nothing happens when no
		// named POI exists.
		POIPoint poi = removeLastPoi("poi");
		if (poi == null) {
			return;
		}

		GPoint delPointPos = poi.getgPoint();
		reloadTrackFrags(mapSrfOp.getIntersectedMapTile(mapSurface,
				delPointPos));
	}

	/**
	 * Reference point markers ("poi_bld") and named POIs ("poi") share the list: removes and
	 * returns the last one of the given type, or null.
	 */
	private POIPoint removeLastPoi(String type) {
		synchronized (pois) {
			for (int i = pois.size() - 1; i >= 0; i--) {
				if (type.equals(pois.get(i).getType())) {
					return pois.remove(i);
				}
			}
		}
		return null;
	}

	public TrackObj getTrackBld() {
		return trackBld;
	}

	public List<POIPoint> getPois() {
		return pois;
	}

	public void updatePointsZoomLevel() {
		// The lists are changed by the builder's background tasks: each is iterated under its lock.
		synchronized (refPoints) {
			for (GPoint refPoint : refPoints) {
				refPoint.setCoords(mapSurface.getZoomLevel());
			}
		}
		synchronized (pois) {
			for (POIPoint poiPoint : pois) {
				poiPoint.getgPoint().setCoords(mapSurface.getZoomLevel());
			}
		}
		List<GPoint> trackPoints = trackBld.getTrackPoints();
		synchronized (trackPoints) {
			for (GPoint trackPoint : trackPoints) {
				trackPoint.setCoords(mapSurface.getZoomLevel());
			}
		}
	}

}
