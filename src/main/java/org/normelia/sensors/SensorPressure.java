/*
 * Reports barometric pressure to the shared StatisticsContext in mmHg. A reading is forwarded only
 * when it differs by at least 0.5 hPa from the last forwarded one.
 */
package org.normelia.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.normelia.views.statistics.StatisticsContext;

public class SensorPressure implements SensorEventListener, ISensor {

	private SensorManager sensorManager;
	private Sensor sensor;
	private float refValue = 0;

	public SensorPressure(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// refValue starts at 0, so the first normal reading always passes; later drifts below 0.5
		// hPa are ignored.
		float diff = event.values[0] - refValue;
		if (Math.abs(diff) < 0.5) {
			return;
		}
		refValue = event.values[0];
		// hPa to mmHg
		float value = refValue / 1.33322f;
		// Example: 1013.25 hPa / 1.33322 gives about 760 mmHg.
		StatisticsContext.getInstance().setPressure(value);
	}

	@Override
	public void register() {
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void unregister() {
		sensorManager.unregisterListener(this, sensor);
	}

	@Override
	public boolean isAvailable() {
		return sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
	}

	@Override
	public ISensorValue getValue(float val) {
		return null;
	}

}
