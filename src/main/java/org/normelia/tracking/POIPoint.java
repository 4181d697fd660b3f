/*
 * Holds one point of interest on the map, with its name, geographic point, type and database id,
 * plus the pin and label drawn for it. It is built either from a "longitude,latitude,elevation"
 * string or from a GPoint. prepareRenderingData then places it in the scene of the current tile
 * view and creates a MapPin and, when the point has a name, a POILabel, which drawES draws.
 */
package org.normelia.tracking;

import android.graphics.Point;
import android.util.Log;

import java.util.StringTokenizer;

import org.normelia.objects.DPoint;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapObj;
import org.normelia.objects.LPoint;
import org.normelia.objects.MapPin;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.operations.MapSrfOperations;
import org.normelia.prefs.Preferences;
import org.normelia.util.Helper;
import org.normelia.util.TileSystem;

public class POIPoint implements IMapObj {

	private boolean valid = true;
	private GPoint gPoint;
	private String poiName;
	private int poiId;
	private String type;
	public static final String POI_TYPE = "poi";
	public static final String POI_TYPE_GEO = "poi_geo";
	public static final String POI_TYPE_REC = "poi_rec";
	public static final String POI_TYPE_BLD = "poi_bld";
	private static final String TAG_LOG = "POIPoint";
	private MapPin mapPin;
	private LPoint pinPoint;
	private POILabel poiLabel;
	private MapSurface mapSurface;
	private MapSrfOperations mapSrfOperations = new MapSrfOperations();
	
	public POIPoint (String poiName, String coordStr, String type) {
		super();
		this.poiName = poiName;
		this.type = type;
		// Needs exactly three comma-separated values, for example "13.4,52.5,34". Any other count
		// marks the point invalid and leaves gPoint null. A value that is not a float throws
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(coordStr, ",");
		if (st.countTokens() != 3) {
			valid = false;
			return;
		}
		String strLongitude = (String)st.nextElement();
		String strLatitude = (String)st.nextElement();
		String strElevation = (String)st.nextElement();
		
		float lg = Float.parseFloat(strLongitude);
		float lt = Float.parseFloat(strLatitude);
		float elev = Float.parseFloat(strElevation);
		gPoint = new GPoint(lg,lt,elev);
	
	}
	
	public POIPoint (String poiName, GPoint gPoint1, String type) {
		super();
		// A single space stands for no name, matching getPoiName, which returns a space for a null
		// name; an unnamed point gets no label.
		if (!" ".equals(poiName)) {
			this.poiName = poiName;
		}
		this.gPoint = gPoint1;
		this.type = type;
	}

	public String getPoiName() {
		return (poiName == null ? " " : poiName);
	}

	@Override
	public String getName() {
		return poiName;
	}

	public GPoint getgPoint() {
		return gPoint;
	}

	public void setPoiId(int poiId) {
		this.poiId = poiId;
	}

	public int getPoiId() {
		return poiId;
	}

	public boolean isValid() {
		return valid;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		return "POIPoint [poiName=" + poiName + "]";
	}

	@Override
	public void prepareRenderingData(MapRenderContext renderContext, MapTileSrf mapTileSrf) {
		Log.d(TAG_LOG, "begin preparations for rendering : " + this);
		mapSurface = renderContext.getMapModel().getMapSurface();
		boolean leFlag = getFlagLE(renderContext);
		
		int zoomLevel = renderContext.getZoomLevel();
		Point upperLeft = renderContext.getUpperLeft();
		int tileSize = TileSystem.getTileSize();
		
		pinPoint  = new LPoint(); 
		
		// Offsets the point from the upper-left tile, centers it on a 6-tile-wide area and flips
		// y. For example, with tileSize 256, upperLeft.x 10 and x coordinate 3000: x = 3000 - 2560
		// = 440, and pinPoint.x = 440 - 768 = -328.
		float x = gPoint.getxCoord() - upperLeft.x * tileSize;
		float y = gPoint.getyCoord() - upperLeft.y * tileSize;
		pinPoint.x = x - (6 * tileSize) / 2;
		pinPoint.y = -y + (6 * tileSize) / 2;
		
		float pjElevation;
		// Raised to the terrain height only in 3D with OZI tiles or at zoom 11 and above;
		// otherwise the pin sits at 0.
		if (leFlag) {
			DPoint srfPt = new DPoint(gPoint.getxCoord(), gPoint.getyCoord());
			MapTileSrf srf = mapTileSrf;
			if (srf != null) {
				try {
					mapSrfOperations.intersect(srf.getGridPoints(), srfPt); 
				} catch (Exception e) {
					// A failed surface intersection ends preparation before the pin and label are
					// built.
					return;
				}
			}
			pjElevation = Helper.getPjElevation(srfPt.elev, Helper.getDRef(zoomLevel, upperLeft));
		} else {
			pjElevation = 0.0f;
		}
		pinPoint.z = pjElevation;
		
		mapPin = new MapPin(renderContext, pinPoint, type);	
		if (poiName != null) {
			poiLabel = new POILabel(renderContext, pinPoint, poiName);
		}
		Log.d(TAG_LOG, "finished preparations for rendering : " + this);
	}
	
	

	@Override
	public void drawES() {
		// The label shows when labels are always on or when the map's current point lies within 10
		// units of the pin on both x and y; it is drawn before the pin.
		if (poiLabel != null && (Preferences.getInstance().isShowLabelsAlways() || isFocused())) {
			poiLabel.drawES();
		}
		if (mapPin != null) {
			mapPin.drawES();
		}
	}
	
	@Override
	public void clear() {
		
	}
	
	private boolean getFlagLE (MapRenderContext renderContext) {
		if ("OZI".equals(TileSystem.getType()) && "3D".equals(renderContext.getRenderMode())) {
			return true;
		} else if ("3D".equals(renderContext.getRenderMode())) {
			return (renderContext.getZoomLevel() >= 11);
		}
		return false;
	}

	@Override
	public String getType() {
		return type;
	}

	private boolean isFocused() {
		if (mapSurface == null) {
			return false;
		}
		LPoint currPt = mapSurface.getdPoint();
		return Math.abs (currPt.x - pinPoint.x) < 10 && Math.abs (currPt.y - pinPoint.y) < 10;
	}

	@Override
	public int hashCode() {
		// Identity rests on poiId alone, so points whose id was never set share 0 and compare
		// equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + poiId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		POIPoint other = (POIPoint) obj;
		if (poiId != other.poiId)
			return false;
		return true;
	}
}
