/*
 * Keeps a lazily filled, static list of tile sources parsed from online_maps.xml in the app
 * directory and looks sources up by name. getTileSource and getTileSources fill the list on first
 * use through initTileSources, which always stores a non-null list because an unparsable or empty
 * definition leaves an empty list. A name that is not in the list still gets a source, so
 * getTileSource never returns null.
 */
package org.normelia.providers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.normelia.util.FilePaths;

/**
 * TileSourceFactory builds on available tile sources and extends the list with custom definitions stored on user devices
 * 
 */
public class TileSourceFactory {
	// ===========================================================
	// Constants
	// ===========================================================
	
	public static final String OZI_SOURCE = "Ozi";
	
    // ===========================================================
    // Fields
    // ===========================================================

	private static List<ITileSource> mTileSources;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

	public static ITileSource getTileSource(final String aTileSourceName) throws IllegalArgumentException {
		if (mTileSources == null) {
			TileSourceFactory.initTileSources();
		}
		if (mTileSources == null) {
            mTileSources = new ArrayList<ITileSource>();
        }
		for (ITileSource tileSource : mTileSources) {
			if (tileSource.name().equals(aTileSourceName)) {
				return tileSource;
			}
		}
		// Fallback order: a listed source with the exact name wins; "MapsForge" gets a new
		// MFTileSource on each call; any other unlisted name becomes a new offline XY source with
		// zoom 0 to 16, 256-pixel tiles and the ending "png".
		if ("MapsForge".equals(aTileSourceName)) {
			return new MFTileSource();
		}
		return new XYOffTileSource(aTileSourceName, 0, 16, 256, "png");
	}

	public static List<ITileSource> getTileSources() {
		if (mTileSources == null) {
			TileSourceFactory.initTileSources();
		}
		// Returns the cached list itself, not a copy, so changes made by a caller are seen by
		// later lookups.
		return mTileSources;
	}

	/**
	 * Calling this again re-reads the definition file and replaces the cached list.
	 */
	public static void initTileSources() {
		mTileSources = getTileSourcesI();
	}

    // ===========================================================
    // Methods
    // ===========================================================

	private static List<ITileSource> getTileSourcesI() {
		List<ITileSource> tileSources = null;
		//definition file of the online map sources
		File onlineMapsXmlFile = new File(FilePaths.getAppDir(), "online_maps.xml");
		//parse with online_maps sources
		MapSourcesParser parser = new MapSourcesParser(onlineMapsXmlFile);
		tileSources = parser.parseMapSources();
		if (tileSources == null) {
			tileSources = new ArrayList<ITileSource>();
		}

		return tileSources;
	}
}
