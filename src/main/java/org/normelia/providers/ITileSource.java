package org.normelia.providers;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.normelia.objects.MapTile;

/**
 * Interface for tiles caches and online access
 * 
 */
public interface ITileSource {
	/** Zoom minimum level for map tiles */
	public int getMinimumZoomLevel();

	/** Zoom maximum level for map tiles */
	public int getMaximumZoomLevel();

	/** Tile size in pixels */
	public int getTileSizePixels();

	/** Readable name for this tile source */
	public String name();

	/** Is the tile source loaded from an online server ? */
	public boolean isDownloadable();

	/** Is the tile source an OSM source ? */
	public boolean isOsm();

	/**
	 * Relative file name of the tile. MFTileSource returns null, so callers must accept null.
	 */
	public String getTileRelativeFilenameString(final MapTile tile);

	/**
	 * Map source ordinal.
	 * 
	 * @return the map source ordinal
	 */
	public int ordinal();

	/**
	 * return a Drawable for the specified tile.
	 * 
	 * @param pTileImageFilePath
	 * @return
	 * @throws BitmapTileSourceBase.LowMemoryException
	 *             if the JVM heap limit is reached
	 */
	public Bitmap getDrawable(String pTileImageFilePath) throws BitmapTileSourceBase.LowMemoryException;

	/**
	 * Decodes from a stream instead of a path and fails on low memory in the same way.
	 */
	public Bitmap getDrawable(InputStream inputStream) throws BitmapTileSourceBase.LowMemoryException;
	
	
}
