/*
 * Keeps a square grid of map tiles around the current view centre, decides when to rebuild the
 * grid, and turns that into queued loading work. Positions move from a geographic start point to a
 * pixel upper-left tile (setUpperLeft), then to a pixel offset from the grid centre (dPoint), and
 * from there to tile keys used for the CacheMap and the visible mapTiles list. The grid is only
 * rebuilt when the offset drifts half a tile, or when a redraw, level change or location fix
 * forces it. Rebuilding stops running tasks, queues data, tile, object and progress-end tasks in
 * that order, and restarts the task manager. Location updates from observed sources move the view
 * and refresh the projected elevation, and observers such as the map view receive string
 * notifications.
 */
package org.normelia.objects;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.executors.DataLoaderTask;
import org.normelia.executors.MapObjsLoaderTask;
import org.normelia.executors.PosPinMapTask;
import org.normelia.executors.ProgressEndTask;
import org.normelia.executors.TaskQueue;
import org.normelia.executors.TaskQueueManager;
import org.normelia.executors.TileLoaderTask;
import org.normelia.prefs.Preferences;
import org.normelia.providers.ElevLoader;
import org.normelia.providers.IMapTileLoader;
import org.normelia.providers.ITileSource;
import org.normelia.providers.MapTileProvider;
import org.normelia.providers.MapsForgeTileLoader;
import org.normelia.providers.NetworkAvailability;
import org.normelia.providers.TileSourceFactory;
import org.normelia.tracking.MapObjCache;
import org.normelia.util.EMException;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.util.TileSystem;
import org.normelia.views.statistics.StatisticsContext;

/**
 * Acts as an Observable towards the map view and as an Observer of StatisticsContext, whose
 * Location objects drive position updates.
 */
public class MapSurface extends Observable implements Observer, Parcelable {

    /**
     * Tiles per side of the grid, so the default grid holds 6 x 6 = 36 tiles.
     */
    public static final int MAP_WIDTH = 6;

    /**
     * Below this zoom level preUpdateDPointZ loads no elevation, except for "Ozi" sources.
     */
    public static final int LOAD_ELEV_LEVEL_LIMIT = 11;

    public static final String DEFAULT_MAP_NAME = "VILLE : OSM FR, 3-17";

    private static final String TAG_LOG = "MapSurface";
    /**
     * Capacity given to each data and tile TaskQueue built per grid rebuild.
     */
    private static final int TILE_LOAD_QUEUE_CAPACITY = 8;

    private MapRenderContext renderContext;
    private Context context;
    private Preferences prefs;
    private MapTileProvider tileProvider;
    /**
     * Visible tiles in row order, filled from the cache by prepareLoadMapSurface; entries may be
     * null and every loop skips them. Iteration holds the list's lock, as a synchronized list
     * requires.
     */
    private List<MapTileSrf> mapTiles;
    private GPoint startGPoint, leftUpPoint, rightDownPoint;

    /**
     * xCenter and yCenter shift the grid in whole tiles from upperLeft; yCenter counts upwards, so
     * it is subtracted from tile y.
     */
    private int zoomLevel, mapWidthNr, tileSizeB, xCenter, yCenter;
    /**
     * Flags set by movement and rebuilds and consumed by the next drawES call, so several moves
     * between draws cost one elevation lookup.
     */
    private boolean triggUpdateDPointZ, isOnline, triggReduceCache;
    private String mapName, tileSourceName;
    private ITileSource tileSource;

    // ref to map 0,0 upper left tile
    private Point upperLeft;
    private CacheMap cachedMapTiles;
    private File mapDir;
    /**
     * Pixel offset of the view centre from the grid centre, with y positive upwards; z holds the
     * projected elevation of that point.
     */
    private LPoint dPoint;
    private IMapPerspective mapPersp;
    /**
     * Elevation projection reference for the current level and upper-left tile, shared with the
     * render context.
     */
    private float dRef;
    private NetworkAvailability networkAvailability;
    /**
     * While set, location fixes are ignored until TIME_STOP_UPDATE_POS has passed since
     * refTimeInactivity.
     */
    private boolean stopUpdatePosTemp;
    private long refTimeInactivity;

    /**
     * Milliseconds that location updates stay suspended after suspendUpdatePositionTemporary.
     */
    private static final long TIME_STOP_UPDATE_POS = 4000;

