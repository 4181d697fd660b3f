/*
 * Stores a latitude/longitude box, enlarged well beyond two given corner points, and tests whether
 * a point falls inside it. Equality and hashing compare the two stored corners by their geographic
 * values.
 */
package org.normelia.objects;

/**
 * Represents a map range of (latitude, longitude) points
 *
 */
public class MapRange {
    private GPoint pt1;
    private GPoint pt2;

    public static final int MULT_FACTOR = 16; // range multiplicative factor

    public MapRange(GPoint pt1, GPoint pt2) {
        // Corners may arrive in any order; taking the min and max per axis makes pt1 the low
        // corner and pt2 the high one.
        float lt1 = Math.min(pt1.getLatitude(), pt2.getLatitude());
        float lt2 = Math.max(pt1.getLatitude(), pt2.getLatitude());
        float lng1 = Math.min(pt1.getLongitude(), pt2.getLongitude());
        float lng2 = Math.max(pt1.getLongitude(), pt2.getLongitude());
        // multiply surfaces for better coverage
        float dltl = (lt2 - lt1) * MULT_FACTOR;
        float dlng = (lng2 - lng1) * MULT_FACTOR;
        this.pt1 = new GPoint(lng1 - dlng, lt1 - dltl, 0f);
        this.pt2 = new GPoint(lng2 + dlng, lt2 + dltl, 0f);
    }

    public boolean include(GPoint pt1){
        float lt1 = Math.min(this.pt1.getLatitude(), this.pt2.getLatitude());
        float lt2 = Math.max(this.pt1.getLatitude(), this.pt2.getLatitude());
        float lng1 = Math.min(this.pt1.getLongitude(), this.pt2.getLongitude());
        float lng2 = Math.max(this.pt1.getLongitude(), this.pt2.getLongitude());

        // Bounds are inclusive, so points on an edge count as inside.
        return pt1.getLatitude()>=lt1 && pt1.getLatitude()<= lt2 &&
                pt1.getLongitude()>=lng1 && pt1.getLongitude()<= lng2;
    }

    public GPoint getPt1() {
        return pt1;
    }

    public GPoint getPt2() {
        return pt2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MapRange mapRange = (MapRange) o;
        if(! pt1.equalsGeo(mapRange.pt1)) return false;
        return pt2.equalsGeo(mapRange.pt2);
    }

    @Override
    public int hashCode() {
        return pt1.hashCodeGeo()*31 + pt2.hashCodeGeo();
    }
}
