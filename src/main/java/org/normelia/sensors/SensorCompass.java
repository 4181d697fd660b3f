/*
 * Turns accelerometer and magnetometer readings into an azimuth and animates the map perspective
 * toward it. Each event stores the latest vector of its type. Once both are known, the rotation
 * matrix and orientation give the azimuth in radians, and a two-second ObjectAnimator moves the
 * perspective's bearing from the previous target to the new one. Readings that arrive while an
 * animation runs are dropped. stopCheckChangesTemporary mutes all readings for four seconds, after
 * which the reference bearing is re-read from the map.
 */
package org.normelia.sensors;

import android.animation.ObjectAnimator;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import org.normelia.objects.MapSurface;

public class SensorCompass implements SensorEventListener, ISensor {

	public static final int DURATION = 2000;
	private static final float DELTA_I = 40.0f;

	private SensorManager sensorManager;
	private Sensor sensorMag;
	private Sensor sensorAcc;

	private MapSurface mapSurface;
	private float[] mGravity;
	private float[] mGeomagnetic;
	private ObjectAnimator anim;
	/**
	 * Target of the last started animation, which is also the start point of the next one; it is
	 * reseeded from the map after a pause.
	 */
	private float oldBearing;

	private boolean stopCheckTemp;

	private long refTimeInactivity;
	private static final long TIME_STOP_CHECK = 4000;

	public SensorCompass(SensorManager sensorManager, MapSurface surface) {
		this.sensorManager = sensorManager;
		this.mapSurface = surface;
		sensorMag = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorAcc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// While paused, events are ignored until TIME_STOP_CHECK ms have passed since the pause
		// began. The first later event ends the pause and resyncs oldBearing with the map's
		// current bearing before this reading is used.
		if (stopCheckTemp) {
			long nowT = System.currentTimeMillis();
			if (refTimeInactivity + TIME_STOP_CHECK > nowT) {
				return;
			} else {
				stopCheckTemp = false;
				resetRefValue();
			}
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values;
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values;
		}

		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
					mGeomagnetic);

			// getRotationMatrix reports failure for unusable vectors, and the reading is then
			// skipped.
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				// azimuthal orientation
				float azimuth = orientation[0];
				// Only one animation runs at a time: readings during its 2000 ms run are
				// discarded, not queued.
				if (anim == null || !anim.isRunning()) {
					startAnimation(azimuth);
				}
			}
		}
	}

	private void startAnimation(float newBearing) {

		// A jump over π means the shortest turn crosses ±π, so both ends are shifted by π and
		// applied through the mB1 setter. Example: old 3, new -3 animates mB1 from about -0.14 to
		// 0.14 instead of sweeping 6 radians through mB.
		if (Math.abs(oldBearing - newBearing) > Math.PI) {
			if (oldBearing > 0) {
				anim = ObjectAnimator.ofFloat(mapSurface.getMapPersp(), "mB1",
						new float[] { oldBearing - 3.1415927f,
								newBearing + 3.1415927f });
			} else {
				anim = ObjectAnimator.ofFloat(mapSurface.getMapPersp(), "mB1",
						new float[] { oldBearing + 3.1415927f,
								newBearing - 3.1415927f });
			}
		} else {
			anim = ObjectAnimator.ofFloat(mapSurface.getMapPersp(), "mB",
					new float[] { oldBearing, newBearing });
		}
		anim.setDuration(DURATION);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.start();
		oldBearing = newBearing;
	}

	public void register() {
		sensorManager.registerListener(this, sensorAcc,
				SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, sensorMag,
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregister() {
		if (anim != null)
			anim.cancel();
		sensorManager.unregisterListener(this, sensorAcc);
		sensorManager.unregisterListener(this, sensorMag);
	}

	public boolean isAvailable() {
		return sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}

	public ISensorValue getValue(float val) {
		return new Bearing(val);
	}

	public float getRefValue() {
		return oldBearing;
	}

	public void resetRefValue() {
		oldBearing = -mapSurface.getMapPersp().getmB();
	}

	public void stopCheckChangesTemporary() {
		refTimeInactivity = System.currentTimeMillis();
		stopCheckTemp = true;
	}
	
	public void resetStopCheckTemp() {
		stopCheckTemp = false;
	}

}
