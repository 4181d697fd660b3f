/*
 * Builds the display text for each statistic from StatisticsContext values and Preferences, tagged
 * with the StatGroup key that routes it to its view. Distances, speeds and altitudes pass through
 * UnitsConverter, so the unit labels follow the same preferences as the numbers. getPrefStatNames
 * gives the ordered list of keys to display.
 */
package org.normelia.views.statistics;

import android.app.Activity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.normelia.R;
import org.normelia.prefs.Preferences;

public class StatContentFactory {
	
	public static StatContent getStatCtGenInfo() {
		StatisticsContext statCtx = StatisticsContext.getInstance();
		// The flag letters are R for recording and F for flight mode. With mode "M" and both flags
		// set, the text is " M : RF "; with neither, it is " M ".
		StringBuilder sb = new StringBuilder(" ").append(statCtx.getRenderMode());
		StringBuilder sbState = new StringBuilder();
		if (statCtx.isTrackRecording()) {
			sbState.append("R");
		}
		if (Preferences.getInstance().isFlightMode()) {
			sbState.append("F");
		}
        if (sbState.length() > 0) {
            sb.append(" : ").append(sbState);
        }
		sb.append(" ");
		return new StatContent(StatGroup.STAT_GEN, sb.toString());
	}
	
	public static StatContent getStatCtTrackLength() {
		// Track length is stored in meters. For example, 1234 m in km becomes 1.234 and is
		// formatted by "#.##" as "1.23", giving " L: 1.23 km ".
		float trackLength = UnitsConverter.getConvertedDistance(StatisticsContext.getInstance().getTrackLength());
		String trFormat = new DecimalFormat("#.##").format(trackLength);
		StringBuilder sb = new StringBuilder(" L: ").append(trFormat).append(" ").append(UnitsConverter.getUMDistance()).append(" ");
		return new StatContent(StatGroup.STAT_LENGTH, sb.toString());
	}
	
	public static StatContent getStatCtElev(float elevation) {
		// Altitude is rounded to a whole number; 100.6 m in feet is 330.07, which shows as " Alt:
		// 330 ft ".
		int altFormat = Math.round(UnitsConverter.getConvertedAltitude(elevation));
        String unit = UnitsConverter.getUMAltitude();
		StringBuilder sb = new StringBuilder(" Alt: ").append(altFormat).append(" ").append(unit).append(" ");
        return new StatContent(StatGroup.STAT_ALT, sb.toString());
	}
	
	/**
	 * Needs a non-null activity for the localized label.
	 */
	public static StatContent getStatLevel(Activity activity, int level) {
		StringBuilder sb = new StringBuilder(" ").append(activity.getString(R.string.level)).append(": ").append(level);
		return new StatContent(StatGroup.STAT_LEVEL, sb.toString());
	}
	
	public static StatContent getStatGpsElev(double gpsElev) {
		int altFormat = Math.round(UnitsConverter.getConvertedAltitude((float) gpsElev));
        String unit = UnitsConverter.getUMAltitude();
		StringBuilder sb = new StringBuilder(" Ag: ").append(altFormat).append(" ").append(unit).append(" ");
		return new StatContent(StatGroup.STAT_ALTG, sb.toString());
	}
	
	public static StatContent getStatCoordinate(String coordName, String prefix, double coord) {
		// Five decimal places at most, with trailing zeros dropped, so 0 shows as "0".
		DecimalFormat coordFormat = new DecimalFormat("#.#####");
		String formatC = coordFormat.format(coord);
		StringBuilder sb = new StringBuilder(prefix).append(formatC);
		return new StatContent(coordName, sb.toString());
	}
	
	public static StatContent getStatAvSpeed(float speed) {
		// The speed arrives in m/s; for example, 5 m/s becomes 18 km/h and displays as " A: 18
		// km/h".
		speed = UnitsConverter.getConvertedSpeed(speed);
		String avSpeedFormat = new DecimalFormat("#.##").format(speed);
		String unit = UnitsConverter.getUMSpeed();
		StringBuilder sb = new StringBuilder(" A: ").append(avSpeedFormat).append(" ").append(unit);
		return new StatContent(StatGroup.STAT_AS, sb.toString());
	}
	
	public static StatContent getCrtSpeed(float crtSpeed) {
		crtSpeed = UnitsConverter.getConvertedSpeed(crtSpeed);
		String avCrtSpeedFormat = new DecimalFormat("#.##").format(crtSpeed);
		String unit = UnitsConverter.getUMSpeed();
		StringBuilder sb = new StringBuilder(" S: ").append(avCrtSpeedFormat).append(" ").append(unit).append(" ");
		return new StatContent(StatGroup.STAT_CS, sb.toString());
	}

    public static StatContent getCrtPressure(float crtPressure) {
        // No unit conversion is applied here; the value is rounded to a whole number.
        String avCrtPressFormat = new DecimalFormat("#").format(crtPressure);
        StringBuilder sb = new StringBuilder(" P: ").append(avCrtPressFormat).append(" mmH");
        return new StatContent(StatGroup.STAT_PRESSURE, sb.toString());
    }
	
	/**
	 * The order of these checks fixes the order of the views in the stats layout. The coordinate
	 * option adds two keys, longitude then latitude.
	 */
	public static String[] getPrefStatNames() {
		List<String> statNames = new ArrayList<>();
		if (Preferences.getInstance().isStatAlt()) {
			statNames.add(StatGroup.STAT_ALT);
		}
		if (Preferences.getInstance().isStatAltGps()) {
			statNames.add(StatGroup.STAT_ALTG);
		}
		if (Preferences.getInstance().isStatLength()) {
			statNames.add(StatGroup.STAT_LENGTH);
		}
		if (Preferences.getInstance().isStatCrtSpeed()) {
			statNames.add(StatGroup.STAT_CS);
		}
		if (Preferences.getInstance().isStatAvSpeed()) {
			statNames.add(StatGroup.STAT_AS);
		}
		if (Preferences.getInstance().isStatGenInfo()) {
			statNames.add(StatGroup.STAT_GEN);
		}
        if (Preferences.getInstance().isStatLevel()) {
            statNames.add(StatGroup.STAT_LEVEL);
        }
        if (Preferences.getInstance().isStatGpsCoord()) {
            statNames.add(StatGroup.STAT_COORD1);
            statNames.add(StatGroup.STAT_COORD2);
        }
        if (Preferences.getInstance().isStatPressure()) {
            statNames.add(StatGroup.STAT_PRESSURE);
        }
		String[] retValue = new String[statNames.size()];
		statNames.toArray(retValue);
        return retValue;
	}

}
