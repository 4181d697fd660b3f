/*
 * Maps tile-pixel GPoint coordinates into a float space centred on a block six tiles wide that
 * starts at tile xyPoint, with y pointing up, and back again. It also parses geo: location strings
 * into GeoLoc and turns geonames results into POI map objects. The reverse conversion truncates to
 * int and takes the level from its caller.
 */
package org.normelia.util;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.StringTokenizer;

import org.normelia.objects.GPoint;
import org.normelia.objects.GeoLoc;
import org.normelia.objects.IMapObj;
import org.normelia.providers.geonames.GeoPtObj;
import org.normelia.tracking.POIPoint;

public class Convertor {

	/**
	 * With tile size 256 the block is 1536 wide, so for xyPoint (10,20) pixel (3328,5888) lands at
	 * (0,0), the centre, while pixel y 5887 gives space y 1.
	 */
	public static PointF geoPointToSpacePoint(GPoint point, Point xyPoint) {
		int tileSize = TileSystem.getTileSize();
		int maxDim = 6*tileSize;

		float x = point.getxCoord()-xyPoint.x*tileSize;
		float y = -(point.getyCoord()-xyPoint.y*tileSize)+maxDim/2;

		x -= maxDim/2;
		
		return new PointF(x, y);
	}

	/**
	 * Inverse of geoPointToSpacePoint. The level is passed through unchanged to the GPoint.
	 */
	public static GPoint spacePointToGeoPoint(PointF point, Point xyPoint, int level) {
		int tileSize = TileSystem.getTileSize();
		float x = point.x;
		float y = point.y;
		
		int maxDim = 6*tileSize;
		int ix = (int) (xyPoint.x*tileSize+maxDim/2+x);
		int iy = (int) (xyPoint.y*tileSize+maxDim/2-y);

		return new GPoint(ix,iy,level);
	}

	public static GeoLoc parseGeoLocation(String data) {
		GeoLoc geoLoc = new GeoLoc();
		// geo:lat,long[,alt]
		// geo:lat,long?z=zoom

		boolean foundGeo = false;
		
		// Splitting on ? makes the z=... query a separate token. A z= token ends the loop, so one
		// placed before geo: leaves foundGeo false and the result is null. A third comma part such
		// as altitude is never read: geo:47.5,8.2?z=12 gives 47.5, 8.2 and zoom 12.
		StringTokenizer ztok = new StringTokenizer(data, "?");
		while(ztok.hasMoreTokens()){
			String token = ztok.nextToken();
			if (token.startsWith("geo:")) {
				String val = token.substring(4);

				StringTokenizer gtok = new StringTokenizer(val, ",");

				// latitude
				if (!gtok.hasMoreElements()) {
					return null;
				}
				try {
					geoLoc.latitude = Float.parseFloat(gtok.nextToken());
				}
				catch (NumberFormatException ex) {
					return null;
				}

				// longitude
				if (!gtok.hasMoreElements()) {
					return null;
				}
				try {
					geoLoc.longitude = Float.parseFloat(gtok.nextToken());
				}
				catch (NumberFormatException ex) {
					return null;
				}

				foundGeo = true;
			}
			if (token.startsWith("z=")) {
				String val = token.substring(2);

				try {
					geoLoc.zoomLevel = Integer.parseInt(val);
				}
				catch (NumberFormatException ex) {
					return null;
				}
				// no more tokens to read
				break;
			}
		}
		
		if (!foundGeo) {
			return null;
		}
		
		return geoLoc;
	}

	public static IMapObj geoNameToMapObj(GeoPtObj geoNamePt, int zoom) {
		// Longitude goes first, then latitude, then altitude.
		GPoint pt = new GPoint(geoNamePt.getLongitude(), geoNamePt.getLatitude(), geoNamePt.getAltitude());
		pt.setCoords(zoom);
		return new POIPoint(geoNamePt.getName(), pt, "poi_geo");
	}

}
