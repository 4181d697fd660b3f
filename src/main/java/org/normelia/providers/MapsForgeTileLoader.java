/*
 * Renders map tiles on the device from a mapsforge map file instead of reading stored images.
 * initializeMapsForge, run from the constructor, sets up the graphics factory, a tile cache, the
 * map data store, the database renderer and a render theme parsed on its own thread. loadTile then
 * turns each tile into a RendererJob and converts the result to an Android Bitmap. The zoom range
 * is fixed, and the start position is the centre of the map data's bounding box.
 */
package org.normelia.providers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

import org.normelia.R;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapTile;
import org.normelia.prefs.Preferences;
import org.normelia.util.EMException;
import org.normelia.util.FilePaths;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class MapsForgeTileLoader implements IMapTileLoader {

    private static final String TAG = "MapsForgeTileLoader";
	private Activity activity;
	private File mapFile;
	private AndroidGraphicFactory androidGraphicFactory;
	private DisplayModel displayModel;
	private JobQueue<RendererJob> jobQueue;
	private DatabaseRenderer databaseRenderer;
	private XmlRenderTheme renderTheme;
	private RenderThemeFuture renderThemeFuture;
	private MapDataStore mapData;
	
    public MapsForgeTileLoader(Activity activity, File mapFile, String theme) throws EMException {
    	this.activity = activity;
		this.mapFile = mapFile;
		
		initializeMapsForge(theme);
	}
    
    public void initializeMapsForge(String theme) throws EMException {
        Log.d(TAG, "Initializing mapsforge started");
		
	    // The graphics factory singleton is created first because the cache, renderer and theme
	    // built below all use it.
	    AndroidGraphicFactory.createInstance(activity.getApplication());
	    this.androidGraphicFactory = AndroidGraphicFactory.INSTANCE;

        // The cache is identified by mapcache.ser and sized for 256-pixel tiles, with a screen
        // ratio of 1 and an overdraw factor of 1.0.
        TileCache tileCache = AndroidUtil.createTileCache(this.activity, "mapcache.ser",
            256, 1f, 1.0d);

        this.displayModel = new DisplayModel();

        MapDataStore mapDataStore;
		// A map file that cannot be opened ends initialisation with a message naming it.
		try {
			mapDataStore = new MapFile(mapFile);
		}
		catch (Throwable e) {
			// Any failure to open the file, errors included, becomes an EMException whose message
			// starts with the file name.
			throw new EMException(mapFile.getName() + activity.getString(R.string.map_invalid), e);
		}
        this.mapData = mapDataStore;
        this.databaseRenderer = new DatabaseRenderer(mapData, this.androidGraphicFactory, tileCache,
            null, true, true, null);

		// Create the external rendertheme
        Log.d(TAG, "Apply render theme " + theme);
		try {
			File themeFile = new File(FilePaths.getMapStylesDir(), theme);
			// Until the theme file exists, mapsforge's own default theme renders the map.
			if (themeFile.exists()) {
				renderTheme = new ExternalRenderTheme(themeFile);
			} else {
				renderTheme = InternalRenderTheme.DEFAULT;
			}
		} catch (Exception e) {
			throw new EMException(activity.getString(R.string.render_theme_issue), e);
		}

        // The theme is parsed on a separate thread so setup does not wait for it; render jobs
        // carry this future and obtain the parsed theme through it.
        renderThemeFuture = new RenderThemeFuture(this.androidGraphicFactory, renderTheme, this.displayModel);

        Thread th = new Thread(renderThemeFuture);
        th.start();
        

        Log.d(TAG, "mapsforge initialized successfully");
    }

    @Override
	public void close() {
        if (mapData != null) {
            mapData.close();
        }
    }

    

    @Override
	public boolean isComplete() {
        return true;
    }

    @Override
	public Bitmap loadTile(MapTile tile) {
    	// Tiles use a 256-pixel size to match the cache, and the zoom level is cast to byte.
    	org.mapsforge.core.model.Tile mfTile = new org.mapsforge.core.model.Tile(tile.getX(), tile.getY(),
                (byte) tile.getZoomLevel(), 256);

        // Each tile gets its own RendererJob, with the label font size read from preferences, so a
        // changed setting applies to the next tile rendered.
        if (mapData == null) {
            return null;
        }

        // create a render job and map worker thread
        RendererJob rendererJob = new RendererJob(mfTile, mapData, this.renderThemeFuture,
                this.displayModel, Preferences.getInstance().getMfLblFontSize(), false, false);

        // Get provided tile from rendererJob
        TileBitmap tileBitmap = null;
        
		try {
			tileBitmap = this.databaseRenderer.executeJob(rendererJob);
		} catch (Throwable e) {
			// Render failures are logged and give null, which callers treat as a missing tile.
			Log.e("Error", "Got: ", e);
		}
        if (tileBitmap != null) {
            Bitmap bitmap = AndroidGraphicFactory.getBitmap(tileBitmap);
            return bitmap;
        }
    	return null;
    }

	@Override
	public int getFirstLevel(File mapDir) {
		// Zoom levels 1 to 17 are fixed and do not depend on the directory given.
		return 1;
	}

	@Override
	public int getLastLevel(File mapDir) {
		return 17;
	}

	@Override
	public GPoint getStartPosition(File mapDir) {
		// GPoint takes longitude first, so the centre's coordinates are passed in reverse of
		// LatLong order and narrowed to float.
		LatLong center = mapData.boundingBox().getCenterPoint();
		return new GPoint((float) center.longitude, (float) center.latitude);
	}
}
