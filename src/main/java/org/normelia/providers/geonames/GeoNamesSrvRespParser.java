package org.normelia.providers.geonames;

import org.normelia.objects.GPoint;
import org.normelia.util.EMException;

/**
 * Resolver of the country code of a geo point; currently always returns null.
 * 
 */
public class GeoNamesSrvRespParser {

    // ===========================================================
    // Methods
    // ===========================================================

    public static String getCountryCode(GPoint refPoint) throws EMException {
        return null;
    }
}
