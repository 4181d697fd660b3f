/*
 * Connects the map view, its model, the location service and the statistics display. The
 * constructor builds a location handler and receiver from the view's context, wraps both in a
 * MapObjHandler, and registers the receiver for local broadcasts. Zoom and level methods change
 * the map surface and then request a render. A track-building session exists only while
 * trackBuilder is non-null: initTrackBuilder starts it, and cancelling or saving ends it. POI
 * methods use that field to choose between the builder and the recorder. Statistics follow each
 * action through the StatisticsContext singleton and the view's StatGroup.
 */
package org.normelia.views.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.normelia.LocationReceiver;
import org.normelia.LocationService;
import org.normelia.LocationSrvHandler;
import org.normelia.R;
import org.normelia.objects.MapModel;
import org.normelia.sensors.SensorsManager;
import org.normelia.tracking.MapObjCache;
import org.normelia.tracking.MapObjHandler;
import org.normelia.tracking.TrackBuilder;
import org.normelia.tracking.TrackObj;
import org.normelia.views.NormeLiaView;
import org.normelia.views.InputTextDialog;
import org.normelia.views.MsgDialog;
import org.normelia.views.statistics.StatContentFactory;
import org.normelia.views.statistics.StatGroup;
import org.normelia.views.statistics.StatisticsContext;

public class MapController {

	/**
	 * Vibration length, in milliseconds, for each track-builder action.
	 */
	public static final int MILLISECONDS = 40;
	/**
	 * Null outside a build session; set only by initTrackBuilder and cleared by cleanTrBuilder.
	 */
	private TrackBuilder trackBuilder;
	private MapModel mapModel;
	private Context context;
	private final NormeLiaView mapView;
	private SensorsManager sensorsManager;
	private LocationSrvHandler locationHandler;
	private LocationReceiver locationReceiver;
	/**
	 * Assigned on each start, and created on demand in stopLocationService if no start happened
	 * first.
	 */
	private Intent serviceIntent;
	private MapObjHandler mapObjHandler;

