package org.normelia.maps.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Ozi Explorer calibration file (.map, text): line 2 is the title, line 3 the image
 * path, "Map Projection" the projection, "PointNN,xy,x,y,in,deg,latDeg,latMin,N|S,lonDeg,lonMin,E|W,..."
 * the calibration points and "IWH,Map Image Width/Height,w,h" the image size.
 * Only the Latitude/Longitude projection is supported; other content problems are reported
 * through Map.loadError.
 */
public class MapLoader {

    private static final int MIN_POINTS = 3;

    /**
     * @throws IOException when the file cannot be read
     */
    public static Map load(File file) throws IOException {
        Map map = new Map();
        List<MapPoint> points = new ArrayList<>();
        String projection = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "windows-1252"));
        try {
            String line;
            int lineNr = 0;
            while ((line = reader.readLine()) != null) {
                lineNr++;
                if (lineNr == 2) {
                    map.title = line.trim();
                } else if (lineNr == 3) {
                    map.imagePath = line.trim();
                } else if (line.startsWith("Map Projection,")) {
                    projection = field(line.split(",", -1), 1);
                } else if (line.startsWith("Point")) {
                    MapPoint pt = parsePoint(line.split(",", -1));
                    if (pt != null) {
                        points.add(pt);
                    }
                } else if (line.startsWith("IWH,")) {
                    String[] f = line.split(",", -1);
                    try {
                        map.width = Integer.parseInt(field(f, 2));
                        map.height = Integer.parseInt(field(f, 3));
                    } catch (NumberFormatException e) {
                        // reported below as a missing size
                    }
                }
            }
        } finally {
            reader.close();
        }

        if (map.title == null || map.title.length() == 0 || map.imagePath == null) {
            map.loadError = new Exception("Not an Ozi Explorer map file: " + file.getName());
        } else if (!"Latitude/Longitude".equalsIgnoreCase(projection)) {
            map.loadError = new Exception("Unsupported map projection: " + projection);
        } else if (points.size() < MIN_POINTS) {
            map.loadError = new Exception("Too few calibration points (" + points.size() + "), at least " + MIN_POINTS + " needed");
        } else if (map.width <= 0 || map.height <= 0) {
            map.loadError = new Exception("Missing image width/height (IWH)");
        } else {
            map.latCoef = fit(points, true);
            map.lonCoef = fit(points, false);
            if (map.latCoef == null || map.lonCoef == null
                    || map.lonCoef[1] * map.latCoef[2] - map.lonCoef[2] * map.latCoef[1] == 0) {
                map.loadError = new Exception("Calibration points are on one line");
            }
        }
        return map;
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "";
    }

    /**
     * Returns null for unused points (empty pixel or degree fields) and for unreadable ones.
     */
    private static MapPoint parsePoint(String[] f) {
        try {
            MapPoint pt = new MapPoint();
            pt.x = Integer.parseInt(field(f, 2));
            pt.y = Integer.parseInt(field(f, 3));
            pt.lat = Double.parseDouble(field(f, 6)) + Double.parseDouble(field(f, 7)) / 60;
            if ("S".equalsIgnoreCase(field(f, 8))) {
                pt.lat = -pt.lat;
            }
            pt.lon = Double.parseDouble(field(f, 9)) + Double.parseDouble(field(f, 10)) / 60;
            if ("W".equalsIgnoreCase(field(f, 11))) {
                pt.lon = -pt.lon;
            }
            return pt;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Least-squares fit of v = c0 + c1 * x + c2 * y through the points (exact for three), v being
     * the latitude or the longitude. Returns null when the points are on one line.
     */
    private static double[] fit(List<MapPoint> points, boolean latitude) {
        // normal equations A c = b
        double[][] a = new double[3][3];
        double[] b = new double[3];
        for (MapPoint pt : points) {
            double[] row = {1, pt.x, pt.y};
            double v = latitude ? pt.lat : pt.lon;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    a[i][j] += row[i] * row[j];
                }
                b[i] += row[i] * v;
            }
        }
        double det = det3(a);
        if (det == 0) {
            return null;
        }
        // Cramer's rule
        double[] c = new double[3];
        for (int k = 0; k < 3; k++) {
            double[][] ak = new double[3][];
            for (int i = 0; i < 3; i++) {
                ak[i] = a[i].clone();
                ak[i][k] = b[i];
            }
            c[k] = det3(ak) / det;
        }
        return c;
    }

    private static double det3(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }
}
