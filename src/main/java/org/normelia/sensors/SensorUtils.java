package org.normelia.sensors;

import org.normelia.prefs.Preferences;

public class SensorUtils {

	/**
	 * Signed azimuth change, with both inputs in -π..π. When the signs differ and the magnitudes
	 * sum to π or more, the change is measured through ±π, in the old azimuth's direction. Example:
	 * 1 to 2 gives 1; 3 to -3 gives 2π-6, about 0.28.
	 */
	public static float getDeltaCorrAzimuth(float oldAzimuth, float newAzimuth) {

		float az1 = Math.abs(oldAzimuth);
		float az2 = Math.abs(newAzimuth);

		if (oldAzimuth * newAzimuth > 0 || (az1 + az2) < Math.PI) {
			return newAzimuth - oldAzimuth;
		} else {
			return Math.signum(oldAzimuth)
					* (2f * (float) Math.PI - (az1 + az2));
		}
	}

	/**
	 * Adds the preference correction and wraps the result back into -π..π; it assumes the sum
	 * stays within one extra turn. Example: π-0.1 plus 0.3 gives -π+0.2.
	 */
	public static float getCorrAzimuth(float azimuth) {
		float corrAzimuth = azimuth + Preferences.getInstance().getCorrAzimuth();

		if (corrAzimuth > Math.PI) {
			return -(2f * (float) Math.PI - corrAzimuth);
		} else if (corrAzimuth < -Math.PI) {
			return 2f * (float) Math.PI + corrAzimuth;
		}

		return corrAzimuth;

	}

}