	public MapController(NormeLiaView mapView, MapModel model, SensorsManager smr) {
		this.mapView = mapView;
		this.mapModel = model;
		this.sensorsManager = smr;
		this.context = mapView.getContext();
		this.locationHandler = new LocationSrvHandler(context);
        this.locationReceiver = new LocationReceiver();
		mapObjHandler = new MapObjHandler(locationReceiver, locationHandler, mapModel);

	    // The receiver gets only broadcasts with the action "location" sent through
	    // LocalBroadcastManager, not system-wide broadcasts.
	    IntentFilter intentFilter = new IntentFilter("location");

	    LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver, intentFilter);
	}

	public boolean zoomIn() {
		mapModel.getMapSurface().zoomIn();
		mapView.requestRender();
		// Always returns false, whatever the surface did.
		return false;
	}

	public boolean zoomOut() {
		mapModel.getMapSurface().zoomOut();
		mapView.requestRender();
		return false;
	}

	/**
	 * Returns the factor reported by the map surface rather than the one passed in.
	 */
	public float zoom(float factor) {
		float pinchFactor = mapModel.getMapSurface().zoom(factor);
		mapView.requestRender();
		return pinchFactor;
	}

	public void levelIn() {
		// The cache is reset before the level changes so that map objects are rebuilt for the new
		// level. Builder points are then recomputed to match it.
		MapObjCache.getInstance().resetCache();
		mapModel.getMapSurface().levelIn();
		if (trackBuilder != null) {
			trackBuilder.updatePointsZoomLevel();
		}
		mapView.requestRender();
	}

	public void levelOut() {
		MapObjCache.getInstance().resetCache();
		mapModel.getMapSurface().levelOut();
		if (trackBuilder != null) {
			trackBuilder.updatePointsZoomLevel();
		}
		mapView.requestRender();
	}

	public MapModel getMapModel() {
		return mapModel;
	}

	/**
	 * With saveTracks true, recording must be active, and it stops only once a name is confirmed,
	 * with saveFile false. With saveTracks false, it stops at once with a null name and saveFile
	 * true.
	 */
	public void stopTrackRec(boolean saveTracks) {
		if (saveTracks) {
			if (!locationHandler.isTrackRecording()) {
				Toast.makeText(context, R.string.track_rec_not_started, Toast.LENGTH_LONG).show();
				return;
			}
			InputTextDialog inputTextDialog = new InputTextDialog(context, context.getString(R.string.give_track_name), false) {
				@Override
				public void doOnOk() {
					String trackName = getText();
					stopRecordingTrack(trackName, false);
				}
			};
			inputTextDialog.show();
		} else {
			stopRecordingTrack(null, true);
		}

	}

	/**
	 * The same split as stopTrackRec: a confirmed name with saveFile false, or a null name with
	 * saveFile true; the map is redrawn either way.
	 */
	public void saveRecordedTracks(boolean saveFile) {
		if (saveFile) {
			InputTextDialog inputTextDialog = new InputTextDialog(context, context.getString(R.string.give_kml_name), true) {
				@Override
				public void doOnOk() {
					String kmlName = getText();
					locationHandler.saveRecordedTracks(kmlName, false);
					mapView.requestRender();
				}
			};
			inputTextDialog.show();
		} else {
			locationHandler.saveRecordedTracks(null, true);
			mapView.requestRender();
		}

	}

	public void startTrackRec() {
		MapObjCache.getInstance().resetCache();
		// The default name is "track_" followed by the current epoch milliseconds, so starts in
		// different milliseconds get different names.
		locationHandler.startRecordingTrack("track_" + System.currentTimeMillis());
		StatisticsContext.getInstance().setTrackRecording(true);
	}

	private void stopRecordingTrack(String trackName, boolean saveFile) {
		locationHandler.stopRecordingTrack(trackName, saveFile);
		StatisticsContext.getInstance().setTrackRecording(false);
		// The displayed track length goes back to 0 once recording stops.
		StatisticsContext.getInstance().setTrackLength(0);
	}

	public void addPoi() {
		// An active build session takes precedence, so POIs go to the built track rather than to
		// the recorded objects.
		if (trackBuilder != null) {
			InputTextDialog inputText = new InputTextDialog(context, context.getString(R.string.poi_name), true) {
				@Override
				public void doOnOk() {
					trackBuilder.addPoi(getText());
				}
			};
			inputText.show();
		} else if (mapObjHandler != null) {
			InputTextDialog inputText = new InputTextDialog(context, context.getString(R.string.poi_name), true) {
				@Override
				public void doOnOk() {
					mapObjHandler.addPoi(getText());
				}
			};
			inputText.show();
		} else {
            Toast.makeText(context, R.string.no_track_opened_for_rec_or_build, Toast.LENGTH_LONG).show();
		}
	}

	public void deleteLastPoi() {
		if (trackBuilder != null) {
			MsgDialog msgDialog = new MsgDialog(true) {
				@Override
				public void doOnClickOK() {
					trackBuilder.deleteLastPoi();
				}
			};
			msgDialog.showCfDialog(context, context.getString(R.string.confirm_delete_poi));
		} else if (mapObjHandler != null) {
			// Only the recorder path checks for an existing POI before asking to confirm.
			if (!mapObjHandler.hasPoi()) {
				Toast.makeText(context, R.string.no_more_poi, Toast.LENGTH_LONG).show();
				return;
			}
			MsgDialog msgDialog = new MsgDialog(true) {
				@Override
				public void doOnClickOK() {
                    mapObjHandler.deleteLastPoi();
				}
			};
			msgDialog.showCfDialog(context, context.getString(R.string.confirm_delete_last_poi));
		} else {
			Toast.makeText(context, R.string.no_track_opened_for_rec_or_build, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * After confirmation, this clears the cache, the stored tracks, the model's map objects and
     * the displayed length, in that order.
     */
    public void cleanMapObs() {
        MsgDialog msgDialog = new MsgDialog(true) {
            @Override
            public void doOnClickOK() {
                cleanDbTrack();
            }

            private void cleanDbTrack() {
                MapObjCache.getInstance().resetCache();
                locationHandler.cleanDbTracks();
                mapView.getModel().cleanMapObjs();
                StatisticsContext.getInstance().setTrackLength(0);
            }
        };
        msgDialog.showCfDialog(context, context.getString(R.string.confirm_delete_tracks_pois));
    }

	public void initTrackBuilder() {
		// Repeated calls keep the existing session and leave its points untouched.
		if (trackBuilder != null) {
			return;
		}
		TrackObj track = new TrackObj("track_bld", "track_bld");
		trackBuilder = new TrackBuilder(mapModel.getMapSurface(), track);
		// While building, only altitude and length stats are shown.
		mapView.getStatGroup().setConfig(new String[]{StatGroup.STAT_ALT, StatGroup.STAT_LENGTH});
	}

	/**
	 * Call only after initTrackBuilder; the new reference point is the map surface's current
	 * position.
	 */
	public void setNewRefPtForTrBld() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(MILLISECONDS);
		trackBuilder.setNewRefPoint(mapModel.getMapSurface().getCurrentPos());
	}

	public void delLastRefPtForTrBld() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(MILLISECONDS);
		trackBuilder.deleteLastRefPoint();
	}

	public void cancelTrackBuilding() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(MILLISECONDS);
		// The built tracks are cleared before the builder is dropped, because cleanTrBuilder nulls
		// the only reference to them.
		trackBuilder.clearTracks();
		cleanTrBuilder();
		StatisticsContext.getInstance().setTrackLength(0);
		mapView.getStatGroup().setConfig(StatContentFactory.getPrefStatNames());
	}

	public void saveBuiltTrack() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(MILLISECONDS);
		// Nothing is saved or cleared unless the dialog's OK handler runs, so the session survives
		// until a name is given.
		InputTextDialog inputText = new InputTextDialog(context, context.getString(R.string.give_track_name), true) {
			@Override
			public void doOnOk() {
				String trackName = getText();
				trackBuilder.saveBuiltTrack(trackName);
				cleanTrBuilder();
				Toast.makeText(MapController.this.context, MapController.this.context.getString(R.string.track_saved) + trackName + ">.", Toast.LENGTH_LONG).show();
			}
		};
		inputText.show();
	}

	private void cleanTrBuilder() {
		trackBuilder = null;
		// Restores the stat set chosen in preferences, then pushes the stored values so the new
		// views are filled.
		mapView.getStatGroup().setConfig(StatContentFactory.getPrefStatNames());
		StatisticsContext.getInstance().reDraw();
	}

	public void requestRenderer(String renderMode) {
		mapView.getModel().getRenderContext().setRenderMode(renderMode);
		mapView.getModel().triggRedraw(false);
		mapView.requestRender();
	}

	public MapObjHandler getTrackRecorder() {
		return mapObjHandler;
	}

	public TrackBuilder getTrackBuilder() {
		return trackBuilder;
	}

    public LocationReceiver getLocationReceiver() {
        return locationReceiver;
    }

    public LocationSrvHandler getLocationHandler() {
        return locationHandler;
    }

    public void stopLocationService() {
        // The intent is created here if the service was never started from this controller.
        if (serviceIntent == null)
            serviceIntent = new Intent(context, LocationService.class);
        try {
            locationHandler.stopLocationUpdates();
            locationHandler.unbindService();
            // Any exception, for example when the service was never bound, is ignored so that the
            // remaining stop steps are simply skipped.
            context.stopService(serviceIntent);
        } catch (Exception ignored) {}
    }

    public void startLocationService() {
        serviceIntent = new Intent(context, LocationService.class);
        try {
            context.startService(serviceIntent);
            // Binding comes after start, so the bound service also keeps running on its own until
            // stopService.
            locationHandler.bindService();
        } catch (Exception ignored) {}
    }

    public SensorsManager getSensorsManager() {
        return sensorsManager;
    }
}
