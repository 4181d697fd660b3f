/*
 * Keeps one static Map shared by all callers and converts between latitude/longitude and pixel XY
 * at a zoom level by delegating to it through output arrays. setMap must run before either
 * conversion, since both dereference the stored map.
 */
package org.normelia.util;

import android.graphics.Point;

import org.normelia.maps.util.Map;
import org.normelia.objects.GeoPoint;

public final class OziSystem {

    public static final String OZI_TYPE = "OZI";

    private static Map map;

    public static void setMap(Map map) {
        OziSystem.map = map;
    }

    public static Map getMap() {
        return map;
    }

    public static Point latLongToPixelXY(double lat, double lon, int zoom) {
        Point point = new Point();
        int[] pixPoint = new int[2];
        map.getXYByLatLon(lat, lon, pixPoint, zoom);
        point.x = pixPoint[0];
        point.y = pixPoint[1];
        return point;
    }

    public static GeoPoint pixelXYToLatLong(int pixelX, int pixelY, int zoom) {
        GeoPoint point = new GeoPoint(0, 0);
        double[] latLon = new double[2];
        map.getLatLonByXY(pixelX, pixelY, latLon, zoom);
        // Degrees are scaled to integer microdegrees by truncation toward zero, e.g. 12.5 becomes
        // 12500000.
        point.setLatitudeE6((int) (latLon[0] * 1E6));
        point.setLongitudeE6((int) (latLon[1] * 1E6));
        return point;
    }
}
