/*
 * Runs location tracking as a sticky, bindable Android service: fixes from the GPS and network
 * providers are filtered, broadcast locally under the action "location", and, while a track is
 * recording, GPS fixes are also appended to the track database. Bound clients drive it through a
 * Messenger whose handler maps integer commands to start and stop updates, start, stop and save
 * recordings, reset the distance or answer status queries. The mode (0 idle, 1 updates, 2
 * recording) is persisted to preferences so onStartCommand can resume it after a restart. A
 * single-thread executor runs the GPS re-registration loop plus short database and
 * last-known-location tasks, so handleLocation is synchronized against the listener callback.
 */
package org.normelia;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.normelia.objects.GPoint;
import org.normelia.prefs.Preferences;
import org.normelia.tracking.ITrackFileWriter;
import org.normelia.tracking.POIPoint;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackFileWriterFactory;
import org.normelia.tracking.TrackObj;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;

public class LocationService extends Service {
	/**
	 * Used twice: fixes must report accuracy below this many metres to be used, and in
	 * isBetterLocation a fix worse than the previous one by more than this counts as significantly
	 * less accurate.
	 */
	public static final int ACCURACY_LIMIT = 20;
	/**
	 * 120000 ms; fixes further apart than this in time are judged on recency alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_ALTITUDE = "altitude";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_BEARING = "bearing";
	public static final String KEY_TRACK_LENGTH = "trackLength";
	public static final String KEY_LOCATION = "location";
	/**
	 * Values of Message.what handled by LocationHandler; TRACK_RECORDING and
	 * LOCATION_UPDATES_ENABLED double as the codes of the status replies.
	 */
	static final int START_RECORDING_TRACK= 1;
	static final int TRACK_RECORDING = 2;
	static final int STOP_RECORDING_TRACK = 3;
	static final int START_LOCATION_UPDATES = 4;
	static final int STOP_LOCATION_UPDATES = 5;
	static final int SAVE_RECORDED_TRACKS = 6;
	static final int RESET_DISTANCE = 7;
	static final int CLEAN_DB_TRACKS = 8;
	static final int LOCATION_UPDATES_ENABLED = 9;
	static final int START_SEND_LOCATION = 10;
	static final int STOP_SEND_LOCATION = 11;
	/**
	 * Bundle keys of the boolean in the status replies.
	 */
	static final String TRACK_RECORDING_KEY = "trackRecording";
	static final String LOCATION_ENABLED_KEY = "locationEnabled";
	private static final int FOREGROUND_SERVICE_TAG = 101;
	/**
	 * Reference fix for isBetterLocation, which replaces it; START_SEND_LOCATION rebroadcasts it.
	 */
	private Location lastLocation;
	private Preferences prefs;
	private LocationManager locationManager;
	protected Criteria criteria;
	private boolean locUpdStarted;
	private boolean trackRecording;
	private LocationListener locationListener;
	private TrackDatabase trackDb;
	/**
	 * Last accepted point; a fix that equalsGeo reports as the same position is dropped.
	 */
	private GPoint prevPt;
	private TrackObj track;
	/**
	 * Its length is broadcast as the track length while nothing is recording; resetDummyTrack
	 * replaces it.
	 */
	private TrackObj dummyTrack;
	/**
	 * onBind returns this Messenger's binder, so every client message arrives at LocationHandler.
	 */
	private Messenger msg = new Messenger(new LocationHandler());
	private PowerManager.WakeLock wakeLock;
	private boolean isGPS, isNetwork;
	private ExecutorService executorService;
	/**
	 * Set to end the loop started by startCheckLocationUpdates; the loop checks it once per sleep.
	 */
	private boolean stopCheckCycle;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("LS", "service started ");
		// 0, or any value other than 1 and 2, starts nothing.
		int stateLocSrv = prefs.getStateLocService();
		Log.d("LS", "restored state: " + stateLocSrv);
		// persisted state: 1 - location updates, 2 - track recording
		if (stateLocSrv == 1) {
			startLocationUpdates();
		}
		if (stateLocSrv == 2) {
			startLocationUpdates();
			// A null name resumes the track the database marks as recording, or creates a new one.
			startRecordingTrack(null);
		}
		return Service.START_STICKY;
	}

	/**
	 * Called from onCreate, so prefs, locationManager and the executor exist before onStartCommand
	 * or any message uses them. If the database fails to initialise the exception is dropped and
	 * trackDb stays null.
	 */
	private void init() {
		prefs = Preferences.getInstance(getApplicationContext());
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		Preferences.init(this);
		FilePaths.initInstance(this);
		try {
			TrackDatabase.initInstance(this); // init database
			trackDb = TrackDatabase.getInstance();
		}  catch (Exception e) {
		}
		executorService = Executors.newSingleThreadExecutor();
		locationListener = new LocationListener() {

			public void onLocationChanged(Location location) {
				Log.d("LS", "Single Location Update Received: " + location);
				if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				handleLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
	}

	/**
	 * A fix is used only if isBetterLocation accepts it, its position differs from prevPt and its
	 * accuracy is under 20 m. While recording, only GPS fixes are stored and broadcast; a network
	 * fix is dropped here, though isBetterLocation has already made it the reference. Example:
	 * recording, GPS fix with accuracy 15 at a new position: the point is stored, becomes prevPt
	 * and is broadcast; the same fix with accuracy 25 goes nowhere.
	 */
	private synchronized void handleLocation(Location location) {
		if (isBetterLocation(location)) {
			GPoint curPoint = new GPoint((float) location.getLongitude(), (float) location.getLatitude(), (float) location.getAltitude());
			if (!curPoint.equalsGeo(prevPt) && location.getAccuracy() < ACCURACY_LIMIT) {
				if (trackRecording) {
					if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) { // write track points only for GPS based coordinates
						addTrackPoint(curPoint);
						prevPt = curPoint;
						sendLocationToActivity(location);
					}
				} else {
					prevPt = curPoint;
					sendLocationToActivity(location);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		// Must run before super.onCreate returns control, as onStartCommand reads prefs at once.
		init();
		resetDummyTrack();
		super.onCreate();
	}

	/**
	 * Submits a loop that sleeps the preference's minimum update time (1000 ms when it is 0) and
	 * then requests GPS updates again with the same listener. The executor has one thread, so
	 * while this loop runs any task submitted after it waits until stopCheckLocationUpdates ends
	 * it.
	 */
	private void startCheckLocationUpdates() {
		stopCheckCycle = false;
		// executor has only one thread
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				while (!stopCheckCycle) {
					try {
						// sleep for min value for location update
						int minTimeLocUpd = prefs.getMinTimeLocUpd();
						Thread.sleep(minTimeLocUpd == 0 ? 1000 : minTimeLocUpd);
					} catch (InterruptedException e) {
					}
					registerLocationListener(LocationManager.GPS_PROVIDER, locationListener);
				}
			}
		});
	}

	private void stopCheckLocationUpdates() {
		stopCheckCycle = true;
	}

	/**
	 * The first fix is always accepted. Otherwise: over two minutes newer wins, over two minutes
	 * older loses, and in between accuracy decides. Example: reference at 0 s with accuracy 10,
	 * new fix at 30 s from the same provider with accuracy 25: delta 15 is less accurate but not
	 * significantly so, so it is accepted; with accuracy 35 the delta 25 exceeds 20 and it is
	 * rejected.
	 */
	private boolean isBetterLocation(Location location) {
		if (location == null) {
			return false;
		}

		if (lastLocation == null) {
			lastLocation = location;
			return true;
		}

		// Check whether the new location fix is newer or older.
		long timeDelta = location.getTime() - lastLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes then use the new location, which later fixes are
		// compared with.
		if (isSignificantlyNewer) {
			lastLocation = location;
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate.
		int accuracyDelta = (int) (location.getAccuracy() - lastLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_LIMIT;

		// Check if the old and new location are from the same provider.
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				lastLocation.getProvider());

		// A significantly older fix leaves lastLocation unchanged; from here on it is replaced
		// whether or not the fix is accepted.
		lastLocation = location;

		// Determine location quality using a combination of recency and
		// accuracy.
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same. */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Writes to the database first, then to the in-memory track whose length is broadcast; skipped
	 * when either is null.
	 */
	private void addTrackPoint(GPoint curPoint) {
		if (trackDb != null && track != null) {
			trackDb.addTrackPoint(track.getTrackName(), curPoint);
			track.addTrackPoint(curPoint);
			// update length
			track.updateLength();
		}
	}
	/**
	 * The track length comes from the recording track while recording, else from dummyTrack.
	 */
	private void sendLocationToActivity(Location loc) {
		if (loc == null) {
			return;
		}
		Log.d("LS", "Send location to activity: " + loc);
		Intent locationIntent = new Intent("location");
		locationIntent.putExtra(KEY_LONGITUDE, loc.getLongitude());
		locationIntent.putExtra(KEY_LATITUDE, loc.getLatitude());
		locationIntent.putExtra(KEY_ALTITUDE, loc.getAltitude());
		locationIntent.putExtra(KEY_BEARING, loc.getBearing());
		locationIntent.putExtra(KEY_SPEED, loc.getSpeed());
		if (trackRecording) {
			locationIntent.putExtra(KEY_TRACK_LENGTH, track.getLength());
		} else {
			locationIntent.putExtra(KEY_TRACK_LENGTH, dummyTrack.getLength());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(locationIntent);
	}

	/**
	 * Keeps state 2 when a track is recording, which is why startRecordingTrack sets
	 * trackRecording before calling here. The GPS branch alone sets locUpdStarted, so with only
	 * the network provider enabled LOCATION_UPDATES_ENABLED still reports false.
	 */
	private void startLocationUpdates() {
		// State 1 (2 while a track is recorded, which then also resumes) is persisted before the
		// provider check, so it is stored even when no provider is enabled.
		persistLocServiceState(trackRecording ? 2 : 1);
			isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isNetwork && !isGPS) {
				Toast.makeText(this, R.string.cannot_start_loc_upd, Toast.LENGTH_LONG).show();
				return;
			} else {
				if (isGPS) {
					// Acquired once; stopLocationUpdates releases it and clears it, which is also
					// what lets it remove the notification.
					if (wakeLock == null) {
						wakeLock = Helper.acquireWakeLock(this, wakeLock);
					}
					Log.d("LS", "register listener");
					registerLocationListener(LocationManager.GPS_PROVIDER, locationListener);
					showNotification(true);
					// keep re-registering the GPS listener in a separate thread
					startCheckLocationUpdates();
					if (!locUpdStarted) {
						locUpdStarted = true;
						Toast.makeText(this, R.string.loc_upd_initiated, Toast.LENGTH_LONG).show();
					}
				}
				if (isNetwork) {
					registerLocationListener(LocationManager.NETWORK_PROVIDER, locationListener);
					// handle the last known location obtained by the network provider
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED
							||
							ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
									== PackageManager.PERMISSION_GRANTED) {

						// Runs later on the executor, so it repeats the permission check before
						// reading the last network fix and feeding it through the same filter.
						executorService.submit(new Runnable() {
							@Override
							public void run() {
								if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
										&& ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
									return;
								}
								Location lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								handleLocation(lastKnowLocation);
							}});

					}
				}
			}
	}

	/**
	 * By operator precedence this returns when locationManager is null or both location
	 * permissions are missing. Persisted state is left alone: the STOP_LOCATION_UPDATES message
	 * writes 0 first, while onDestroy does not, so a killed service resumes its mode on restart.
	 */
	private void stopLocationUpdates() {
		// remove listener
		if (locationManager == null || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Removes this listener from every provider it was registered with.
		locationManager.removeUpdates(locationListener);
		stopCheckLocationUpdates();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			// The notification is removed only when a wake lock was held, that is when the GPS
			// branch had started.
			showNotification(false);
		}
		if (locUpdStarted) {
			locUpdStarted = false;
			Toast.makeText(this, R.string.loc_upd_stopped, Toast.LENGTH_LONG).show();
		}
		isGPS = false;
		isNetwork = false;
	}

	/**
	 * State 2 is persisted before the GPS check, so it is stored even if recording cannot start.
	 * With a null name a track already marked recording in the database is resumed; otherwise a
	 * new track named "trackB_" plus the current epoch milliseconds is created. A given name
	 * always starts a new track, even if another is recording.
	 */
	private void startRecordingTrack(String newTrackName) {
		persistLocServiceState(2);
		isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGPS) {
			Toast.makeText(this, R.string.rec_track_only_gps, Toast.LENGTH_LONG).show();
		} else {
			String recordedTrack = trackDb.getRecordingTrack();
			if (newTrackName == null && recordedTrack != null) {
				Toast.makeText(this, getString(R.string.track_already_rec) + recordedTrack
						+ ">. "+ getString(R.string.if_start_rec_another), Toast.LENGTH_LONG).show();
				track = new TrackObj(recordedTrack, "track_rec");
				// Set before startLocationUpdates so that call persists 2 rather than 1.
				trackRecording = true;
				if (!locUpdStarted) {
					startLocationUpdates();
				}
				// The stored length arrives later; this task waits behind any check loop occupying
				// the executor's thread.
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						track.setLength(trackDb.getTrackLength(recordedTrack));
					}});
				return;
			} else if (newTrackName == null) {
				newTrackName = "trackB_" + System.currentTimeMillis();
			}
			track = new TrackObj(newTrackName, "track_rec");
			trackDb.saveTrack(track);
			trackRecording = true;
			resetDummyTrack();
			if (!locUpdStarted) {
				startLocationUpdates();
			}
			Toast.makeText(this, getString(R.string.strated_rec_track) + newTrackName + ">.", Toast.LENGTH_LONG).show();
		}
	}

	private void stopRecordingTrack(boolean silentMode, String newTrackName) {
		// Persists 0 even when no recording is active and location updates keep running.
		persistLocServiceState(0);
		if (!trackRecording) {
			if (!silentMode) {
				Toast.makeText(this, R.string.no_track_rec_in_progress, Toast.LENGTH_LONG).show();
			}
			return;
		}
		trackRecording = false;
		
		// A null or blank name keeps the current name; otherwise memory and database are renamed
		// together.
		if (newTrackName != null && newTrackName.trim().length() > 0) {
			String oldTrackName = track.getName();
			track.setTrackName(newTrackName);
			trackDb.changeTrackName(oldTrackName, newTrackName);
		}
		if (!silentMode) {
			Toast.makeText(this, getString(R.string.stopped_rec_track) + track.getName() + ">.", Toast.LENGTH_LONG).show();
		}
		resetDummyTrack();
	}

	/**
	 * Does nothing without a location permission. The minimum time is twice the preference: 1000
	 * ms in preferences asks for updates at least 2000 ms apart.
	 */
	private void registerLocationListener(String locProvider, LocationListener listener) {

		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
			return;
		}
		locationManager.requestLocationUpdates(locProvider,
				prefs.getMinTimeLocUpd() * 2, prefs.getMinDistLocUpd(), listener);
	}

	
	@Override
	public void onDestroy() {
		Log.d("LS", "service destroyed. "); 
		// Sets the flag that ends the check loop; shutdown lets queued tasks finish but does not
		// interrupt it.
		stopLocationUpdates();
		executorService.shutdown();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return msg.getBinder();
	}
	class LocationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_RECORDING_TRACK:
				String trackName = msg.getData().getString("trackName");
				startRecordingTrack(trackName);
				break;
			case STOP_RECORDING_TRACK:
				boolean silentMode = msg.getData().getBoolean("silentMode");
				String newTrackName = msg.getData().getString("trackName");
				stopRecordingTrack(silentMode, newTrackName);
				break;
			case SAVE_RECORDED_TRACKS:
				silentMode = msg.getData().getBoolean("silentMode");
				String kmlName = msg.getData().getString("kmlName");
				saveRecordedTracks(silentMode, kmlName);
				break;
			case STOP_LOCATION_UPDATES:
				Log.d("LS", "stop location updates");
				// Idle state is persisted here, unlike in stopLocationUpdates, so an explicit stop
				// is not resumed on restart.
				persistLocServiceState(0);
				stopLocationUpdates();
				break;
			case START_LOCATION_UPDATES:
				startLocationUpdates();
				break;
			case RESET_DISTANCE:
				resetDummyTrack();
				break;
			case CLEAN_DB_TRACKS:
				this.cleanDbTracks();
				break;
			case START_SEND_LOCATION:
				if (lastLocation != null) {
					sendLocationToActivity(lastLocation);
				}
				break;
			case STOP_SEND_LOCATION:
				break;
			case TRACK_RECORDING:
				try {
					// send activity a message indicates status
					Message trackRecMsg = Message.obtain(null, TRACK_RECORDING);
					Bundle bundle = new Bundle();
					bundle.putBoolean(TRACK_RECORDING_KEY, trackRecording);
					trackRecMsg.setData(bundle);
					// Replies to the sender's replyTo Messenger; a failed send is ignored.
					msg.replyTo.send(trackRecMsg);
				} catch (RemoteException e) {
				}
				break;
			case LOCATION_UPDATES_ENABLED:
				try {
					// send activity a message indicates status
					Message trackRecMsg = Message.obtain(null, LOCATION_UPDATES_ENABLED);
					Bundle bundle = new Bundle();
					bundle.putBoolean(LOCATION_ENABLED_KEY, locUpdStarted);
					trackRecMsg.setData(bundle);
					msg.replyTo.send(trackRecMsg);
				} catch (RemoteException e) {
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
		/**
		 * Stops any recording silently first so the current track is included. Tracks typed
		 * "track_rec" and POIs typed "poi_rec" are written to one file, then retyped to "track"
		 * and "poi" so a later save does not export them again. With neither present only a toast
		 * is shown.
		 */
		private void saveRecordedTracks(boolean silentMode, String kmlName) {
			stopRecordingTrack(true, null);
			Map<String, String> tracks = trackDb.getTrackInfo();
			List<TrackObj> allTracks = new ArrayList<TrackObj>();
			List<String> trackNames = new ArrayList<String>();
			for (Map.Entry<String, String> entry: tracks.entrySet()) {
				String trackName = entry.getKey();
				String trackType = entry.getValue();
				if ("track_rec".equals(trackType)) {
					trackNames.add(trackName);
				}
			}
			List<POIPoint> recPOIs = trackDb.loadPOIs("poi_rec");
			if (trackNames.size() == 0 && recPOIs.size() == 0)  {
				if (!silentMode) {
					Toast.makeText(LocationService.this, R.string.no_rec_track_pois, Toast.LENGTH_LONG).show();
				}
				return;
			}
			ITrackFileWriter writer = TrackFileWriterFactory.getTrackFileWriter();
			for (String trackName : trackNames) {
				TrackObj track = new TrackObj(trackName, "track_rec");
				List<GPoint> trackPoints = trackDb.loadTrackPoints(trackName);
				track.setTrackPoints(trackPoints);
				allTracks.add(track);
			}
			writer.writeFile(kmlName, allTracks, recPOIs);
			trackDb.setTracksType("track_rec", "track");
			trackDb.setTracksType("poi_rec", "poi");
			if (!silentMode) {
				Toast.makeText(LocationService.this, getString(R.string.save_rec_tracks_pois) + " <" + kmlName + ">", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Recorded items are exported before the database is cleared.
		 */
		private void cleanDbTracks() {
			this.saveRecordedTracks(true, null);
			trackDb.clear();
		}
	}

	// show icon in notification area
	private void showNotification(boolean isShow) {
		// The notification opens NormeLiaActivity; the PendingIntent is immutable.
		if (isShow) {
			Intent notificationIntent = new Intent(this.getApplicationContext(), NormeLiaActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent,
					PendingIntent.FLAG_IMMUTABLE);
			startForegroundService(contentIntent, R.string.loc_srv);
		} else {
			stopForegroundService();
		}
	}

	private void startForegroundService(PendingIntent action, int title) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "";
		// Channels exist only from Android O; below it the empty channel id goes unused.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel(notificationManager);
		}
		Notification notification = new NotificationCompat.Builder(this, channelId)
				.setOngoing(true)
				.setSmallIcon(android.R.drawable.ic_menu_mylocation)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setContentTitle(getString(title))
				.setContentIntent(action)
				.build();


		startForeground(FOREGROUND_SERVICE_TAG, notification);
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(NotificationManager notificationManager) {
		String channelId = "location_service_channelid";
		String channelName = "Location Service";
		// Created at high importance, then lowered to none before it is registered.
		NotificationChannel channel = PlatformApi.newNotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_HIGH);
		channel.setImportance(NotificationManager.IMPORTANCE_NONE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(channel);
		return channelId;
	}

	private void stopForegroundService() {
		Log.d("LS", "stopped service");
		stopForeground(true);
	}
	private void resetDummyTrack() {
		dummyTrack = new TrackObj("dummy_track", "track_rec");
	}
	/**
	 * Stores the mode read back by onStartCommand: 0 idle, 1 location updates, 2 track recording.
	 */
	private void persistLocServiceState(int state) {
		Log.d("LS", "persist state: " + state);
		prefs.startSaveSession();
		prefs.putInt("stateLocSrv", state);
		prefs.commit();
	}
}
