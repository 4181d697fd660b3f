/*
 * Holds the area corners, point limit and POI filter values for one geo point request as plain
 * public fields.
 */
package org.normelia.providers.geonames;

import org.normelia.objects.GPoint;

/**
 * Object holding parameters used to extract geo point information from server.
 * 
 */
class GeoNamesParserContext {

    // ===========================================================
    // Fields
    // ===========================================================

    public int maxNbGeoPoints;

    public GPoint p1;
    public GPoint p2;

    public String poiCategory;
    public String poiMatchStr;

    // ===========================================================
    // Constructors
    // ===========================================================

    public GeoNamesParserContext() {
        // A request defaults to at most 15 points unless a caller sets the field.
        this.maxNbGeoPoints = 15;
    }
}
