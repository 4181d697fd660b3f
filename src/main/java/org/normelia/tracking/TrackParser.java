/*
 * Reads a track file through TrackObjHandler in one of two passes: parseObjNames lists the
 * available track and point names, and parseKMLObj extracts the geometry of one named object. Each
 * pass opens the file anew, parses it with a namespace-aware SAX reader and copies the handler's
 * results into fields. getMapObjs combines the parsed track and points, so it needs parseKMLObj to
 * have run first.
 */
package org.normelia.tracking;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.normelia.objects.IMapObj;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser of kml and gpxfiles
 * Parse the kmlfiles for names and track 
 * coordinates and elevation all tracks and also 
 * for POIs waypoints
 */

public class TrackParser {
	private static final String TAG_LOG = "TrackParser";

	private File kmlTrackFile;

	private Set<String> trackNames;
	private Set<String> poiNames;

	private TrackObj trackObj;
	private List<POIPoint> poiPoints;

	public TrackParser(File kmlTrackFile) {
		this.kmlTrackFile = kmlTrackFile;
	}

	public void parseObjNames() {
		// KML is only the starting format; the handler switches itself to GPX when it meets a gpx
		// element.
		TrackObjHandler trackObjHandler = new TrackObjHandler("", true, TrackObjHandler.TRACK_FROMAT_KML);
		parseXml(trackObjHandler);
		trackNames = trackObjHandler.getTrackNames();
		// An empty result becomes a single empty name, so callers always get at least one track
		// entry, the same entry a GPX file yields.
		if ( trackNames.size() == 0 ) {
			trackNames.add("");
		}
		poiNames = trackObjHandler.getPoiNames();
	}

	public void parseKMLObj(String strObjName) {
		Log.d(TAG_LOG, "Begin parsing object with name " + strObjName + " from kml file: " + kmlTrackFile.getName());
		TrackObjHandler trackObjHandler = new TrackObjHandler(strObjName, false, TrackObjHandler.TRACK_FROMAT_KML);
		parseXml(trackObjHandler);
		Log.d(TAG_LOG, "Finished parsing object with name " + strObjName + " from kml file: "	+ kmlTrackFile.getName());
		trackObj = trackObjHandler.getKMLTrackObj();
		// Runs after parsing so that every collected point is present.
		trackObj.fillTrackData();
		poiPoints = trackObjHandler.getPoiPoints();
	}

	public Set<String> getTrackNames() {
		return trackNames;
	}

	public Set<String> getPoiNames() {
		return poiNames;
	}

	public List<IMapObj> getMapObjs() {
		List<IMapObj> mapObjs = new ArrayList<IMapObj>();
		// The track is added only when it has points; POIs are added regardless.
		if ( trackObj != null && trackObj.getTrackPoints().size() > 0) {
			mapObjs.add(trackObj);
		}
		mapObjs.addAll(poiPoints);
		return mapObjs;
	}

	/**
	 * Errors are logged and swallowed, so a missing or unreadable file leaves the handler with
	 * whatever it had gathered, possibly nothing; the stream opened here is closed in finally
	 * either way.
	 */
	private void parseXml(DefaultHandler handler) {
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(kmlTrackFile);
			parseXml(handler, inputStream);
		} catch (FileNotFoundException e) {
			Log.d(TAG_LOG, "got error: ", e);
		} finally {
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.d(TAG_LOG, "got error: ", e);
				}
			}
		}
	}

	private void parseXml(DefaultHandler handler, InputStream stream) {
	    try {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // Namespace awareness fills the localName the handler compares, so gx-prefixed
	        // elements match by local name.
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();

	        XMLReader xr = sp.getXMLReader();
	        // do not resolve external entities from the parsed file
	        try {
	            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException e) {
	            Log.d(TAG_LOG, "cannot disable external entities", e);
	        }
	        xr.setContentHandler(handler);

	        final InputSource inputSource = new InputSource(stream);
	        xr.parse(inputSource);

	    } catch (ParserConfigurationException e) {
 	        Log.d(TAG_LOG, "sax parse error", e);
	    } catch (SAXException e) {
 	    	Log.d(TAG_LOG, "sax error", e);
	    } catch (IOException e) {
 	    	Log.d(TAG_LOG, "sax parse io error", e);
	    }
	}

}
