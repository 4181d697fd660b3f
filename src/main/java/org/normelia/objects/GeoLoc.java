/*
 * Mutable holder for a zoom level plus longitude and latitude.
 */
package org.normelia.objects;

public class GeoLoc {
    public int zoomLevel;
    public float longitude;
    public float latitude;
}
