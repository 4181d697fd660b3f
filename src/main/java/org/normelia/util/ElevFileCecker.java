/*
 * Builds the SRTM tile name for the one-degree cell holding a point and checks whether that .hgt
 * file exists in the srtm folder, which needs FilePaths initialized first.
 */
package org.normelia.util;

import android.util.Log;

import java.io.File;

import org.normelia.objects.GPoint;

public class ElevFileCecker {

	public boolean fileElevAvailable(GPoint point) {
		String fileName = getElevFileName(point);

		fileName = new StringBuffer(fileName).append(".hgt").toString();
		File srtm = new File(FilePaths.getSrtmDir(), fileName);

		Log.d("ElevFileCecker", "Check elev file: "+fileName);

		return srtm.exists();
	}


	public static String getElevFileName(GPoint geoLongLatPoint) {
		int srtmLat = 0;
		// Negative values are truncated toward zero and then lowered by one: latitude -33.4
		// becomes -34, giving S34, while 47.3 and 8.5 give N47E008.
		if (geoLongLatPoint.getLatitude()>= 0) {
			srtmLat = (int)geoLongLatPoint.getLatitude();
		}
		else {
			srtmLat = (int)geoLongLatPoint.getLatitude()-1;
		}
		int srtmLong = 0;

		if (geoLongLatPoint.getLongitude() >= 0) {
			srtmLong = (int)geoLongLatPoint.getLongitude();
		}
		else {
			srtmLong = (int)geoLongLatPoint.getLongitude()-1;
		}
		
		return ElevFileCecker.getElevFileName(srtmLat, srtmLong).toString();
	}

	private static StringBuffer getElevFileName(int srtmLat, int srtmLong) {
		StringBuffer sb = new StringBuffer();
		if (srtmLat>= 0) {
			sb.append("N");
			sb.append(ElevFileCecker.leftPad(srtmLat, 2));
		}
		else {
			sb.append("S");
			sb.append(ElevFileCecker.leftPad(-srtmLat, 2));
		}

		if (srtmLong >= 0) {
			sb.append("E");
			sb.append(ElevFileCecker.leftPad(srtmLong, 3));
		}
		else {
			sb.append("W");
			sb.append(ElevFileCecker.leftPad(-srtmLong, 3));
		}

		return sb;
	}

	/**
	 * Prepends zeros until the string reaches len, and longer values stay as they are, so (8,3)
	 * gives 008.
	 */
	private static String leftPad(final int val, final int len) {
		StringBuilder sb = new StringBuilder(Integer.toString(val));
		while (sb.length() < len) {
			sb = new StringBuilder("0").append(sb);
		}
		return sb.toString();
	}

}
