/*
 * Builds the compass and the pressure sensor around the activity's system SensorManager and lets
 * the activity start and stop each one independently. The compass is bound to the given map
 * surface for its animations. Both sensors are also handed out for direct use, and a request to
 * pause compass updates is forwarded to the compass.
 */
package org.normelia.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;

import org.normelia.objects.MapSurface;

public class SensorsManager {

	private SensorCompass sensorCompass;
	private SensorPressure sensorPressure;
	private SensorManager sensorManager;
	private Activity activity;

	public SensorsManager(Activity activity, MapSurface surface) {
		this.activity = activity;
		sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);
		sensorCompass = new SensorCompass(sensorManager, surface);
		sensorPressure = new SensorPressure(sensorManager);
	}

	public void registerCompass() {
		sensorCompass.register();
	}

	public void unregisterCompass() {
		sensorCompass.unregister();
	}

	public void registerPressureSensor() {
		sensorPressure.register();
	}

	public void unregisterPressureSensor() {
		sensorPressure.unregister();
	}

	public SensorCompass getSensorCompass() {
		return sensorCompass;
	}

	public SensorPressure getSensorPressure() {
		return sensorPressure;
	}

	public void stopCheckCompassChangesTemporary() {
		sensorCompass.stopCheckChangesTemporary();
	}

}
