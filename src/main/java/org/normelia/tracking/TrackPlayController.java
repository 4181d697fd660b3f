/*
 * Replays a stored track on the map, moving the view point by point and turning the map's bearing
 * by the angle across the points ahead. Each public play or jump method starts a worker thread
 * that reads points through a TrackDatabase cursor beginning at the shared pos field, in the
 * direction held by forward. pos follows the head of a sliding window of up to 50 points, so a
 * stopped play resumes where it left off. playTrack sleeps 100 ms between steps, eases the bearing
 * over 50 steps toward a new target and notifies observers when it ends; goToPos does a single
 * step without easing.
 */
package org.normelia.tracking;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.normelia.R;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapPerspective;
import org.normelia.objects.MapModel;
import org.normelia.objects.MapSurface;
import org.normelia.prefs.Preferences;
import org.normelia.views.NormeLiaView;
import org.normelia.views.statistics.UnitsConverter;

/**
 * It plays the current selected track, go to the start or to the end.
 * Playing track - means change the azimuth of the map depending on
 * two points.
 */

public class TrackPlayController extends Observable {

	/**
	 * Read by the play thread and cleared from other threads by stopPlay, hence volatile.
	 */
	private volatile boolean running;
	/**
	 * startPlay flips this when defaultPlayDir is false, so two such calls in a row restore it.
	 */
	private boolean forward = true;
	/**
	 * Track position of the current head point, passed to the cursor query; goToStartPos and
	 * goToEndPos pass -1 to begin afresh.
	 */
	private int pos = -1;

	/**
	 * Steps per bearing interpolation, and the step count after which a new target angle is taken.
	 */
	private static final int NR_POINTS_O = 50;


	private MapModel mapModel;
	private NormeLiaView mapView;
	private String trackName;

	private Handler mHandler = new Handler();

	public TrackPlayController(String trackName, MapModel mapModel, NormeLiaView mapView) {
		this.mapModel = mapModel;
		this.mapView = mapView;
		this.trackName = trackName;
	}

	/**
	 * Play runs on its own thread; stopPlay ends it at the next step.
	 */
	public void startPlay(boolean defaultPlayDir) {
		if ( !defaultPlayDir ) {
			forward = !forward;
		}
		Runnable playRunnable = new Runnable() {
			public void run() {
				playTrack();
			}
		};

		new Thread(playRunnable).start();
	}

	public void goToStartPos() {
		forward = true;
		pos = -1;
		Runnable playRunnable = new Runnable() {
			public void run() {
				goToPos();
			}
		};
		new Thread(playRunnable).start();
	}

	public void goToEndPos() {
		forward = false;
		pos = -1;
		Runnable playRunnable = new Runnable() {
			public void run() {
				goToPos();
			}
		};
		new Thread(playRunnable).start();
	}