    /**
     * Registers the map view with both this surface and the perspective, reads map name, tile
     * source, zoom and centre from preferences, then opens the map through setMapSource.
     */
    public MapSurface(MapRenderContext renderContext) throws EMException {
        dPoint = new LPoint();
        mapTiles = Collections.synchronizedList(new ArrayList<MapTileSrf>());
        cachedMapTiles = new CacheMap();
        upperLeft = new Point();
        prefs = Preferences.getInstance();
        addObserver(renderContext.getMapView());
        StatisticsContext.getInstance().addObserver(this);

        mapPersp = new UpPerspective(renderContext);
        ((UpPerspective) mapPersp).addObserver(renderContext.getMapView());
        zoomLevel = renderContext.getZoomLevel();
        tileSizeB = TileSystem.getTileSize();
        context = renderContext.getContext();
        this.renderContext = renderContext;
        mapWidthNr = MAP_WIDTH;
        networkAvailability = new NetworkAvailability(context);

        // get settings for map source
        mapName = prefs.getString("mapName", "Live Map");
        // "Live Map" reads tiles into the cache directory in online mode; any other name is an
        // offline map under the maps directory.
        if ("Live Map".equals(mapName)) {
            mapDir = new File(FilePaths.getCacheDir(), mapName);
            isOnline = true;
        } else {
            mapDir = new File(FilePaths.getMapsDir(), mapName);
        }

        tileSource = Helper.getTileSource(mapDir);

        // The default source name is the first registered source, or DEFAULT_MAP_NAME when the
        // factory returns none.
        ITileSource ts = null;
        List<ITileSource> tsList = TileSourceFactory.getTileSources();
        if (tsList.size() > 0) {
            ts = tsList.get(0);
        }
        tileSource = TileSourceFactory.getTileSource(prefs.getString("tileSource", ts != null ? ts.name() : DEFAULT_MAP_NAME));

        // Returning here leaves tileProvider and startGPoint null, so later loads only queue a
        // ProgressEndTask and triggerLoadMapSurface falls back to the stored centre.
        if (tileSource == null) {
            // no base map found
            String s = context.getString(R.string.tile_src_not_found);
            Log.d(TAG_LOG, s + mapName + context.getString(R.string.map_invalid));
            return;
        }
        tileSourceName = tileSource.name();

        // -1 marks a missing stored level; setMapSource then picks a level for the map.
        final int zoomLevel = prefs.getInt("zoomLevel", -1);
        final int latitudeCenter = prefs.getInt("latitudeCenter", 45827362);
        final int longitudeCenter = prefs.getInt("longitudeCenter", 11772800);

        // Centre coordinates are stored as integer millionths of a degree, so 45827362 becomes
        // 45.827362.
        startGPoint = new GPoint((float) (longitudeCenter / 1e6), (float) (latitudeCenter / 1e6));

        setMapSource(mapDir, tileSource, zoomLevel, "Live Map".equals(mapName));
    }

    /**
     * Runs deferred work before drawing: the elevation update requested by updateCurrentPoint and
     * the cache trim requested by prepareLoadMapSurface.
     */
    public void drawES() {
        if (triggUpdateDPointZ) {
            updateDPointZ();
            triggUpdateDPointZ = false;
        }
        if (triggReduceCache) {
            triggReduceCache = false;
            cachedMapTiles.reduceCache();
        }

        synchronized (mapTiles) {
            for (MapTileSrf eachMapTile : mapTiles) {
                // only map the loaded ones
                if (eachMapTile == null) {
                    continue;
                }
                eachMapTile.drawES();
            }
        }
    }

