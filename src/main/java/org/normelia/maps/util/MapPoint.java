/*
 * Holds one location in three field groups side by side (x/y, zone/n/e/hemisphere, lat/lon), with
 * no conversion between them.
 */
package org.normelia.maps.util;

import java.io.Serializable;

/**
 * Map point location representation supporting multiple map coordinate systems
 */
public class MapPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    int x;
    int y;
    
    int zone;
    double n;
    double e;
    int hemisphere;
    
    double lat;
    double lon;
    
    public MapPoint() {
    }
    
    /**
     * Copies all eight primitive fields, so the copy shares nothing with pt; a null pt throws
     * NullPointerException.
     */
    public MapPoint(MapPoint pt) {
        this.x = pt.x;
        this.y = pt.y;
        this.zone = pt.zone;
        this.n = pt.n;
        this.e = pt.e;
        this.hemisphere = pt.hemisphere;
        this.lat = pt.lat;
        this.lon = pt.lon;
    }
}
