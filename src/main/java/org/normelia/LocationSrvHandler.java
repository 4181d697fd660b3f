package org.normelia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of LocationService's Messenger protocol. Requests sent before the service is
 * connected are queued and sent on connection. The recording and location states are the values
 * the service last replied; each state-changing request asks for them again.
 */
public class LocationSrvHandler {
	private static final String TAG_LOG = "LocationSrvHandler";
	private Context context;
	private Messenger service;
	private final List<Message> pendingMessages = new ArrayList<Message>();
	private volatile boolean trackRecording;
	private volatile boolean locationEnabled;
	/**
	 * Replies arrive on the main looper.
	 */
	private final Messenger replyMessenger = new Messenger(new ReplyHandler(Looper.getMainLooper()));

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A connection without a binder gives nothing to send to; requests stay queued.
			if (binder == null) {
				return;
			}
			List<Message> queued;
			synchronized (pendingMessages) {
				service = new Messenger(binder);
				queued = new ArrayList<Message>(pendingMessages);
				pendingMessages.clear();
			}
			for (Message m : queued) {
				sendNow(m);
			}
			requestState();
			// have the service send its last fix again, so the map shows the current position
			send(LocationService.START_SEND_LOCATION, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (pendingMessages) {
				service = null;
			}
		}
	};

	public LocationSrvHandler(Context context) {
		this.context = context;
	}

	public void bindService() {
		context.bindService(new Intent(context, LocationService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinding a connection that is not bound is ignored.
	 */
	public void unbindService() {
		synchronized (pendingMessages) {
			service = null;
			pendingMessages.clear();
		}
		try {
			context.unbindService(connection);
		} catch (IllegalArgumentException e) {
			Log.d(TAG_LOG, "service not bound");
		}
	}

	public void startLocationUpdates() {
		send(LocationService.START_LOCATION_UPDATES, null);
		requestState();
	}

	public void stopLocationUpdates() {
		send(LocationService.STOP_LOCATION_UPDATES, null);
		requestState();
	}

	public void startRecordingTrack(String trackName) {
		Bundle data = new Bundle();
		data.putString("trackName", trackName);
		send(LocationService.START_RECORDING_TRACK, data);
		requestState();
	}

	/**
	 * A blank name keeps the track's current name.
	 */
	public void stopRecordingTrack(String trackName, boolean silentMode) {
		Bundle data = new Bundle();
		data.putString("trackName", trackName);
		data.putBoolean("silentMode", silentMode);
		send(LocationService.STOP_RECORDING_TRACK, data);
		requestState();
	}

	/**
	 * Stops the recording, then writes the recorded tracks and POIs to the file kmlName.
	 */
	public void saveRecordedTracks(String kmlName, boolean silentMode) {
		Bundle data = new Bundle();
		data.putString("kmlName", kmlName);
		data.putBoolean("silentMode", silentMode);
		send(LocationService.SAVE_RECORDED_TRACKS, data);
		requestState();
	}

	/**
	 * Exports the recorded data, then clears the track database.
	 */
	public void cleanDbTracks() {
		send(LocationService.CLEAN_DB_TRACKS, null);
		requestState();
	}

	public boolean isTrackRecording() {
		return trackRecording;
	}

	public boolean isLocationEnabled() {
		return locationEnabled;
	}

	private void requestState() {
		send(LocationService.TRACK_RECORDING, null);
		send(LocationService.LOCATION_UPDATES_ENABLED, null);
	}

	private void send(int what, Bundle data) {
		Message m = Message.obtain(null, what);
		if (data != null) {
			m.setData(data);
		}
		m.replyTo = replyMessenger;
		synchronized (pendingMessages) {
			if (service == null) {
				pendingMessages.add(m);
				return;
			}
		}
		sendNow(m);
	}

	private void sendNow(Message m) {
		Messenger s = service;
		if (s == null) {
			return;
		}
		try {
			s.send(m);
		} catch (RemoteException e) {
			Log.e(TAG_LOG, "Got: ", e);
		}
	}

	/**
	 * Caches the states the service replies. A change rebuilds the activity's options menu, whose
	 * entries depend on them.
	 */
	private class ReplyHandler extends Handler {
		ReplyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean changed;
			switch (msg.what) {
			case LocationService.TRACK_RECORDING:
				boolean recording = msg.getData().getBoolean(LocationService.TRACK_RECORDING_KEY);
				changed = recording != trackRecording;
				trackRecording = recording;
				break;
			case LocationService.LOCATION_UPDATES_ENABLED:
				boolean enabled = msg.getData().getBoolean(LocationService.LOCATION_ENABLED_KEY);
				changed = enabled != locationEnabled;
				locationEnabled = enabled;
				break;
			default:
				super.handleMessage(msg);
				return;
			}
			if (changed && context instanceof Activity) {
				((Activity) context).invalidateOptionsMenu();
			}
		}
	}
}