    /**
     * Computes the grid corners, makes sure a cached tile exists for each grid cell, rebuilds the
     * visible list from the cache and queues the loading tasks; ProgressEndTask always comes last.
     */
    public void prepareLoadMapSurface(boolean forceLoadTiles, boolean centerMyLocation) {
        // With no provider, only the end task is queued, so the loading sequence started by
        // loadMapSurface still gets its end.
        if (tileProvider == null) {
            TaskQueueManager.addTask(new ProgressEndTask(this));
            return;
        }

        float x, y;

        // Corners in pixels: upperLeft (100, 200) with xCenter 1, yCenter 0 and 256-pixel tiles
        // gives a left edge at 101 * 256 = 25856.
        x = (upperLeft.x + xCenter) * tileSizeB;
        y = (upperLeft.y - yCenter) * tileSizeB;
        leftUpPoint = new GPoint(x, y, renderContext.getZoomLevel());

        x = (upperLeft.x + mapWidthNr + xCenter) * tileSizeB;
        y = (upperLeft.y + mapWidthNr - yCenter) * tileSizeB;
        rightDownPoint = new GPoint(x, y, renderContext.getZoomLevel());

        if (centerMyLocation) {
            TaskQueueManager.addTask(new PosPinMapTask(this));
        }

        // Cell (row i, column c) maps to tile (upperLeft.x + c + xCenter, upperLeft.y + i -
        // yCenter); with upperLeft (100, 200), xCenter 1 and yCenter -2 the first cell is tile
        // (101, 202).
        for (int i = 0; i < mapWidthNr; i++) {
            for (int c = 0; c < mapWidthNr; c++) {
                final int xPos = upperLeft.x + c + xCenter;
                final int yPos = upperLeft.y + i - yCenter;
                String key = getKey(xPos, yPos);

                // Only missing keys get a new tile, so tiles kept from an earlier grid at the same
                // level are reused with their loaded state.
                synchronized (cachedMapTiles) {
                    if (!cachedMapTiles.containsKey(key)) {
                        MapTileSrf eachMapTile = new MapTileSrf(renderContext, xPos, yPos, mapWidthNr, tileProvider);
                        cachedMapTiles.put(key, eachMapTile);
                    }
                }
            }
        }

        // update the list of visible tiles
        synchronized (mapTiles) {
            // The list is rebuilt in the same row order as the cache fill above, so index and cell
            // stay in step.
            mapTiles.clear();
            for (int i = 0; i < mapWidthNr; i++) {
                for (int c = 0; c < mapWidthNr; c++) {
                    final int xPos = upperLeft.x + c + xCenter;
                    final int yPos = upperLeft.y + i - yCenter;
                    String key = getKey(xPos, yPos);
                    mapTiles.add(cachedMapTiles.get(key)); // may add null!
                }
            }
        }

        // The cache may now hold tiles outside the grid; drawES trims it on the next frame.
        triggReduceCache = true;

        // put all loading tasks into queues
        synchronized (mapTiles) {
            // Data overlays are queued before base-map tiles, and each queue is handed to the
            // manager only when it received at least one task.
            TaskQueue tileLoadQueue = new TaskQueue(TILE_LOAD_QUEUE_CAPACITY, true);
            TaskQueue dataLoadQueue = new TaskQueue(TILE_LOAD_QUEUE_CAPACITY, true);

            for (MapTileSrf eachMapTile : mapTiles) {
                // only map the loaded ones
                if (eachMapTile == null) {
                    continue;
                }

                // data overlay
                if (!eachMapTile.isLoadingStarted()) {
                    dataLoadQueue.addTask(new DataLoaderTask(eachMapTile, renderContext.getMapView()));
                }
            }

            if (!dataLoadQueue.isEmpty()) {
                TaskQueueManager.addTask(dataLoadQueue);
            }

            for (MapTileSrf eachMapTile : mapTiles) {
                // only map the loaded ones
                if (eachMapTile == null) {
                    continue;
                }

                // base map
                if (!eachMapTile.isMapTileLoaded()) {
                    tileLoadQueue.addTask(new TileLoaderTask(eachMapTile, renderContext.getMapView()));
                }
            }

            if (!tileLoadQueue.isEmpty()) {
                TaskQueueManager.addTask(tileLoadQueue);
            }

            for (MapTileSrf eachMapTile : mapTiles) {
                // only map the loaded ones
                if (eachMapTile == null) {
                    continue;
                }

                // In flight mode no map objects are queued for any tile.
                if (Preferences.getInstance().isFlightMode()) {
                    // no map obj loading on flight mode activated
                    continue;
                }

                //data objs such as loading waypoinst, tracks, poi
                TaskQueueManager.addTask(new MapObjsLoaderTask(eachMapTile));
            }
        }

        if (centerMyLocation) {
            TaskQueueManager.addTask(new PosPinMapTask(this));
        }

        // Queued after all loading work so it runs once the grid tasks have been handed out.
        TaskQueueManager.addTask(new ProgressEndTask(this));
    }

    /**
     * Sends "PBA" to observers, cancels running tasks so work for an old grid is dropped, queues
     * the new work and only then restarts the manager.
     */
    private void loadMapSurface(boolean forceLoadTiles, boolean centerMyLocation) {
        Log.d("start", "loading map");
        notifyObservers("PBA");

        TaskQueueManager.stopCurrentTasks();

        prepareLoadMapSurface(forceLoadTiles, centerMyLocation);

        TaskQueueManager.startTasks();
    }

    /**
     * Keys include the zoom level, so tile (10, 20) at level 14 reads "z=14;x=10;y=20" and never
     * matches the same x and y at another level.
     */
    private String getKey(final int x, final int y) {
        return new StringBuffer("z=").append(renderContext.getZoomLevel()).append(";x=").append(x).append(";y=").append(y).toString();
    }

    /**
     * A null start keeps the previous start point, or on first use falls back to the stored
     * centre; dPoint is then set to the point's offset from the new grid centre and a reload is
     * forced.
     */
    public void triggerLoadMapSurface(GPoint startGPoint, boolean centerMyLocation) {
        if (startGPoint == null) {
            if (this.startGPoint == null) {
                // init on startup or fault
                final int latitudeCenter = prefs.getInt("latitudeCenter", 45827362);
                final int longitudeCenter = prefs.getInt("longitudeCenter", 11772800);
                this.startGPoint = new GPoint((float) (longitudeCenter / 1e6), (float) (latitudeCenter / 1e6));
            }
        } else {
            this.startGPoint = startGPoint;
        }

        Point pos = setUpperLeft(this.startGPoint);

        // Grid centre in pixels: upperLeft.x 100, width 6 and 256-pixel tiles give 25600 + 768 =
        // 26368.
        int x = upperLeft.x * tileSizeB + mapWidthNr * tileSizeB / 2;
        int y = upperLeft.y * tileSizeB + mapWidthNr * tileSizeB / 2;
        dPoint.x = pos.x - x;
        dPoint.y = -pos.y + y;

        checkPosition(true, centerMyLocation, true);
    }

