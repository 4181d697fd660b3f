package org.normelia.providers;

/**
 * This is an abstract base class that uses
 * Uses XYZ tile indexing
 * Data is only stored locally on sdcard
 * 
 */
public abstract class OfflineTileSourceBase extends BitmapTileSourceBase {

	// ===========================================================
	// Constructors
	// ===========================================================

	public OfflineTileSourceBase(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
			final String aImageFilenameEnding) {
		// Tiles come only from local storage, so this class adds no download logic. Subclasses
		// decide downloadability.
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	@Override
	public boolean isOsm() {
		return false;
	}
}
