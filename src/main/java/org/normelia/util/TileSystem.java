package org.normelia.util;

import android.graphics.Point;

import org.normelia.objects.GeoPoint;

public final class TileSystem {

    /**
     * Shared global setting, 256 until changed.
     */
    protected static int mTileSize = 256;

    public static void setTileSize(int _tileSize) {
        mTileSize = _tileSize;
    }

    public static int getTileSize() {
        return mTileSize;
    }

    private static String type;

    public static void setType(String type) {
        TileSystem.type = type;
    }

    public static String getType() {
        return type;
    }

    /**
     * Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
     * into pixel XY coordinates at a specified level of detail.
     *
     * @param latitude of the point, in degrees.
     * @param longitude of the point, in degrees.
     * @param levelOfDetail to transform into.
     * @param reuse point where the result is stored, to avoid creating a new one.
     */
    public static Point LatLongToPixelXY(double latitude, double longitude, int levelOfDetail, Point reuse) {
        // Routed like PixelXYToLatLong: "OZI" uses OziSystem (reuse ignored), else OsmTileSystem.
        if (OziSystem.OZI_TYPE.equals(type)) {
            return OziSystem.latLongToPixelXY(latitude, longitude, levelOfDetail);
        }
        return OsmTileSystem.LatLongToPixelXY(latitude, longitude, levelOfDetail, reuse);
    }

    /**
     * Converts a pixel from pixel XY coordinates at a specified level of detail
     * into latitude/longitude WGS-84 coordinates (in degrees).
     */
    public static GeoPoint PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail, GeoPoint reuse) {

        // A null type falls through to the OSM path. The OZI path ignores reuse and returns a new
        // GeoPoint.
        if (OziSystem.OZI_TYPE.equals(type)) {
            return OziSystem.pixelXYToLatLong(pixelX, pixelY, levelOfDetail);
        }

        return OsmTileSystem.PixelXYToLatLong(pixelX, pixelY, levelOfDetail, reuse);
    }
}
