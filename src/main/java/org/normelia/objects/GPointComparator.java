/*
 * Orders GPoints by straight-line pixel distance from a fixed reference point, nearest first;
 * equal distances compare as 0, so a sorted set keeps only one of them.
 */
package org.normelia.objects;

import java.util.Comparator;

public class GPointComparator implements Comparator<GPoint>{

    private GPoint refPoint;
    
    public GPointComparator(GPoint pRefPoint) {
        refPoint = pRefPoint;
    }
    
    @Override
    public int compare(GPoint arg0, GPoint arg1) {
        float hDistance0 = getHDistance(refPoint, arg0);
        float hDistance1 = getHDistance(refPoint, arg1);
        if (hDistance0 == hDistance1) {
            return 0;
        } else if (hDistance1 > hDistance0) {
            return -1;
        } else {
            return 1;
        }
    }
    
    /**
     * Euclidean distance on pixel coordinates: (0,0) to (3,4) gives 5.
     */
    private float getHDistance(GPoint pPoint1, GPoint pPoint2) {
        return (float) Math.sqrt((pPoint2.getxCoord() - pPoint1.getxCoord()) * (pPoint2.getxCoord() - pPoint1.getxCoord()) +
                (pPoint2.getyCoord() - pPoint1.getyCoord()) * (pPoint2.getyCoord() - pPoint1.getyCoord()));
    }
}
