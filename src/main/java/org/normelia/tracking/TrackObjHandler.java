/*
 * Collects, as a SAX content handler, either the names of objects in KML or GPX text or the
 * geometry of one named object. The constructor picks the mode: with isObjName true it gathers
 * track names and placemark point names into sets; otherwise it fills a TrackObj with track
 * coordinates and a list of POIPoint entries. Start and end callbacks set and clear a boolean flag
 * for each element of interest, and characters reads those flags to decide what its text means.
 * The format passed in switches to GPX as soon as a gpx element is seen, so all later callbacks
 * take the GPX branch.
 */
package org.normelia.tracking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.normelia.objects.GPoint;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser of kml and gpxfiles 
 * Parse the kmlfiles for names and track
 * 
 */

class TrackObjHandler extends DefaultHandler {

	/**
	 * Format codes compared against iTrackFormat to pick the start, text and end branch for each
	 * callback.
	 */
	public static int TRACK_FROMAT_KML = 0;
	public static int TRACK_FROMAT_GPX = 1;

	/**
	 * KML nesting flags; each is set when its element opens and cleared when it closes.
	 */
	private boolean inName = false;
	private boolean inPlaceMark = false;
	private boolean inPoint = false;
	private boolean inGxCoord = false;
	private boolean inLineString = false;
	private boolean inCoordinates = false;
	private boolean inGxMultiTrack = false;
	private boolean inGxTrack = false;

    // GPX
	private boolean inWpt = false;
	/**
	 * GPX nesting flags; inTrk, inTrkSeg, inRte and inEle are read when text arrives.
	 */
	private boolean inTrk = false;
    private boolean inTrkSeg = false;
    private boolean inTrkPt = false;
    private boolean inRte = false;
    private boolean inRtePt = false;
    private boolean inEle = false;

    /**
     * Coordinates of the current wpt, trkpt or rtept, taken from its lat and lon attributes at
     * start; elevation begins as "0", is replaced by the text of a nested ele element and is read
     * when the point closes.
     */
    private String gpxLat;
    private String gpxLon;
    private String gpxEle;

	/**
	 * Text of the most recent name element; it stays set after the element closes and labels the
	 * geometry that follows.
	 */
	private String name;
	private int iTrackFormat;

	/**
	 * Name of the one object to extract; not consulted in names mode.
	 */
	private final String objName;
	private boolean isObjName;

	private Set<String>	trackNames;
	private Set<String>	poiNames;

	private TrackObj trackObj;
	private List<POIPoint> poiPoints;


	/**
	 * Allocates only the collections the chosen mode uses: names mode gets poiNames, geometry mode
	 * gets trackObj and poiPoints, so the getters for the other mode return null.
	 */
	public TrackObjHandler(String objName, boolean isObjName, int iTrackFormat) {
		this.objName = objName;
		this.iTrackFormat = iTrackFormat;
		this.isObjName = isObjName;
		this.trackNames = new HashSet<String>();
		if ( isObjName) {
			poiNames = new HashSet<String>();
		} else {
			trackObj = new TrackObj(objName, "track");
			poiPoints = new ArrayList<POIPoint>();
		}
	}

	public TrackObj getKMLTrackObj() {
		return trackObj;
	}

	public List<POIPoint> getPoiPoints() {
		return poiPoints;
	}

	@Override
	public void startElement(String uri, String localName, String tagName, Attributes attributes) throws SAXException {

		// Compares localName, which relies on the parser being namespace aware.
		if ( "gpx".equals(localName)) { iTrackFormat  = TRACK_FROMAT_GPX; }

		if ( iTrackFormat == TRACK_FROMAT_KML ) {
			startElementKml(localName);
		}  else if ( iTrackFormat == TRACK_FROMAT_GPX ) {
			startElementGpx(localName, attributes);
		}
	}