    /**
     * Derives the upper-left tile so the start point's tile sits in the grid middle, shares it and
     * the elevation reference with the render context, and returns the point's pixel position.
     */
    private Point setUpperLeft(GPoint startGPoint) {
        Point pos;
        pos = TileSystem.LatLongToPixelXY(startGPoint.getLatitude(), startGPoint.getLongitude(), renderContext.getZoomLevel(), null);

        StatisticsContext.getInstance().setLevel(renderContext.getZoomLevel());

        // Pixel 1000 with 256-pixel tiles is tile 3, and subtracting mapWidthNr / 2 = 3 gives
        // upper-left tile 0.
        upperLeft.x = pos.x / tileSizeB;
        upperLeft.y = pos.y / tileSizeB;
        // tile map surface to center in center of view
        final int reductionX = mapWidthNr / 2;
        final int reductionY = mapWidthNr / 2;
        upperLeft.offset(-reductionX, -reductionY);

        renderContext.setUpperLeft(upperLeft);

        // Elevation projection reference
        dRef = Helper.getDRef(renderContext.getZoomLevel(), upperLeft);
        renderContext.setdRef(dRef);

        return pos;
    }

    /**
     * Reloads the grid when centring is requested, or when dPoint has drifted half a tile from the
     * current grid shift; positions outside the valid range never reload.
     */
    public void checkPosition(boolean forceLoadTiles, boolean centerMyLocation, boolean gestureTrigg) {
        // A failed render theme init is ignored and the position check still runs; without a tile
        // provider there is no loader.
        IMapTileLoader l = tileProvider == null ? null : tileProvider.getTileLoader();
        if (l instanceof MapsForgeTileLoader) {
            MapsForgeTileLoader ml = (MapsForgeTileLoader) l;

            String resourceName = Preferences.getInstance().getString("renderTheme", null);

            if (resourceName != null) {
                try {
                    ml.initializeMapsForge(resourceName);
                } catch (EMException e) {
                    // nothing to trigg
                }
            }
        }

        // With 256-pixel tiles and xCenter 0, a dPoint.x of 130 passes the 128-pixel threshold and
        // recomputes the shift from dPoint.
        if (validPosition()) {
            if (centerMyLocation) {
                xCenter = Math.round(dPoint.x / tileSizeB);
                yCenter = Math.round(dPoint.y / tileSizeB);
                loadMapSurface(forceLoadTiles, gestureTrigg);
            } else if (Math.abs(dPoint.x - xCenter * tileSizeB) >= tileSizeB / 2 
            || Math.abs(dPoint.y - yCenter * tileSizeB) >= tileSizeB / 2) {
                // at least 1/2 tileSize dist to center to trigger map update
                xCenter = Math.round(dPoint.x / tileSizeB);
                yCenter = Math.round(dPoint.y / tileSizeB);
                loadMapSurface(forceLoadTiles, gestureTrigg);
            }
        }
    }

    /**
     * Rejects centres beyond 85 degrees latitude or 179 degrees longitude either way.
     */
    private boolean validPosition() {
        GPoint pos = getCurrentPos();
        return !(pos.getLatitude() > 85 || pos.getLatitude() < -85 ||
                pos.getLongitude() > 179 || pos.getLongitude() < -179);
    }

    /**
     * Converts the grid centre plus dPoint back to a geographic point at the current level;
     * dPoint.y is subtracted because it counts upwards while pixel y grows downwards.
     */
    public GPoint getCurrentPos() {
        int x = upperLeft.x * tileSizeB + mapWidthNr * tileSizeB / 2;
        int y = upperLeft.y * tileSizeB + mapWidthNr * tileSizeB / 2;

        // x and y relative to size of virtual map, not screen
        x += dPoint.x;
        y -= dPoint.y;

        GPoint pos = new GPoint(x, y, renderContext.getZoomLevel());
        return pos;
    }

    public GPoint getLeftUpPos() {
        return leftUpPoint;
    }

    public GPoint getRightDwPos() {
        return rightDownPoint;
    }

    public int getZoomLevel() {
        return renderContext.getZoomLevel();
    }

    /**
     * Returns the level captured at construction or read from a parcel, not the live render level.
     */
    public int getZoomLevelLoc() {
        return zoomLevel;
    }

