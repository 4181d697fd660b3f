package org.normelia.providers;

import org.normelia.objects.MapTile;

/**
 * This is an abstract base class that uses
 * Uses XYZ tile indexing
 * Tiles are fetched from one or more server base urls
 * 
 */
public abstract class OnlineTileSourceBase extends BitmapTileSourceBase {

	// ===========================================================
	// Fields
	// ===========================================================

	private final String[] mBaseUrls;
    private boolean isDownloadable;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Constructor
	 * 
	 * @param name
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
	 * @param isDownloadable
	 *            whether tiles of this source can be downloaded
	 * @param aBaseUrl
	 *            one (or more) URL to the base of the server.
	 */
	public OnlineTileSourceBase(final String name, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
			final String aImageFilenameEnding, final boolean isDownloadable, final String... aBaseUrl) {
		super(name, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding);

		this.mBaseUrls = aBaseUrl;
        this.isDownloadable = isDownloadable;
    }

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public String getTileURLString(final MapTile aMapTile) {
		// Substitutes every placeholder in one chosen base URL. {$nzy} is the row counted from the
		// bottom. For example, zoom 3 and y 2 give (8 - 1 - 2) = 5.
		return getBaseUrl()
				.replace("{$x}",
						Integer.toString(aMapTile.getX()))
				.replace("{$y}",
						Integer.toString(aMapTile.getY()))
				.replace("{$z}",
						Integer.toString(aMapTile.getZoomLevel()))
				.replace("{$nzy}",
						Integer.toString((1 << aMapTile.getZoomLevel()) - 1 - aMapTile.getY()));
	}

	/**
	 * Picks a base URL anew on each call, so successive tiles of one source can be spread over all
	 * configured servers.
	 */
	protected String getBaseUrl() {
		return mBaseUrls[random.nextInt(mBaseUrls.length)];
	}

    @Override
	public boolean isDownloadable() {
		return isDownloadable;
	}
	
	@Override
	public boolean isOsm() {
		return true;
	}
}