	private void startElementKml(String localName) {
		// Only local names are compared, so gx:Track and gx:coord match as Track and coord
		// whatever their prefix.
		if ( "name".equals(localName)) { inName = true; }
		if ( "Placemark".equals(localName)) { inPlaceMark = true; }
		if ( "LineString".equals(localName)) { inLineString = true; }
		if ( "MultiTrack".equals(localName)) { inGxMultiTrack = true; }
		if ( "Track".equals(localName)) { inGxTrack = true; }
		if ( "coord".equals(localName)) { inGxCoord = true; }
		if ( "coordinates".equals(localName)) { inCoordinates = true; }
		if ( "Point".equals(localName)) { inPoint = true; }
	}

	private void startElementGpx(String localName, Attributes attributes) {
		if ( "name".equals(localName)) { inName = true; }
		if ( "wpt".equals(localName)) {
			// In names mode waypoint coordinates are not needed, so only the flag is set.
			if ( !isObjName ) {
				gpxLat = attributes.getValue("lat");
				gpxLon = attributes.getValue("lon");
				gpxEle = "0";
			}
			inWpt = true;
		}
		if ( "trk".equals(localName)) { inTrk = true; }
		if ( "trkseg".equals(localName)) { inTrkSeg = true; }
	    // Track and route points reset elevation to "0" so a point without ele does not take the
	    // previous point's value.
	    if ( "trkpt".equals(localName)) {
	    	gpxLat = attributes.getValue("lat");
	    	gpxLon = attributes.getValue("lon");
	    	gpxEle = "0";
	    	inTrkPt = true;
	    }
		if ( "rte".equals(localName)) { inRte = true; }
	    if ( "rtept".equals(localName)) {
	    	gpxLat = attributes.getValue("lat");
	    	gpxLon = attributes.getValue("lon");
	    	gpxEle = "0";
	    	inRtePt = true;
	    }
		if ( "ele".equals(localName)) { inEle = true; }
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if ( iTrackFormat == TRACK_FROMAT_KML ) {
			characterKml(ch, start, length);
		}  else if ( iTrackFormat == TRACK_FROMAT_GPX ) {
			characterGpx(ch, start, length);
		}
	}

	private boolean characterKml(char[] ch, int start, int length) {
		// Text of a name element becomes the current name and is used for nothing else.
		if ( inName ) {
			name = new String(ch, start, length);
			return true;
		}

		// In geometry mode, text outside the wanted object is skipped; with objName "Ride",
		// coordinates after a name of Ride are read, while those after a name of Walk are ignored
		// until Ride appears again.
		if ( !isObjName && !((name != null) && name.equals(objName) ) ) {
			return true;
		}

		// LineString coordinate text goes to TrackObj whole; in names mode the current name is
		// recorded as a track and the method falls through to the later checks.
		if ( inPlaceMark && inLineString && inCoordinates ) {
			if ( !isObjName ) {
				String str = new String(ch, start, length);
				trackObj.addStrTrackPoints(str);
				return true;
			} else {
				trackNames.add(this.name);
			}
		}

		// parse gx:Track coordinates
		if ( inPlaceMark && inGxTrack && inGxCoord ) {
			// Each gx:coord element holds one point, so geometry mode adds one GPoint per text
			// call.
			if ( isObjName ) {
				trackNames.add(this.name);
			} else {
				// get lat lon - TODO elevation
				// str in format like: 23.0671 45.5462 0.0
				String str = new String(ch, start, length);
				// The text is "lon lat alt" separated by spaces, e.g. "23.0671 45.5462 0.0" gives
				// GPoint(23.0671f, 45.5462f, 0f). Altitude is dropped, and malformed entries are
				// skipped by the empty catch.
				String[] parts = str.split(" ");
				GPoint gPoint = null;
				try {
					gPoint = new GPoint(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), 0f);
					trackObj.addTrackPoint(gPoint);
				} catch (Exception e) {}
			}
		}