    public void zoomIn() {
        mapPersp.zoomIn();
    }

    public float zoom(float zoom) {
        return mapPersp.zoom(zoom);
    }

    public void zoomOut() {
        mapPersp.zoomOut();
    }

    /**
     * Moves one level in, which for "Ozi" sources means a lower number; online sources stop one
     * past the source maximum, offline maps stop where the map directory lacks the level.
     */
    public void levelIn() {
        if (tileSource == null) {
            return;
        }
        int level = renderContext.getZoomLevel();
        if ("Ozi".equals(tileSource.name())) {
            level--;
        } else {
            level++;
        }

        if (isOnline) {
            if (tileSource.getMaximumZoomLevel() + 1 == level) {
                Toast.makeText(context, R.string.last_level_in_reached, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (!Helper.mapHasLevelIn(mapDir, level)) {
                Toast.makeText(context, R.string.last_level_in_reached, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The position is taken before the level changes, because getCurrentPos reads the current
        // level.
        GPoint pos = getCurrentPos();

        Log.d(TAG_LOG, "long=" + pos.getLongitude() + "  lat=" + pos.getLatitude());

        setZoomLevel(level);

        StatisticsContext.getInstance().setLevel(level);

        // Resetting the shift lets triggerLoadMapSurface rebuild the grid centred on the saved
        // position.
        xCenter = 0;
        yCenter = 0;

        // make sure no wrong tiles are drawn
        cachedMapTiles.clearCache(false);

        triggerLoadMapSurface(pos, true);
    }

    /**
     * Mirrors levelIn in the other direction; online sources stop one below the source minimum.
     */
    public void levelOut() {
        if (tileSource == null) {
            return;
        }
        int level = renderContext.getZoomLevel();

        if ("Ozi".equals(tileSource.name())) {
            level++;
        } else {
            level--;
        }

        if (isOnline) {
            if (tileSource.getMinimumZoomLevel() - 1 == level) {
                Toast.makeText(context, R.string.last_level_out_reached, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (!Helper.mapHasLevelIn(mapDir, level)) {
                Toast.makeText(context, R.string.last_level_out_reached, Toast.LENGTH_LONG).show();
                return;
            }
        }

        GPoint pos = getCurrentPos();

        setZoomLevel(level);

        StatisticsContext.getInstance().setLevel(level);

        xCenter = 0;
        yCenter = 0;

        // make sure no wrong tiles are drawn
        cachedMapTiles.clearCache(false);

        triggerLoadMapSurface(pos, true);
    }

    /**
     * Keeps the current position, empties the tile cache and the map-object cache, and reloads
     * around the same point.
     */
    public void triggRedraw(boolean reloadSettings) {
        GPoint pos = getCurrentPos();
        cachedMapTiles.clearCache(reloadSettings);
        MapObjCache.getInstance().resetCache();
        triggerLoadMapSurface(pos, true);
    }

    /**
     * A null position falls back to the full redraw; otherwise only the tile cache is emptied
     * before reloading at the given point.
     */
    public void triggRedraw(GPoint pos) {
        if (pos == null) {
            triggRedraw(false);
            return;
        }

        cachedMapTiles.clearCache(false);
        triggerLoadMapSurface(pos, true);
    }

    public LPoint getdPoint() {
        return dPoint;
    }

    /**
     * Adds a pan delta to dPoint without reloading; the elevation refresh waits for drawES and
     * grid reloads for checkPosition.
     */
    public void updateCurrentPoint(float x, float y) {
        dPoint.x += x;
        dPoint.y += y;
        triggUpdateDPointZ = true;
    }

    /**
     * Uses the elevation of the first visible tile that contains the view centre; with no such
     * tile, dPoint.z keeps its value.
     */
    public void updateDPointZ() {
        int x = upperLeft.x * tileSizeB + mapWidthNr * tileSizeB / 2;
        int y = upperLeft.y * tileSizeB + mapWidthNr * tileSizeB / 2;

        // x and y relative to size of virtual map, not screen
        x += dPoint.x;
        y -= dPoint.y;

        // The same point object is handed on, so updDPointZMT writes the elevation into it.
        GPoint pos = getCurrentPos();
        Point mapPoint = new Point(x, y);

        synchronized (mapTiles) {
            for (MapTileSrf eachMapTile : mapTiles) {
                if (eachMapTile == null) {
                    continue;
                }
                if (eachMapTile.isPointInternal(mapPoint)) {
                    updDPointZMT(pos, eachMapTile, mapPoint);
                    break;
                }
            }
        }
    }

    /**
     * Projects the given point's own elevation with the current dRef; projected heights below
     * -1000 leave dPoint.z unchanged.
     */
    public void updateDPointZ(GPoint pos) {
        Elevation ele = new Elevation(pos.getElevation(), Helper.getPjElevation(pos.getElevation(), dRef));
        float zHeight = ele.getPjElevation();
        pos.setElevation(ele.getElevation());
        dPoint.z = zHeight < -1000 ? dPoint.z : zHeight;

        StatisticsContext.getInstance().setElevation(ele.getElevation());
    }

    /**
     * Sets z from the tile's stored elevation, then reports the tile's SRTM elevation for the same
     * point to the statistics.
     */
    private void updDPointZMT(GPoint pos, MapTileSrf mapTile, Point mapPoint) {
        Elevation tempEle = mapTile.getInternalElevation(mapPoint);
        float zHeight = tempEle.getPjElevation();
        pos.setElevation(tempEle.getElevation());
        dPoint.z = zHeight < -1000 ? dPoint.z : zHeight;

        //update current elev on location update!
        tempEle = mapTile.getSrtmElevation(pos);
        StatisticsContext.getInstance().setElevation(tempEle.getElevation());
    }

    /**
     * Outside 3D mode, or below LOAD_ELEV_LEVEL_LIMIT for non-"Ozi" sources, z is set to 0;
     * otherwise elevation is loaded for the current position.
     */
    public void preUpdateDPointZ() {
        if (!getFlagLE(renderContext)) {
            dPoint.z = 0;
            return;
        }

        ElevLoader loader = new ElevLoader();

        GPoint pos = getCurrentPos();
        loader.prepare(pos, null);

        float ze = loader.calculateElevation(pos);
        loader.close();

        // The reference is computed here from level and upperLeft instead of using the cached dRef
        // field.
        float z = Helper.getPjElevation(ze, Helper.getDRef(getZoomLevel(), upperLeft));
        dPoint.z = z < -1000 ? dPoint.z : z;

        StatisticsContext.getInstance().setElevation(ze);
    }

    public IMapPerspective getMapPersp() {
        return mapPersp;
    }

    /**
     * Sets dPoint from a geographic point relative to the current grid centre, then lets
     * checkPosition decide whether the grid must move.
     */
    public void moveToPoint(GPoint pos, boolean isJump) {
        Point p = TileSystem.LatLongToPixelXY(pos.getLatitude(), pos.getLongitude(), renderContext.getZoomLevel(), null);

        int x = upperLeft.x * tileSizeB + mapWidthNr * tileSizeB / 2;
        int y = upperLeft.y * tileSizeB + mapWidthNr * tileSizeB / 2;

        dPoint.x = p.x - x;
        dPoint.y = -p.y + y;

        checkPosition(false, false, isJump);
    }

    /**
     * Location fixes are dropped during a suspension; at suspension time t, a fix at t + 3000 ms
     * is ignored and one at t + 4000 ms clears the flag. "DOR" is sent for any data except dropped
     * fixes.
     */
    @Override
    public void update(Observable observable, Object data) {
        // update from location manager
        if (data instanceof Location) {
            if (stopUpdatePosTemp) {
                if (refTimeInactivity + TIME_STOP_UPDATE_POS > System.currentTimeMillis()) {
                    return;
                }
                stopUpdatePosTemp = false;
            }

            Location location = (Location) data;
            double lng = location.getLongitude();
            double lat = location.getLatitude();
            double alt = location.getAltitude();
            GPoint pos = new GPoint((float) lng, (float) lat, (float) alt);
            pos.setCoords(getZoomLevel());

            // Sets up the upper-left tile from the fix when the render context has none yet, so
            // moveToPoint has a grid to measure against.
            if (renderContext.getUpperLeft() == null) {
                setUpperLeft(pos);
            }

            // With bearing orientation and no compass, the map rotates by the negative course in
            // radians.
            if ("bearing".equals(Preferences.getInstance().getMapOrientation()) && !renderContext.isCompassEnabled()) {
                float bearing = location.getBearing();
                getMapPersp().setmB(-(float) Math.toRadians(bearing));
            }

            // Flight mode takes elevation from the fix itself; otherwise it comes from the visible
            // tiles.
            if (Preferences.getInstance().isFlightMode()) {
                this.moveToPoint(pos, false);
                updateDPointZ(pos);
            } else {
                this.moveToPoint(pos, true);
                updateDPointZ();
            }
        }

        // notify observers
        notifyObservers("DOR");
    }

    public MapTileProvider getTileProvider() {
        return tileProvider;
    }

    public File getMapDir() {
        return mapDir;
    }

    /**
     * Switches to a new map directory and tile source, closes the previous provider, picks a
     * usable zoom level, empties the cache and sets the cpr_lay layout's visibility.
     */
    public void setMapSource(File mapDir, ITileSource tileSrc, int zoomLevel, boolean isOnline) throws EMException {
        // Built first, so a map that can't be opened leaves the surface as it was.
        MapTileProvider newProvider = tileSrc == null ? null : new MapTileProvider(context, tileSrc, mapDir, isOnline);
        // From here the fields change even when the new source is null.
        this.mapDir = mapDir;
        mapName = mapDir.getName();
        this.isOnline = isOnline;
        tileSourceName = tileSrc.name();

        if (tileSrc == null) {
            return;
        }
        tileSource = tileSrc;

        // The old provider is closed only after the new one has been built.
        if (tileProvider != null) {
            tileProvider.close();
        }

        tileProvider = newProvider;

        // check if loaded map has this level.
        if (zoomLevel == -1) {
            // With no stored level (-1), an offline map opens at its first level, or 14 when that
            // is 0; online maps open at 14.
            if (!isOnline) {
                int level = tileProvider.getFirstLevel(mapDir);
                if (level == 0) {
                    level = 14;
                }
                setZoomLevel(level);
            } else {
                // default online level
                setZoomLevel(14);
            }
        } else if (!isOnline && !(Helper.mapHasLevelIn(mapDir, zoomLevel))) {
            // offline
            int level = tileProvider.getFirstLevel(mapDir);
            if (level == 0) {
                level = 14;
            }
            // An offline map without the stored level falls back to its first level, and the toast
            // shows that level.
            String s = context.getString(R.string.level_out_of_range);
            Toast.makeText(context, s + level, Toast.LENGTH_LONG).show();
            setZoomLevel(level);
        } else {
            setZoomLevel(zoomLevel);
        }

        clearCache(false);

        // The cpr_lay layout is shown only for online OSM sources.
        if (tileSrc.isOsm() && isOnline) {
            setOsmVisibility(View.VISIBLE);
        } else {
            setOsmVisibility(View.INVISIBLE);
        }
    }

    public void clearCache(boolean reloadSettings) {
        cachedMapTiles.clearCache(reloadSettings);
    }

    /**
     * Requires the context to be a NormeLiaActivity whose layout contains cpr_lay.
     */
    private void setOsmVisibility(int value) {
        // Requires the context to be an NormeLiaActivity.
        NormeLiaActivity a = (NormeLiaActivity) context;
        LinearLayout res = (LinearLayout) a.findViewById(R.id.cpr_lay);
        res.setVisibility(value);
    }

    /**
     * True for "Ozi" sources whenever the render mode is "3D"; other sources also need zoom level
     * LOAD_ELEV_LEVEL_LIMIT or more.
     */
    private boolean getFlagLE(MapRenderContext context) {
        boolean is3DMode = "3D".equals(context.getRenderMode());
        if (tileSource != null && "Ozi".equals(tileSource.name())) {
            return is3DMode;
        }
        
        return is3DMode && context.getZoomLevel() >= LOAD_ELEV_LEVEL_LIMIT;
    }

    /**
     * Empties the visible list first, then clears each former tile, then empties the whole cache.
     */
    public void clearAll() {
        List<MapTileSrf> tempTiles = new ArrayList<MapTileSrf>(mapTiles);
        mapTiles.clear();

        // clear only cache that is CacheMap
        for (MapTileSrf m : tempTiles) {
            m.clear(false);
        }

        cachedMapTiles.clearCache(false);
    }

    public Context getContext() {
        return context;
    }

    public boolean isOnlineMode() {
        return isOnline;
    }

    public void setZoomLevel(int zoomLevel) {
        renderContext.setZoomLevel(zoomLevel);
    }

    public String getTileSourceName() {
        return tileSourceName;
    }

    public String getMapName() {
        return mapName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(renderContext.getZoomLevel());
        out.writeString(tileProvider.getTileSource().name());
        out.writeInt(upperLeft.x);
        out.writeInt(upperLeft.y);
        out.writeFloat(leftUpPoint.getLongitude());
        out.writeFloat(leftUpPoint.getLatitude());
        out.writeFloat(rightDownPoint.getLongitude());
        out.writeFloat(rightDownPoint.getLatitude());
        out.writeInt(xCenter);
        out.writeInt(yCenter);
        out.writeInt(tileSizeB);
        out.writeString(mapName);
    }

    /**
     * Tile cache keyed by getKey strings; the surrounding surface's visible list decides which
     * entries a trim keeps.
     */
    class CacheMap extends ConcurrentHashMap<String, MapTileSrf> {
        private static final long serialVersionUID = 1L;
        /**
         * Trimming starts only above 16 entries, and then removes every tile not in the visible
         * list, which can leave more than 16.
         */
        private static final int MAX_ENTRIES = 16;

        @Override
        public MapTileSrf put(String key, MapTileSrf value) {
            return super.put(key, value);
        }

        /**
         * Removes every entry and clears each tile, passing reloadSettings on.
         */
        private void clearCache(boolean reloadSettings) {
            Iterator<String> it = this.keySet().iterator();
            while (it.hasNext()) {
                MapTileSrf m = this.get(it.next());
                it.remove();
                if (m != null) {
                    m.clear(reloadSettings);
                }
                Log.i("CacheMap", "tile removed from cache: " + m);
                Log.i("CacheMap", "cache size = " + this.size());
            }
        }

        /**
         * Evicted tiles are cleared with true before removal.
         */
        private void reduceCache() {
            if (this.size() <= MAX_ENTRIES) {
                return;
            }

            Iterator<String> it = this.keySet().iterator();
            while (it.hasNext()) {
                MapTileSrf m = this.get(it.next());
                if (!mapTiles.contains(m)) {
                    // free elevation at least
                    if (m != null) {
                        m.clear(true);
                    }
                    it.remove();
                    Log.i("CacheMap", "tile removed from cache: " + m);
                    Log.i("CacheMap", "cache size = " + this.size());
                }
            }
            Helper.showMemInfo();
        }
    }

    // reimplement Parcelable

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // generate instance of MapSurface
        @Override
        public MapSurface createFromParcel(Parcel in) {
            // Rebuilds a surface through the Parcel constructor.
            return new MapSurface(in);
        }

        @Override
        public MapSurface[] newArray(int size) {
            return new MapSurface[size];
        }
    };

    /**
     * Restores only what writeToParcel wrote; renderContext, providers and tile source stay unset
     * until set again, for example through setRenderContext.
     */
    public MapSurface(Parcel in) {
        dPoint = new LPoint();
        mapTiles = Collections.synchronizedList(new ArrayList<MapTileSrf>());
        cachedMapTiles = new CacheMap();
        prefs = Preferences.getInstance();
        // The saved level goes into the zoomLevel field, the one getZoomLevelLoc returns.
        zoomLevel = in.readInt();
        tileSourceName = in.readString();
        upperLeft = new Point();
        upperLeft.x = in.readInt();
        upperLeft.y = in.readInt();
        float l1 = in.readFloat();
        float l2 = in.readFloat();
        leftUpPoint = new GPoint(l1, l2);
        l1 = in.readFloat();
        l2 = in.readFloat();
        rightDownPoint = new GPoint(l1, l2);
        xCenter = in.readInt();
        yCenter = in.readInt();
        tileSizeB = in.readInt();
        mapName = in.readString();
    }

    /**
     * Reports a change at all times, whatever the changed flag holds.
     */
    @Override
    public boolean hasChanged() {
        return true;
    }

    /**
     * Observable delivers only after setChanged (the JDK tests its private flag, not hasChanged),
     * so every notification, such as "PBA" and "DOR", marks the change first.
     */
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }

    public MapRenderContext getRenderContext() {
        return renderContext;
    }

    public void setRenderContext(MapRenderContext renderContext) {
        this.renderContext = renderContext;
    }

    public Point getUpperLeft() {
        return upperLeft;
    }

    public List<MapTileSrf> getMapTiles() {
        return mapTiles;
    }

    public ITileSource getTileSource() {
        return tileSource;
    }

    /**
     * Restores the grid width to MAP_WIDTH tiles per side.
     */
    public void resetMapWidthNr() {
        mapWidthNr = MAP_WIDTH;
    }

    /**
     * Looks up the visible tile containing the point; with no match the result is an Elevation of
     * 0 and 0.
     */
    public Elevation getInternalElevation(GPoint currentPos) {
        Point p = Helper.convertToMapPoint(currentPos, renderContext.getZoomLevel());
        MapTileSrf tile = getMapTileSrf(p);

        if (tile == null) {
            return new Elevation(0, 0);
        }
        return tile.getInternalElevation(p);
    }

    public void cleanMapObjs() {
        synchronized (mapTiles) {
            for (MapTileSrf eachMapTile : mapTiles) {
                if (eachMapTile == null) {
                    continue;
                }
                eachMapTile.cleanMapObjs();
            }
        }
    }

    /**
     * Returns the first visible tile containing the pixel point, or null.
     */
    public MapTileSrf getMapTileSrf(Point p) {
        synchronized (mapTiles) {
            for (MapTileSrf eachMapTile : mapTiles) {
                if (eachMapTile == null) {
                    continue;
                }
                if (eachMapTile.isPointInternal(p)) {
                    return eachMapTile;
                }
            }
        }
        return null;
    }

    public void updateTrackAttributes() {
        synchronized (mapTiles) {
            for (MapTileSrf eachMapTile : mapTiles) {
                if (eachMapTile == null) {
                    continue;
                }
                eachMapTile.updateTrackAttributes();
            }
        }
    }

    /**
     * Starts a TIME_STOP_UPDATE_POS window in which update ignores location fixes.
     */
    public void suspendUpdatePositionTemporary() {
        refTimeInactivity = System.currentTimeMillis();
        stopUpdatePosTemp = true;
    }
}
