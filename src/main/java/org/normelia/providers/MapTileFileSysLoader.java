/*
 * Loads map tiles stored as files under the map directory and decodes them through the tile
 * source. A missing file, a file over a year old in online mode, or low memory all give null,
 * which lets a caller fall back to downloading. The level range and start position come from the
 * map directory through Helper.
 */
package org.normelia.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

import org.normelia.R;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapTile;
import org.normelia.util.Helper;
import org.normelia.util.TileSystem;
import org.normelia.views.MsgDialog;

public class MapTileFileSysLoader implements IMapTileLoader {

    private static final String TAG_LOG = MapTileFileSysLoader.class.getSimpleName();

    private ITileSource tileSource;
    private File tileDir;
    private Context context;
    private MapTileDownloader tileDownloader;
    private boolean onlineMode;

    MapTileFileSysLoader(Context context, ITileSource tileSource, File mapDir, boolean onlineMode) {
        this.tileSource = tileSource;
        this.tileDir = mapDir;
        this.context = context;
        this.onlineMode = onlineMode;

        // Clears the shared TileSystem type each time a loader is built.
        TileSystem.setType(null);

    }

    @Override
    public Bitmap loadTile(MapTile tile) {
        if (tileSource == null) {
            Log.d(TAG_LOG, "tileSource null" + tile);
            return null;
        }
        // Tile files are named by the source's relative path plus the .tile suffix.
        File tileFile = new File(tileDir, tileSource.getTileRelativeFilenameString(tile) + ".tile");
        if (tileFile.exists()) {
            // 31536000000 ms is 365 × 24 × 3600 × 1000, one year; only online mode treats such
            // tiles as missing so fresh ones get downloaded, while offline they are still shown.
            long now = System.currentTimeMillis();
            // tiles older than 365 days
            final boolean tooOld = (tileFile.lastModified() < now - 31536000000L);
            if (onlineMode && tooOld) {
                // to download new tiles
                return null;
            }
            try {
                return tileSource.getDrawable(tileFile.getPath());
            } catch (BitmapTileSourceBase.LowMemoryException e) {
                Log.d(TAG_LOG, "LowMemoryException downloading MapTile: " + tile + " : " + e);
                MsgDialog.showDialog(context, context.getString(R.string.low_memory));
            } 
        } else {
            Log.d(TAG_LOG, "file tile not exist " + tileFile);
        }
        return null;
    }
    
    @Override
	public void close() {

	}
    
    /**
     * Decides whether outdated tiles are ignored; it affects only later loadTile calls.
     */
    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    
    @Override
	public boolean isComplete() {
        return true;
    }
    
    @Override
	public int getFirstLevel(File mapDir) {
        return Helper.getFirstLevel(mapDir);
    }

    @Override
	public int getLastLevel(File mapDir) {
        return Helper.getLastLevel(mapDir);
    }

    @Override
	public GPoint getStartPosition(File mapDir) {
        return Helper.getMiddleMapPoint(mapDir);
    }
}
