package org.normelia.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.Random;

import org.normelia.objects.MapTile;

/**
 * Base of the tile sources whose tiles are bitmap files named
 * <code>name/zoom/x/y.ext</code> (loaders append ".tile").
 * 
 */
public abstract class BitmapTileSourceBase implements ITileSource {

	// ===========================================================
	// Fields
	// ===========================================================

	private static int globalOrdinal = 0;

	private final int mOrdinal;
	private final String mName;
	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;
	private final int mTileSizePixels;
	private final String mImageFilenameEnding;

	protected final Random random = new Random();

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * @param aImageFilenameEnding
	 *            the image file extension without the dot, e.g. "png"
	 */
	public BitmapTileSourceBase(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding) {
		mOrdinal = globalOrdinal++;
		mName = aName;
		mMinimumZoomLevel = aZoomMinLevel;
		mMaximumZoomLevel = aZoomMaxLevel;
		mTileSizePixels = aTileSizePixels;
		mImageFilenameEnding = aImageFilenameEnding;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public int ordinal() {
		return mOrdinal;
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	@Override
	public int getTileSizePixels() {
		return mTileSizePixels;
	}

	/**
	 * E.g. source "Ozi", level 2, column 3, row 5 gives "Ozi/2/3/5.png".
	 */
	@Override
	public String getTileRelativeFilenameString(final MapTile tile) {
		return mName + '/' + tile.getZoomLevel() + '/' + tile.getX() + '/' + tile.getY() + '.' + mImageFilenameEnding;
	}

	/**
	 * Returns null when the file cannot be decoded.
	 */
	@Override
	public Bitmap getDrawable(final String aFilePath) throws LowMemoryException {
		try {
			return BitmapFactory.decodeFile(aFilePath);
		} catch (final OutOfMemoryError e) {
			throw new LowMemoryException(e);
		}
	}

	/**
	 * Returns null when the stream cannot be decoded.
	 */
	@Override
	public Bitmap getDrawable(final InputStream aFileInputStream) throws LowMemoryException {
		try {
			return BitmapFactory.decodeStream(aFileInputStream);
		} catch (final OutOfMemoryError e) {
			throw new LowMemoryException(e);
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	/**
	 * Thrown when decoding a tile runs out of memory.
	 */
	public static class LowMemoryException extends Exception {
		private static final long serialVersionUID = 1L;

		public LowMemoryException(final Throwable cause) {
			super(cause);
		}
	}
}
