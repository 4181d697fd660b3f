/*
 * Declares the single operation that stores a tile's data stream for a tile source, reporting
 * success as a boolean.
 */
package org.normelia.providers;

import java.io.InputStream;

import org.normelia.objects.MapTile;

/**
 * Caching module interface
 */
public interface IFilesystemCache {
	
	public boolean saveFile(final ITileSource pTileSource, final MapTile pTile, final InputStream stream);
	
}
