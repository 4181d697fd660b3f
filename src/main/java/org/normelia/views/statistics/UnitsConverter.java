/*
 * Converts metric measurements to the units chosen in Preferences and gives the matching labels,
 * so values and labels always agree. Any speed setting other than "mph" means km/h, and any
 * distance setting other than "mile" means km. Altitude stays in meters unless the feet setting is
 * chosen.
 */
package org.normelia.views.statistics;

import org.normelia.prefs.Preferences;

public class UnitsConverter {

	public static float getConvertedSpeed(float speed) {
		// Input is in m/s, and this step gives meters per hour. For example, 10 m/s becomes 36000,
		// which is then 36 km/h or about 22.37 mph.
		speed = speed * 3600;
		if ("mph".equals(Preferences.getInstance().getSpeedUm())) {
			// convert in miles/hour
			speed = metersToMiles(speed);
		} else {
			// convert in km/hour
			speed = speed / 1000;
		}
		return speed;
	}

	public static String getUMSpeed() {
		if ("mph".equals(Preferences.getInstance().getSpeedUm())) {
			return "mph";
		} else {
			return "km/h";
		}
	}

	/**
	 * Input is in meters; 2000 m gives 2 km or about 1.24 miles.
	 */
	public static float getConvertedDistance(float length) {
		if ("mile".equals(Preferences.getInstance().getDistUm())) {
			// convert in miles
			length = UnitsConverter.metersToMiles(length);
		} else {
			// convert in km
			length = length / 1000;
		}
		return length;
	}

	public static String getUMDistance() {
		if ("mile".equals(Preferences.getInstance().getDistUm())) {
			return "ml";
		} else {
			return "km";
		}
	}

	public static float getConvertedAltitude(float alt) {
		// Without the feet setting, the value is returned unchanged, in meters.
		if (Preferences.PREFS_ALT_UM_F.equals(Preferences.getInstance().getAltUm())) {
			// convert in feet
			alt = UnitsConverter.metersToFeet(alt);
		}
		return alt;
	}

	public static String getUMAltitude() {
		if (Preferences.PREFS_ALT_UM_F.equals(Preferences.getInstance().getAltUm())) {
			return "ft";
		} else {
			return "m";
		}
	}


    private static float metersToFeet(float inMeters) {
        return inMeters * 3.28084F;
    }

    private static float metersToMiles(float inMeters) {
        return inMeters * 0.0006213712F;
    }


}
