/*
 * Declares a closeable tile loader that returns tile bitmaps and reports the zoom range,
 * completeness and start position of a map directory.
 */
package org.normelia.providers;

import android.graphics.Bitmap;

import java.io.File;

import org.normelia.objects.GPoint;
import org.normelia.objects.MapTile;

public interface IMapTileLoader {

	public void close();
	
	public Bitmap loadTile(MapTile mapTile);

	public int getFirstLevel(File mapDir);
	
	public int getLastLevel(File mapDir);
	
	public boolean isComplete();

	public GPoint getStartPosition(File mapDir);
	
}
