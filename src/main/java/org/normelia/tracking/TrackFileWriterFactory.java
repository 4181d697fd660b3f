/*
 * Picks the track file writer from the track format preference: KML by default, GPX when set so,
 * and null for any other value.
 */
package org.normelia.tracking;

import org.normelia.prefs.Preferences;

public class TrackFileWriterFactory {
	public static ITrackFileWriter getTrackFileWriter(){
		String trackFormat = Preferences.getInstance().getString(Preferences.PREFS_TRACK_FORMAT, "KML");
		if (trackFormat.equals("KML")){
			return new KMLTrackFileWriter();
		} else if (trackFormat.equals("GPX")){
			return new GPXTrackFileWriter();
		} else {
			return null;
		}
	}
}
