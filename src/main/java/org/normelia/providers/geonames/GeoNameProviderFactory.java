package org.normelia.providers.geonames;

import android.content.Context;

import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;

/**
 * Helper class returning a handler to geo points localized in a user selected geo area by country. 
 * 
 */
public class GeoNameProviderFactory {

    // ===========================================================
    // Fields
    // ===========================================================

	private static GeoNamesDBFileHandler geoNamesHandler;

    // ===========================================================
    // Methods
    // ===========================================================

    public static synchronized IGeoNameProvider getGeoNameProvider(Context ctxt) {
        Preferences appPrefs = Preferences.getInstance();
        // No classes set: the pref "" splits into [""], which joins to "" as an empty array does.
        if (String.join("", appPrefs.getGeoFeatureClasses()).isEmpty())
            return null;

        // A single handler is cached. When the country code changes, the old handler is closed
        // before a new one is opened for the new country. Synchronized: the tiles' loader threads
        // ask at the same time, and two handlers opening a new file both create its tables.
        if (geoNamesHandler == null || !geoNamesHandler.getDbName().equals(appPrefs.getGeoCountryCode())) {
            if (geoNamesHandler != null)
                geoNamesHandler.close();
            geoNamesHandler = new GeoNamesDBFileHandler(ctxt, FilePaths.getGeoNamesDir(), appPrefs.getGeoCountryCode());
        }

        return geoNamesHandler;
    }
}
