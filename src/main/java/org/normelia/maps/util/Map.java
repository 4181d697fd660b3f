package org.normelia.maps.util;

/**
 * Ozi Explorer map calibration: the image and the affine relation between its pixels and
 * latitude/longitude, fitted by MapLoader through the calibration points.
 * Pixel coordinates of a level L are those of the full-resolution image divided by L, as the
 * importer decodes level L with inSampleSize = L.
 */
public class Map {

    public String title;
    public String imagePath;
    public int width;
    public int height;
    /**
     * Null when the calibration is usable; otherwise the reason it is not.
     */
    public Throwable loadError;

    // full-resolution pixel -> degrees: lat = latCoef[0] + latCoef[1] * x + latCoef[2] * y,
    // the same for lon
    double[] latCoef;
    double[] lonCoef;

    /**
     * xy[0], xy[1] receive the rounded pixel at the given level.
     */
    public void getXYByLatLon(double lat, double lon, int[] xy, int zoom) {
        double det = lonCoef[1] * latCoef[2] - lonCoef[2] * latCoef[1];
        double dLon = lon - lonCoef[0];
        double dLat = lat - latCoef[0];
        double x = (latCoef[2] * dLon - lonCoef[2] * dLat) / det;
        double y = (lonCoef[1] * dLat - latCoef[1] * dLon) / det;
        xy[0] = (int) Math.round(x / zoom);
        xy[1] = (int) Math.round(y / zoom);
    }

    /**
     * latLon[0] receives the latitude, latLon[1] the longitude of the pixel at the given level.
     */
    public void getLatLonByXY(int x, int y, double[] latLon, int zoom) {
        double fx = (double) x * zoom;
        double fy = (double) y * zoom;
        latLon[0] = latCoef[0] + latCoef[1] * fx + latCoef[2] * fy;
        latLon[1] = lonCoef[0] + lonCoef[1] * fx + lonCoef[2] * fy;
    }
}
