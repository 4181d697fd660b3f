package org.normelia.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Segment horitzontal (pel terra) de l'espai 3D
 * 
 */
public class DSegment {

    /**
     * Bounding box of this segment; intersect() fills it and calculateIntersection() reads it, so
     * the latter must run after the former.
     */
    private float xmin;
    private float xmax;
    private float ymin;
    private float ymax;

    public DPoint p1;
    public DPoint p2;
    
    public DSegment(DPoint pP1, DPoint pP2) {
       p1 = pP1; 
       p2 = pP2;
    }
    
    /**
     * Shared endpoints are returned as the same DPoint instance, before any arithmetic, so
     * segments that touch give an exact point.
     */
    public DPoint getIntersection(DSegment pOtherSeg) {
        if ((p2.equals(pOtherSeg.p1) || p2.equals(pOtherSeg.p2))) {
            return p2;
        } else if ((p1.equals(pOtherSeg.p1) || p1.equals(pOtherSeg.p2))) {
            return p1;
        } else if (intersect(pOtherSeg)) {
            return calculateIntersection(pOtherSeg);
        } else {   
            return null;
        }
    }
    
    /**
     * Solves i*y - j*x = k for both lines. E.g. (0,0)-(2,2) and (0,2)-(2,0): k1 = 0, k2 = 4, xi =
     * 8/8 = 1, yi = 2/2 = 1.
     */
    private DPoint calculateIntersection(DSegment pOtherSeg) {
        float i1 = p2.x - p1.x;
        float i2 = pOtherSeg.p2.x - pOtherSeg.p1.x;
        float j1 = p2.y - p1.y;
        float j2 = pOtherSeg.p2.y - pOtherSeg.p1.y;
        float k1 = p2.y * i1 + (-j1 * p2.x);
        float k2 = pOtherSeg.p2.y * i2 + (-j2 * pOtherSeg.p2.x);
        float xi, yi;
        // For a vertical segment (i1 == 0) the other line's form is used, so the division is by i2
        // instead.
        if (i1 != 0) {
            xi = (k2*i1 - k1*i2) / ((i2 * j1) - (j2 * i1));
            yi = (k1 + (j1*xi)) / i1;
        } else {
            xi = (k1*i2 - k2*i1) / ((i1 * j2) - (j1 * i2));
            yi = (k2 + (j2*xi)) / i2;
        }
        // Parallel lines divide by zero; the NaN or infinite result fails these checks and gives
        // null, as does a point outside this box.
        if (Float.isNaN(xi) || Float.isNaN(yi) || xi < xmin || xi > xmax || yi < ymin || yi > ymax) {
            return null;
        } else {
            return new DPoint(xi, yi);
        }
    }

    /**
     * Si hi ha algún punt de s2 que estigui en banda contrària als altres punts de s2
     * respecte a aquesta recta, aleshores es considera que s2 intersecta amb la recta.
     */
    private boolean intersect(DSegment pOtherSeg) {
        DPoint leftP = p1.x < p2.x ? p1 : p2;
        xmin = leftP.x;
        DPoint rightP = p1.x > p2.x ? p1 : p2;
        xmax = rightP.x;
        DPoint upP = p1.y < p2.y ? p1 : p2;
        ymin = upP.y;
        DPoint lowP = p1.y > p2.y ? p1 : p2;
        ymax = lowP.y;
        // Quick rejection when the other segment lies wholly beyond one side of this box.
        if (pOtherSeg.p1.x < xmin && pOtherSeg.p2.x < xmin) {
            return false;
        } else if (pOtherSeg.p1.x > xmax && pOtherSeg.p2.x > xmax) {
            return false;
        } else if (pOtherSeg.p1.y < ymin && pOtherSeg.p2.y < ymin) {
            return false;
        } else if (pOtherSeg.p1.y > ymax && pOtherSeg.p2.y > ymax) {
            return false;
        } else {
            // A zero factor means that endpoint lies on the other line and counts as an
            // intersection (for this segment's endpoints, within the other's box, below);
            // otherwise each segment must straddle the other's line.
            float f1OfS1 = getEdgeEcuationFactor(pOtherSeg.p1);
            if (f1OfS1 == 0) {
                return true;
            }
            float f2OfS1 = getEdgeEcuationFactor(pOtherSeg.p2);
            if (f2OfS1 == 0) {
                return true;
            }
            float product1 = f1OfS1 * f2OfS1;
            // calculateIntersection checks this box alone
            float f1OfS2 = pOtherSeg.getEdgeEcuationFactor(p1);
            if (f1OfS2 == 0) {
                return pOtherSeg.boxHolds(p1);
            }
            float f2OfS2 = pOtherSeg.getEdgeEcuationFactor(p2);
            if (f2OfS2 == 0) {
                return pOtherSeg.boxHolds(p2);
            }
            float product2 = f1OfS2 * f2OfS2;
            return product1 < 0 && product2 < 0;
        }
    }

    /**
     * Whether the point lies within the bounding box of this segment, edges included.
     */
    private boolean boxHolds(DPoint pP) {
        return pP.x >= Math.min(p1.x, p2.x) && pP.x <= Math.max(p1.x, p2.x)
                && pP.y >= Math.min(p1.y, p2.y) && pP.y <= Math.max(p1.y, p2.y);
    }

    /**
     * Cross product whose sign tells which side of the line through p1 and p2 the point lies on; 0
     * means collinear.
     */
    private float getEdgeEcuationFactor(DPoint pP) {
        return (p2.x - p1.x) * (pP.y - p2.y) - (p2.y - p1.y) * (pP.x - p2.x);
    }

    /**
     * Independent of the endpoint order, as equals is.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result += (p1 == null) ? 0 : p1.hashCode();
        result += (p2 == null) ? 0 : p2.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Endpoints are compared regardless of order, so a reversed segment is equal.
        DSegment other = (DSegment) obj;
        List<DPoint> pListA = new ArrayList<>();
        pListA.add(p1);
        pListA.add(p2);
        List<DPoint> pListB = new ArrayList<>();
        pListB.add(other.p1);
        pListB.add(other.p2);
        pListA.removeAll(pListB);
        return pListA.size() == 0;
    }

    @Override
	public String toString() {

		return "DSegment [p1=" + p1 + ", p2=" + p2 + "]";
	}
}
