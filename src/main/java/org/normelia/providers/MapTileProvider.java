/*
 * Combines a local tile loader and a downloader behind one IMapTileLoader. The constructor picks a
 * mapsforge renderer for MFTileSource and a file loader otherwise, creates the downloader, and
 * then sets the shared TileSystem and OziSystem state for the source. loadTile asks the local
 * loader first and downloads only in online mode. The level range, start position and isComplete
 * all come from the local loader.
 */
package org.normelia.providers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.normelia.R;
import org.normelia.maps.util.Map;
import org.normelia.maps.util.MapLoader;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapTile;
import org.normelia.prefs.Preferences;
import org.normelia.util.EMException;
import org.normelia.util.Helper;
import org.normelia.util.OziSystem;
import org.normelia.util.TileSystem;
import org.normelia.views.MsgDialog;

public class MapTileProvider implements IMapTileLoader {

    private ITileSource tileSource;

    private IMapTileLoader tileLoader;
    private MapTileDownloader tileDownloader;
    private boolean onlineMode;
    private Context context;

    public MapTileProvider(Context context, ITileSource tileSource, File mapDir, boolean onlineMode) throws EMException {
        this.tileSource = tileSource;
        this.onlineMode = onlineMode;
        this.context = context;

        if (tileSource instanceof MFTileSource) {

            String theme = Preferences.getInstance().getString("renderTheme", "andromaps_cycle.xml");
            // The cast requires an Activity context for mapsforge sources; the theme name comes
            // from preferences, with a fixed file name as fallback.
            tileLoader = new MapsForgeTileLoader((Activity) context, mapDir, theme);
        } else {
            tileLoader = new MapTileFileSysLoader(context, tileSource, mapDir, onlineMode);
        }
        tileDownloader = new MapTileDownloader(context, tileSource, mapDir);
        // Runs after the loaders are built, because MapTileFileSysLoader clears the TileSystem
        // type in its constructor and would otherwise undo the Ozi setting.
        setMapSystem(mapDir);
    }

	private void setMapSystem(File mapDir) throws EMException {
        // init calculus for TileSystem and OziSystem
        if (tileSource == null) {
            TileSystem.setType(null);
            OziSystem.setMap(null);
        } else if ("Ozi".equals(tileSource.name())) {
            // Ozi maps need a calibration file; the first file listed for "map" in the map
            // directory is used and any others are ignored.
            List<File> clbFileList = Helper.getFileList(mapDir, "map");

            Map map = null;
            if (clbFileList.size() == 0) {
                throw new EMException(context.getString(R.string.cannot_find_clb_file));
            }
            File clbFile = clbFileList.get(0);

            try {
                map = MapLoader.load(clbFile);
            } catch (IOException e) {
                throw new EMException(e);
            }
            // A load error is shown to the user but does not stop setup; the map object is still
            // installed.
            if (map.loadError != null) {
                MsgDialog.showDialog(context, map.loadError.getMessage());
            }
            TileSystem.setType("OZI");
            OziSystem.setMap(map);
        } else {
            TileSystem.setType(null);
            OziSystem.setMap(null);
        }
    }

    @Override
	public Bitmap loadTile(MapTile tile) {
        Bitmap bitmap = tileLoader.loadTile(tile);
        if (bitmap != null) {
            return bitmap;
        }
        if (!onlineMode) {
            // download is not permitted
            return null;
        }
        // Reached only in online mode after a local miss; the downloader returns null for sources
        // that are not online.
        return tileDownloader.loadTile(tile);
    }

	@Override
	public void close() {
		tileLoader.close();
		tileDownloader.close();
	}

    public ITileSource getTileSource() {
        return tileSource;
    }

    public IMapTileLoader getTileLoader() {
        return tileLoader;
    }

    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
	public boolean isComplete() {
        return tileLoader.isComplete();
    }
    
    @Override
	public int getFirstLevel(File mapDir) {
        return tileLoader.getFirstLevel(mapDir);
    }

    @Override
	public int getLastLevel(File mapDir) {
        return tileLoader.getLastLevel(mapDir);
    }

    @Override
	public GPoint getStartPosition(File mapDir) {
        return tileLoader.getStartPosition(mapDir);
    }

}