		// A Point inside a placemark yields a POI; POIPoint parses the comma-separated text and
		// entries failing isValid are dropped.
		if ( inPlaceMark && inPoint ) {
			if ( isObjName ) {
				poiNames.add(this.name);
				return true;
			}
			// sample: 23.0653,45.6139,0
			String strLonLatEle = new String(ch, start, length);
			POIPoint poiPoint = new POIPoint(this.name, strLonLatEle, "poi");
			if ( poiPoint.isValid() ) {
				poiPoints.add(poiPoint);
			}
		}

		// The boolean result is not used by characters.
		return false;
	}

	private boolean characterGpx(char[] ch, int start, int length) {
		if ( inName ) {
			name = new String(ch, start, length);
			return true;
		}

		if ( inEle ) {
			gpxEle = new String(ch, start, length);
		}

		// In names mode any text inside trk, trkseg or rte adds the empty string, and the set
		// keeps one copy, so a GPX file lists a single unnamed track however many it holds.
		if ( (inTrk || inTrkSeg) && isObjName) {
			trackNames.add("");
		}

		if ( inRte && isObjName ) {
			trackNames.add("");
		}

		return false;
	}

	@Override
	public void endElement(String uri, String localName, String tagName) throws SAXException {
		if ( iTrackFormat == TRACK_FROMAT_KML ) {
			endElementKml(localName);
		}  else if ( iTrackFormat == TRACK_FROMAT_GPX ) {
			endElementGpx(localName);
		}
	}

	private void endElementGpx(String localName) {
		if ( "name".equals(localName) ) { inName = false; }
		// A waypoint is built on close, after its nested ele and name have been read, joining
		// lon,lat,ele in the same order a KML point uses.
		if ( "wpt".equals(localName)) {
			if ( !isObjName) {
				String strPoint = gpxLon + "," + gpxLat + "," + gpxEle;
				POIPoint poiPoint = new POIPoint(this.name, strPoint, "poi");
				if ( poiPoint.isValid() ) {
					poiPoints.add(poiPoint);
				}
			}
			inWpt = false;
		}
		if ( "trk".equals(localName) ) { inTrk = false; }
		if ( "trkseg".equals(localName) ) { inTrkSeg = false; }
		if ( "trkpt".equals(localName) ) {
			if ( !isObjName ) {
				// Each point is appended as "lon,lat,ele " with a trailing space, so lat 45.5, lon
				// 23.0, ele 310 adds "23.0,45.5,310 ".
				trackObj.addStrTrackPoints(gpxLon + "," + gpxLat + "," + gpxEle + " ");
				// Elevation is cleared after use; the next trkpt or rtept start sets it to "0"
				// again.
				gpxEle = " ";
			}
			inTrkPt = false;
		}
		if ( "rte".equals(localName) ) { inRte = false; }
		if ( "rtept".equals(localName) ) { 
			if ( !isObjName ) {
				trackObj.addStrTrackPoints(gpxLon + "," + gpxLat + "," + gpxEle + " ");
				gpxEle = " ";
			}
			inRtePt = false;
		}
		if ( "ele".equals(localName) ) { inEle = false; }
	}

	private void endElementKml(String localName) {
		if ( "Placemark".equals(localName) ) { inPlaceMark = false; }
		if ( "name".equals(localName) ) { inName = false; }
		if ( "LineString".equals(localName) ) { inLineString = false; }
		if ( "MultiTrack".equals(localName) ) { inGxMultiTrack = false; }
		if ( "Track".equals(localName) ) { inGxTrack = false; }
		if ( "coordinates".equals(localName) ) { inCoordinates = false; }
		if ( "Point".equals(localName) ) { inPoint = false; }
		if ( "coord".equals(localName) ) { inGxCoord = false; }
	}

	public Set<String> getTrackNames() {
		return trackNames;
	}

	/**
	 * Null in geometry mode, since the constructor creates this set only in names mode.
	 */
	public Set<String> getPoiNames() {
		return poiNames;
	}

}
