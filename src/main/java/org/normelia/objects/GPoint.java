/*
 * Keeps a geographic location (longitude, latitude, elevation) together with its pixel position in
 * the TileSystem coordinate system at one zoom level. The pixel fields are filled either by the
 * pixel constructor, which derives longitude and latitude from them, or by setCoords, which
 * derives them from the geographic values; the other constructors leave them at 0. Plain equals
 * and hashCode compare pixels only, while equalsGeo and hashCodeGeo compare elevation, latitude
 * and longitude.
 */
package org.normelia.objects;

import android.graphics.Point;

import org.normelia.util.Helper;
import org.normelia.util.TileSystem;

public class GPoint {

	private float longitude;
	
	private float latitude;
	
	private float elevation;

    private float xCoord;
    private float yCoord;

	public GPoint(float pLong, float pLat, float pElev) {
		longitude = pLong;
		latitude = pLat;
		elevation = pElev;
	}
	
	/**
	 * Elevation defaults to negative infinity here, unlike the pixel constructor, which sets 0.
	 */
	public GPoint(float pLong, float pLat) {
	    this(pLong, pLat, Float.NEGATIVE_INFINITY);
	}
	
	/**
	 * Pixel values are cast to int before conversion, so fractions are dropped (10.7 becomes 10);
	 * the result's millionth-degree integers are divided by 1E6 to give degrees.
	 */
	public GPoint(float pX, float pY, int pMaxZL) {
        xCoord = pX;
        yCoord = pY;
        GeoPoint p = TileSystem.PixelXYToLatLong((int)pX, (int)pY, pMaxZL, null);
        longitude = (float)(p.getLongitudeE6() / 1E6);
        latitude = (float)(p.getLatitudeE6() / 1E6);
        elevation = 0;
    }

	public float getLongitude() {
		return longitude;
	}

	public String getFLongitude() {
		return Helper.formatCoord(longitude);
	}

    public void setLongitude(float pValue) {
        longitude = pValue;
    }

    public void setLatitude(float pValue) {
        latitude = pValue;
    }

	public float getLatitude() {
		return latitude;
	}
	
	public String getFLatitude() {
		return Helper.formatCoord(latitude);
	}

	public float getElevation() {
		return elevation;
	}

    public void setElevation(float pValue) {
        elevation = pValue;
    }

    /**
     * Retorna coordenada x en píxels segons el sistema de coordenades del TileSystem
     */
    public float getxCoord() {
        return xCoord;
    }

    /**
     * Retorna coordenada y en píxels segons el sistema de coordenades del TileSystem
     */
    public float getyCoord() {
        return yCoord;
    }

    /**
     * Recomputes pixels from the current latitude and longitude; the setters and a zoom change do
     * not update the pixel fields, so this must run again after them.
     */
    public void setCoords(int pZoomLevel) {
        Point p = org.normelia.util.TileSystem.LatLongToPixelXY(latitude, longitude, pZoomLevel, null);
        xCoord = p.x;
        yCoord = p.y;
    }
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(yCoord);
		result = prime * result + Float.floatToIntBits(xCoord);
		return result;
	}
	
	/**
	 * Identity by elevation, latitude and longitude instead of pixels; pairs with equalsGeo.
	 */
	public int hashCodeGeo() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + Float.floatToIntBits(elevation);
	    result = prime * result + Float.floatToIntBits(latitude);
	    result = prime * result + Float.floatToIntBits(longitude);
	    return result;
	}
	
	/**
	 * Compares xCoord and yCoord with ==, so two points with different geography whose pixels were
	 * never set (both zero) are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPoint other = (GPoint) obj;
		if (yCoord != other.yCoord)
			return false;
		if (xCoord != other.xCoord)
			return false;
		return true;
	}

    public boolean equalsGeo(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GPoint other = (GPoint) obj;
        if (Float.floatToIntBits(elevation) != Float.floatToIntBits(other.elevation))
            return false;
        if (Float.floatToIntBits(latitude) != Float.floatToIntBits(other.latitude))
            return false;
        if (Float.floatToIntBits(longitude) != Float.floatToIntBits(other.longitude))
            return false;
        return true;
    }

	@Override
	public String toString() {
		return "GPoint [long=" + longitude + ", lat=" + latitude + "]";
	}
}
