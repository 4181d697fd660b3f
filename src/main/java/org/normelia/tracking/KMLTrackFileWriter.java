/*
 * Saves tracks and points of interest as a KML document in the track directory, with the same
 * naming, file opening and error handling as the GPX writer. Everything goes into one Folder under
 * the kml root. Each track contributes a name and a description, then a Placemark built by
 * writeTrackSection with a fixed line style and a LineString. After all tracks, each POI gets one
 * Placemark with a LookAt and a Point. Exceptions are logged and swallowed.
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

class KMLTrackFileWriter implements ITrackFileWriter {

	private static final String TAG_LOG = "KMLTrackFileWriter";

	@Override
	public void writeFile(String fileName, List<TrackObj> tracks,
			List<POIPoint> pois) {

		// With no file name and no tracks there is nothing to name the file after, so no file is
		// written.
		if (fileName == null && tracks.size() == 0) {
			return;
		}

		if (fileName == null) {
			fileName = tracks.get(0).getName();
		}

		File dir = FilePaths.getTrackDir();

		File file = new File(dir, fileName + ".kml");

		try {
			// An existing file is not an error: createNewFile just returns false, and the stream
			// opened next truncates the file.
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
			xmlSerializer.startTag(null, "kml");
			xmlSerializer.attribute(null, "xmlns",
					"http://earth.google.com/kml/2.2");

			xmlSerializer.startTag(null, "Folder");

			for (TrackObj trackObj : tracks) {

				// These name and description elements sit directly in the Folder, once per track,
				// before that track's Placemark.
				xmlSerializer.startTag(null, "name");
				xmlSerializer.text(trackObj.getTrackName());
				xmlSerializer.endTag(null, "name");
				xmlSerializer.startTag(null, "description");
				xmlSerializer.text(trackObj.getTrackName());
				xmlSerializer.endTag(null, "description");

				
				writeTrackSection(xmlSerializer, trackObj);

			}

			if (pois != null) {

				for (POIPoint poi : pois) {

					writePOISection(xmlSerializer, poi);
				}

			}

			xmlSerializer.endTag(null, "Folder");
			xmlSerializer.endTag(null, "kml");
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

		xmlSerializer.startTag(null, "Placemark");
		
		xmlSerializer.startTag(null, "name");
		xmlSerializer.text(trackObj.getTrackName());
		xmlSerializer.endTag(null, "name");
		xmlSerializer.startTag(null, "description");
		xmlSerializer.text(trackObj.getTrackName());
		xmlSerializer.endTag(null, "description");

		// Every track gets the same hard-coded colour and a width of 3; no per-track style is
		// read.
		xmlSerializer.startTag(null, "Style");
		xmlSerializer.startTag(null, "LineStyle");
		xmlSerializer.startTag(null, "Color");
		xmlSerializer.text("ffff0000");
		xmlSerializer.endTag(null, "Color");
		xmlSerializer.startTag(null, "width");
		xmlSerializer.text("3");
		xmlSerializer.endTag(null, "width");
		xmlSerializer.endTag(null, "LineStyle");
		xmlSerializer.endTag(null, "Style");

		xmlSerializer.startTag(null, "LineString");
		xmlSerializer.startTag(null, "coordinates");
		// KML coordinates are longitude first, the reverse of the GPX lat/lon attributes.
		xmlSerializer.text(createCoordsLine(trackObj));
		xmlSerializer.endTag(null, "coordinates");
		xmlSerializer.endTag(null, "LineString");
		
		xmlSerializer.endTag(null, "Placemark");
		

	}

	/**
	 * Builds the LineString text as space-separated longitude,latitude,elevation tuples with a
	 * trailing space. Example: points (lon 30.5, lat 50.4, ele 120.0) and (30.6, 50.5, 121.0) give
	 * "30.5,50.4,120.0 30.6,50.5,121.0 ". An empty track gives an empty string.
	 */
	private String createCoordsLine(TrackObj trackObj) {
		
		StringBuffer sb = new StringBuffer();
		List<GPoint> trackPoints = trackObj.getTrackPoints();
		
		// Holds the point list's monitor while iterating, the same lock MapObjCache takes, so code
		// that locks that list cannot change it mid-loop.
		synchronized (trackPoints) {
		
			for (GPoint gPoint : trackPoints) {
			
				sb.append(gPoint.getLongitude());
				sb.append(",");
				sb.append(gPoint.getLatitude());
				sb.append(",");
				sb.append(gPoint.getElevation());
				sb.append(" ");
				
			}
		}
		
		return sb.toString();
	}

	private void writePOISection(XmlSerializer xmlSerializer, POIPoint poi)
			throws IllegalArgumentException, IllegalStateException, IOException {

		xmlSerializer.startTag(null, "Placemark");
		xmlSerializer.startTag(null, "name");
		xmlSerializer.text(poi.getPoiName());
		xmlSerializer.endTag(null, "name");
		xmlSerializer.startTag(null, "description");
		xmlSerializer.text(poi.getPoiName());
		xmlSerializer.endTag(null, "description");
		
		GPoint gPoint = poi.getgPoint();

		// LookAt points the viewer at the POI's own coordinates and uses its elevation as the
		// altitude.
		xmlSerializer.startTag(null, "LookAt");
		xmlSerializer.startTag(null, "longitude");
		xmlSerializer.text(Float.toString(gPoint.getLongitude()));
		xmlSerializer.endTag(null, "longitude");
		xmlSerializer.startTag(null, "latitude");
		xmlSerializer.text(Float.toString(gPoint.getLatitude()));
		xmlSerializer.endTag(null, "latitude");
		xmlSerializer.startTag(null, "altitude");
		xmlSerializer.text(Float.toString(gPoint.getElevation()));
		xmlSerializer.endTag(null, "altitude");
		xmlSerializer.endTag(null, "LookAt");
		
		xmlSerializer.startTag(null, "Point");
		xmlSerializer.startTag(null, "coordinates");
		// Same tuple order as the track lines, but a single point and no trailing space.
		xmlSerializer.text(new StringBuffer().append(gPoint.getLongitude())
				.append(",").append(gPoint.getLatitude()).append(",")
				.append(gPoint.getElevation()).toString());
		xmlSerializer.endTag(null, "coordinates");
		xmlSerializer.endTag(null, "Point");
		
		xmlSerializer.endTag(null, "Placemark");

	}

}
