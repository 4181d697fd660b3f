package org.normelia.providers.geonames;

import java.util.List;

import org.normelia.objects.GPoint;
import org.normelia.objects.IMapObj;

/**
 * Interface to loading in memory serialized points with geo information localized in a geo area.
 * 
 */
public interface IGeoNameProvider {
    /**
     * p1 and p2 are opposite corners of the search area, in either order.
     */
    List<GeoPtObj> loadGeoNames(GPoint p1, GPoint p2, String[] featureClasses, int maxNbPoints);
    List<IMapObj> loadGeoNamesAsPOIs(GPoint p1, GPoint p2, String[] featureClasses, int maxNbPoints, int clusterLevel);
}