	// TODO - unify - merge code for go to pos and play track - to avoid duplicating code
	private void playTrack() {
		final MapSurface mapSurface = mapModel.getMapSurface();
		final IMapPerspective mapPersp = mapSurface.getMapPersp();
		int idTr = TrackDatabase.getInstance().getIdTr(trackName);

		// The cursor starts at pos in the current direction, so a play stopped mid-track resumes
		// from its last head point.
		Cursor cursor = TrackDatabase.getInstance().getTrackPlayCursor(idTr, pos, forward);
		List<PPoint> ppQueue = new ArrayList<PPoint>();

		try {
			running = true;
			int fromMapZoomLevel = mapSurface.getZoomLevel();

			// The first fill loads up to 50 points; with none the user is told the track is empty,
			// and a single point gives no angle, so play ends at once.
			bufferNPTrackQueue(cursor, ppQueue, fromMapZoomLevel);
			Context context = mapModel.getRenderContext().getContext();
			if ( ppQueue.size() == 0 ) {
				showMessage(context, R.string.cannot_play_empty_track);
				return;
			}
			if ( ppQueue.size() == 1 ) {
				return;
			}

			// The angle is taken from the window's last point to its first.
			float newAngle = getDirAngle(ppQueue.get(ppQueue.size() - 1).gPoint, ppQueue.get(0).gPoint, 0);
			float oldAngle = newAngle;
		
			int crtNrPointsO = NR_POINTS_O;

			while (ppQueue.size() > 0 && running) {
				// Every 50 steps the previous target becomes the start and a new target comes from
				// the current window; with old 1.0 and new 1.5 rad, step 10 sets 1.0 + 0.5 * 10 /
				// 50 = 1.1.
				if ( crtNrPointsO == NR_POINTS_O) {
					oldAngle = newAngle;
					newAngle = getDirAngle(ppQueue.get(ppQueue.size() - 1).gPoint, ppQueue.get(0).gPoint, newAngle);
					crtNrPointsO = 0;
				}
				crtNrPointsO++;

				float dA = newAngle - oldAngle;
				// A difference of pi or more is turned the other way, through zero, by getmB.
				if (Math.abs(dA) < Math.PI /* 3.1415 */) {
					mapPersp.setmB(oldAngle + dA * crtNrPointsO / NR_POINTS_O);
				} else {
					// rotate the other way, across the 0 angle
					mapPersp.setmB(getmB(oldAngle, newAngle, crtNrPointsO));
				}

				mapSurface.moveToPoint(ppQueue.get(0).gPoint, false);
				if ( Preferences.getInstance().isFlightMode() ) {
					mapSurface.updateDPointZ(ppQueue.get(0).gPoint);
				} else {
					mapSurface.updateDPointZ();
				}

				mapView.requestRender();

				// Slides the window one point; once the cursor is exhausted the window shrinks,
				// ending the loop when empty.
				bufferNPTrackQueue(cursor, ppQueue, fromMapZoomLevel);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} finally {
			// Runs on every exit, early returns included, so the cursor is closed and observers
			// learn play ended; pos returns to -1 only when the window emptied, otherwise it keeps
			// the head for resuming.
			cursor.close();
			this.notifyObservers();
			running = false;
			if ( ppQueue.size() == 0 ) {
				pos = -1;
			}
		}
	}

	/**
	 * Moves from oldAngle toward newAngle across zero by the complementary arc, wrapping into
	 * 0..2pi; with old 0.2 and new 6.0 the arc is 2pi - 5.8 ≈ 0.483, and step 25 gives 0.2 - 0.242
	 * ≈ -0.042, wrapped to ≈ 6.242.
	 */
	private float getmB(float oldAngle, float newAngle, int crtNrPointsO) {
		float mb = 0f;
		float deltaAngle =  Math.abs(newAngle - oldAngle);
		float deltaAngleAmplified = (float) ((2 * Math.PI - deltaAngle));
		if ( newAngle > oldAngle ) {
			mb = oldAngle - crtNrPointsO  * deltaAngleAmplified / NR_POINTS_O;
			if (mb < 0) {
				mb = (float) (Math.PI * 2 + mb);
			}
		} else {
			// newAngle <= oldAngle
			mb = oldAngle + crtNrPointsO  * deltaAngleAmplified / NR_POINTS_O;
			if (mb > 2 * Math.PI) {
				mb = (float) (mb - 2 * Math.PI);
			}
		}
		return mb;
	}


	/**
	 * One step of play: the bearing is set at once with no easing, and the fill stores the head's
	 * pos, so a later play continues from there.
	 */
	private void goToPos() {
		final MapSurface mapSurface = mapModel.getMapSurface();
		final IMapPerspective mapPersp = mapSurface.getMapPersp();
		int idTr = TrackDatabase.getInstance().getIdTr(trackName);
		Cursor cursor = TrackDatabase.getInstance().getTrackPlayCursor(idTr, pos, forward);
		try {
			List<PPoint> ppQueue = new ArrayList<PPoint>();
			int fromMapZoomLevel = mapSurface.getZoomLevel();

			bufferNPTrackQueue(cursor, ppQueue, fromMapZoomLevel);
			if ( ppQueue.size() == 0 ) {
				return;
			}
			mapPersp.setmB(getDirAngle(ppQueue.get(ppQueue.size() - 1).gPoint, ppQueue.get(0).gPoint, 0));
			mapSurface.moveToPoint(ppQueue.get(0).gPoint, false);
			if ( Preferences.getInstance().isFlightMode() ) {
				mapSurface.updateDPointZ(ppQueue.get(0).gPoint);
			} else {
				mapSurface.updateDPointZ();
			}
			mapView.requestRender();
		} finally {
			cursor.close();
		}
	}


	public void stopPlay() {
		// Only clears the flag; the play thread finishes its current step and sleep before
		// leaving.
		running = false;
	}

	/**
	 * On an empty queue, up to 50 rows are loaded and the head stays. Every later call appends one
	 * more row if any remain and drops the head, so the window slides one row per step. Once the
	 * cursor runs out, the queue shrinks until play ends.
	 */
	private void bufferNPTrackQueue(Cursor cursor, List<PPoint> ppQueue, final int fromMapZoomLevel) {
        if ( ppQueue.size() == 0) {
            // init buffer
            final int bufferSize = 50;
            for (int i = 0; i < bufferSize; i++) {
				if ( cursor.moveToNext() ) {
                    int longitudeIndex = cursor.getColumnIndex("longitude");
                    float longitude = 0;
                    if ( longitudeIndex != -1 ) {
                        longitude = cursor.getFloat(longitudeIndex);
                    }
                    int latitudeIndex = cursor.getColumnIndex("latitude");
                    float latitude = 0;
                    if ( latitudeIndex != -1 ) {
                        latitude = cursor.getFloat(latitudeIndex);
                    }
                    int elevationIndex = cursor.getColumnIndex("elevation");
                    float elevation = 0;
                    if ( elevationIndex != -1 ) {
                        elevation = cursor.getFloat(elevationIndex);
                    }
                    // The user's altitude adjustment, converted by UnitsConverter, is added to
                    // every stored elevation.
                    elevation += UnitsConverter.getConvertedAltitude(Preferences.getInstance().getAltAdjustment());

                    int posIndex = cursor.getColumnIndex("pos");
                    // This local pos shadows the field; the field is set from the head only after
                    // the fill.
                    int pos = 0;
                    if ( posIndex != -1 ) {
                        pos = cursor.getInt(posIndex);
                    }

                    GPoint gPoint = new GPoint(longitude, latitude);
					// All buffered points use the zoom level captured when play began.
					gPoint.setCoords(fromMapZoomLevel);
					gPoint.setElevation(elevation);
					PPoint pPoint = new PPoint();
					pPoint.gPoint = gPoint;
					pPoint.pos = pos;

					ppQueue.add(pPoint);
				} else {
					break;
				}
			}
			
			if ( ppQueue.size() > 0 ) {
				pos = ppQueue.get(0).pos;
			}
			return;
		}

		if ( cursor.moveToNext() ) {
			int longitudeIndex = cursor.getColumnIndex("longitude");
			float longitude = 0;
			if ( longitudeIndex != -1 ) {
				longitude = cursor.getFloat(longitudeIndex);
			}
			int latitudeIndex = cursor.getColumnIndex("latitude");
			float latitude = 0;
			if ( latitudeIndex != -1 ) {
				latitude = cursor.getFloat(latitudeIndex);
			}
			int elevationIndex = cursor.getColumnIndex("elevation");
			float elevation = 0;
			if ( elevationIndex != -1 ) {
				elevation = cursor.getFloat(elevationIndex);
			}
			elevation += UnitsConverter.getConvertedAltitude(Preferences.getInstance().getAltAdjustment());
		
			int posIndex = cursor.getColumnIndex("pos");
			int pos = 0;
			if ( posIndex != -1 ) {
				pos = cursor.getInt(posIndex);
			}

			GPoint gPoint = new GPoint(longitude, latitude);

			gPoint.setElevation(elevation);
			gPoint.setCoords(fromMapZoomLevel);

			PPoint pPoint = new PPoint();
			pPoint.gPoint = gPoint;
			pPoint.pos = pos;
			ppQueue.add(pPoint);
		}

		if ( ppQueue.size() > 0 ) {
			ppQueue.remove(0);
			if ( ppQueue.size() > 0 ) {
				pos = ppQueue.get(0).pos;
			}
		}
	}

	/**
	 * Picks one of four quadrant formulas on the map-coordinate vector to give an angle from 0 to
	 * 2pi, and returns origAngle for equal points so the bearing stays put; from (0,0) to (1,-1)
	 * gives atan(1/1) + pi/2 = 3pi/4.
	 */
	private float getDirAngle(GPoint fromPoint, GPoint toPoint, float origAngle) {
		if (fromPoint.equals(toPoint)) {
			return origAngle;
		}
		float x1 = fromPoint.getxCoord();
		float x2 = toPoint.getxCoord();
		float y1 = fromPoint.getyCoord();
		float y2 = toPoint.getyCoord();
		double angle = 0;
		float dx = x2 - x1;
		if (dx >= 0 && y1 - y2 >= 0) {
			angle = Math.atan((y1 - y2) / dx) + Math.PI / 2;
		} else if (dx < 0 && y1 - y2 >= 0) {
			angle = Math.atan((x1 - x2) / (y1 - y2)) + Math.PI;
		} else if (dx < 0 && y1 - y2 < 0) {
			angle = Math.atan((y2 - y1) / (x1 - x2)) + 3 * Math.PI / 2;
		} else {
			angle = Math.atan(dx / (y2 - y1));
		}

		return (float) angle;
	}

	private void showMessage(final Context context, final int msgId) {
		// Posts to the handler so the toast shows on the thread that created this controller
		// rather than the worker thread.
		mHandler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	@Override
	public boolean hasChanged() {
		// Always reports a change, so observers querying hasChanged see every notification as one.
		return true;
	}

	/**
	 * Observable delivers only after setChanged (the JDK tests its private flag, not hasChanged),
	 * so every notification marks the change first.
	 */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

}
