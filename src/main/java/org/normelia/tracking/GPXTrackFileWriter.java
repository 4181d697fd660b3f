/*
 * Saves tracks and points of interest as a GPX 1.1 document in the track directory. writeFile
 * picks the file name, opens the file, then streams XML through an XmlSerializer. Each track
 * becomes one trk holding a name and a single trkseg built by writeTrackSection, and one wpt per
 * POI from writePOISection follows. Any failure is logged and swallowed, so the caller is not
 * told, and a partly written file can remain.
 */
package org.normelia.tracking;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.normelia.objects.GPoint;
import org.normelia.util.FilePaths;
import org.xmlpull.v1.XmlSerializer;

class GPXTrackFileWriter implements ITrackFileWriter {

	private static final String TAG_LOG = "GPXTrackFileWriter";

	@Override
	public void writeFile(String fileName, List<TrackObj> tracks,
			List<POIPoint> pois) {

		// With no file name and no tracks there is nothing to name the file after, so nothing is
		// written.
		if (fileName == null && tracks.size() == 0) {
			return;
		}

		if (fileName == null) {
			// The first track's getName supplies the base name, and ".gpx" is appended below.
			fileName = tracks.get(0).getName();
		}

		File dir = FilePaths.getTrackDir();

		File file = new File(dir, fileName + ".gpx");

		try {
			// createNewFile returns false rather than failing when the file exists. Opening a
			// FileOutputStream then truncates it, so an existing file of that name is overwritten.
			file.createNewFile();
		} catch (IOException e) {
			Log.d(TAG_LOG, "Got IOException: ",e);
			return;
		}

		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.d(TAG_LOG, "Got FileNotFoundException: ",e);
			return;
		}

		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(fileos, "UTF-8");
			xmlSerializer.startDocument(null, Boolean.valueOf(false));
			xmlSerializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			xmlSerializer.startTag(null, "gpx");
			xmlSerializer.attribute(null, "xmlns",
					"http://www.topografix.com/GPX/1/1");
			xmlSerializer.attribute(null, "creator", "NormeLia");

			for (TrackObj trackObj : tracks) {

				xmlSerializer.startTag(null, "trk");

				xmlSerializer.startTag(null, "name");
				xmlSerializer.text(trackObj.getTrackName());
				xmlSerializer.endTag(null, "name");
				
				writeTrackSection(xmlSerializer, trackObj);

				xmlSerializer.endTag(null, "trk");

			}

			// pois may be null, which means no waypoints; tracks is iterated without such a check.
			if (pois != null) {

				for (POIPoint poi : pois) {

					writePOISection(xmlSerializer, poi);
				}

			}

			xmlSerializer.endTag(null, "gpx");
			xmlSerializer.endDocument();

			xmlSerializer.flush();
			fileos.close();
		} catch (Exception e) {
			Log.d(TAG_LOG, "Got Exception: ",e);
		} finally {
			try {
				fileos.close();
			} catch (IOException e) {
				Log.d(TAG_LOG, "Got FileNotFoundException: ",e);
			}
		}
	}

	private void writeTrackSection(XmlSerializer xmlSerializer, TrackObj trackObj)
			throws IllegalArgumentException, IllegalStateException, IOException {
		List<GPoint> trackPoints = trackObj.getTrackPoints();
		xmlSerializer.startTag(null, "trkseg");
		for (GPoint gPoint : trackPoints) {

			xmlSerializer.startTag(null, "trkpt");

			// Coordinates and elevation are written with Java's default string conversion of the
			// getter values, with no rounding or formatting applied.
			xmlSerializer.attribute(null, "lat", gPoint.getLatitude() + "");
			xmlSerializer.attribute(null, "lon", gPoint.getLongitude() + "");

			xmlSerializer.startTag(null, "ele");
			xmlSerializer.text(gPoint.getElevation() + "");
			xmlSerializer.endTag(null, "ele");

			xmlSerializer.endTag(null, "trkpt");

		}
		
		xmlSerializer.endTag(null, "trkseg");
	}

	private void writePOISection(XmlSerializer xmlSerializer, POIPoint poi)
			throws IllegalArgumentException, IllegalStateException, IOException {

		GPoint gPoint = poi.getgPoint();

		xmlSerializer.startTag(null, "wpt");

		xmlSerializer.attribute(null, "lon", gPoint.getLongitude() + "");
		xmlSerializer.attribute(null, "lat", gPoint.getLatitude() + "");

		xmlSerializer.startTag(null, "ele");
		xmlSerializer.text(gPoint.getElevation() + "");
		xmlSerializer.endTag(null, "ele");
		xmlSerializer.startTag(null, "name");
		// A POI without a name still gets an empty name element.
		xmlSerializer.text(poi.getName() != null ? poi.getName() : "");
		xmlSerializer.endTag(null, "name");

		xmlSerializer.endTag(null, "wpt");

	}

}
