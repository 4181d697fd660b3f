package org.normelia.util;

import android.graphics.Point;

import org.normelia.objects.GeoPoint;

/**
 * Web-Mercator tile system of OSM-like sources: the world is a square of (tile size << level)
 * pixels, x growing east from 180 W, y growing south from 85.05112878 N.
 */
public final class OsmTileSystem {

    private static final double MIN_LATITUDE = -85.05112878;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double MIN_LONGITUDE = -180;
    private static final double MAX_LONGITUDE = 180;

    /**
     * Latitude and longitude are clipped to the Mercator square; pixels are rounded and clipped to
     * [0, mapSize - 1]. E.g. 0,0 at level 1 gives pixel (256, 256) with 256-pixel tiles.
     */
    public static Point LatLongToPixelXY(double latitude, double longitude, int levelOfDetail, Point reuse) {
        latitude = clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
        longitude = clip(longitude, MIN_LONGITUDE, MAX_LONGITUDE);

        double x = (longitude + 180) / 360;
        double sinLatitude = Math.sin(latitude * Math.PI / 180);
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

        int mapSize = mapSize(levelOfDetail);
        Point out = (reuse == null) ? new Point() : reuse;
        out.x = (int) clip(x * mapSize + 0.5, 0, mapSize - 1);
        out.y = (int) clip(y * mapSize + 0.5, 0, mapSize - 1);
        return out;
    }

    /**
     * Inverse of LatLongToPixelXY; the result is truncated to E6 integers.
     */
    public static GeoPoint PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail, GeoPoint reuse) {
        double mapSize = mapSize(levelOfDetail);
        double x = (clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
        double y = 0.5 - (clip(pixelY, 0, mapSize - 1) / mapSize);

        double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        double longitude = 360 * x;

        GeoPoint out = (reuse == null) ? new GeoPoint(0, 0) : reuse;
        out.setLatitudeE6((int) (latitude * 1E6));
        out.setLongitudeE6((int) (longitude * 1E6));
        return out;
    }

    private static int mapSize(int levelOfDetail) {
        return TileSystem.mTileSize << levelOfDetail;
    }

    private static double clip(double n, double minValue, double maxValue) {
        return Math.min(Math.max(n, minValue), maxValue);
    }
}
