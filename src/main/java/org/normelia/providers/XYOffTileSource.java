package org.normelia.providers;

/**
 * This is a class that uses Uses XY tile indexing Data is only stored locally
 * on sdcard
 * 
 */
public class XYOffTileSource extends OfflineTileSourceBase {

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Constructor
	 * 
	 * @param aName
	 *            the (internal) identifier should not contain spaces, e.g.
	 *            "T@H"
	 * @param aZoomMinLevel
	 *            the minimum zoom level this tile source can be used for
	 * @param aZoomMaxLevel
	 *            the maximum zoom level this tile source can be used for
	 * @param aTileSizePixels
	 *            the tile size in pixels
	 * @param aImageFilenameEnding
	 *            the image filename ending for saving the tile, e.g. ".png"
	 */
	public XYOffTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
			final String aImageFilenameEnding) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	@Override
	public boolean isDownloadable() {
		return false;
	}
}
