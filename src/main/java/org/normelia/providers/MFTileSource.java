/*
 * A fixed tile source for locally rendered MapsForge maps: zoom 4 to 17, not downloadable, flagged
 * as OSM, ordinal 0, with its tile size taken from TileSystem. It builds no bitmaps or file names,
 * since both getDrawable overloads and getTileRelativeFilenameString return null. It therefore
 * supplies settings only.
 */
package org.normelia.providers;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.normelia.objects.MapTile;
import org.normelia.util.TileSystem;

public class MFTileSource implements ITileSource {

	public static final String MAPS_FORGE = "MapsForge";
	public static final String DEFAULT_RENDER_THEME = "andromaps_cycle.xml";
	
	@Override
	public String name() {
		return MAPS_FORGE;
	}
	
	@Override
	public int getTileSizePixels() {
		return TileSystem.getTileSize();
	}

	@Override
	public Bitmap getDrawable(InputStream inputStream) throws BitmapTileSourceBase.LowMemoryException {
		return null;
	}
	
	@Override
	public Bitmap getDrawable(String pTileImageFilePath) throws BitmapTileSourceBase.LowMemoryException {
		return null;
	}

	@Override
	public int getMaximumZoomLevel() {
		return 17;
	}


	@Override
	public int getMinimumZoomLevel() {
		return 4;
	}


	@Override
	public String getTileRelativeFilenameString(MapTile tile) {
		return null;
	}

	@Override
	public boolean isDownloadable() {
		return false;
	}

	@Override
	public boolean isOsm() {
		return true;
	}


	@Override
	public int ordinal() {
		return 0;
	}

}
