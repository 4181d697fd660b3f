/*
 * Represents one map tile as a textured OpenGL ES triangle mesh, raised by elevation data in 3D
 * mode, with tracks and points of interest drawn into or over it. loadData runs loadModel, which
 * builds a grid of corner points and the vertex, texture and normal buffers, then loadMapObjs,
 * which gathers tracks, POIs and geo names inside the tile bounds and paints tracks into a copy of
 * the tile bitmap. loadTile fetches the tile image on its own path and may finish before or after
 * the model; both paths clear tileBound so that drawES, on the GL thread, uploads the current
 * bitmap before drawing. Once clear has run, drawES draws nothing again.
 */
package org.normelia.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.normelia.MapSurfaceRendererES;
import org.normelia.executors.ILoadData;
import org.normelia.operations.MapSrfOperations;
import org.normelia.prefs.Preferences;
import org.normelia.providers.ElevLoader;
import org.normelia.providers.ITileSource;
import org.normelia.providers.MapTileProvider;
import org.normelia.providers.geonames.GeoNameProviderFactory;
import org.normelia.providers.geonames.IGeoNameProvider;
import org.normelia.tracking.MapObjCache;
import org.normelia.tracking.POIPoint;
import org.normelia.tracking.TrackBuilder;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackObj;
import org.normelia.util.Convertor;
import org.normelia.util.Helper;
import org.normelia.util.TileSystem;
import org.normelia.util.VertexHelper;

/**
 * Map Drawable
 *
 */
public class MapTileSrf extends Observable implements ILoadData {

    private static final String TAG_LOG = "MapTileSrf";

    /**
     * Tile column and row at zoomLevel; times tileSizeB they give the tile's pixel origin.
     * loadTile wraps them when asking for the image, while the mesh keeps the unwrapped values.
     */
    private int x, y, dx;
    private int zoomLevel;
    /**
     * Side of one mesh cell in pixels, tileSizeB split into mapResolution cells, e.g. 256 / 8 =
     * 32.
     */
    private float tileSizeR; //resized tile size
    private float tileSizeB; //basic tile size
    /**
     * Positions of the drawn triangles only, three floats per vertex and nrVertices vertices, in
     * the same order as mTexBuffer.
     */
    private FloatBuffer mFVertexBuffer;
    private FloatBuffer mNormBuffer;
    /**
     * Same layout as mFVertexBuffer but also covering the ring of cells just outside the tile; it
     * is only passed to VertexHelper.calculateNormVertexBuffer.
     */
    private FloatBuffer vertexForNBuffer;
    private FloatBuffer mTexBuffer;
    /**
     * Corner points of (mapResolution + 3) squared cells, rows in reverse y order:
     * gridPoints[mapResolution + 1][1] is the tile origin and gridPoints[1][mapResolution + 1] its
     * opposite corner, with one extra ring of corners on every side.
     */
    private GPoint[][] gridPoints;
    private Point upperLeft;
    /**
     * Two triangles per cell, so with mapResolution 4 there are 32 faces and 96 vertices.
     */
    private int nrFaces, nrVertices;
    /**
     * Tile image as loaded, kept so tracks can be repainted from a clean copy.
     */
    private Bitmap tileBtm;
    /**
     * Bitmap uploaded by drawES: the tile image, the grid placeholder, or either of them with
     * tracks painted on.
     */
    private Bitmap crtTileBtm;
    /**
     * Texture name array from Helper.glBindTextureES for crtTileBtm; null until the first upload.
     */
    private int[] localTex;

    private boolean modelLoaded;
    private boolean tileLoaded;
    private ElevLoader elevLoader;

    private float dRef;

    private MapTileProvider mapTileProvider;
    private Bitmap bkgBitmap;
    private List<IMapObj> mapObjs;
    private Canvas canvas;

    private boolean cleared;

    private MapRenderContext renderContext;
    private MapSurfaceRendererES rendererES;
    private boolean flagLE; //load elevation data
    private boolean loadingStarted;
    private IGeoNameProvider geoNameProvider;
    private static final int MAX_GEO_NAMES = 50; // geo names per tile
    private MapSrfOperations mapSrfOperations = new MapSrfOperations();
    /**
     * True while localTex holds the current crtTileBtm; any repaint or new tile image sets it
     * false so drawES uploads again.
     */
    private boolean tileBound;
    private Preferences prefs = Preferences.getInstance();
    /**
     * Field initializers run before the constructor body, so this value is already set when
     * tileSizeR is computed there.
     */
    private int mapResolution = prefs.getMapRez();
    private boolean flagIS;


    public MapTileSrf(MapRenderContext renderContext, int x, int y, int dx, MapTileProvider mapTileProvider) {
        this.x = x;
        this.y = y;
        this.tileSizeB = TileSystem.getTileSize();
        this.tileSizeR = tileSizeB / mapResolution;
        this.zoomLevel = renderContext.getZoomLevel();
        this.dx = dx;
        this.mapTileProvider = mapTileProvider;
        this.renderContext = renderContext;
        this.upperLeft = renderContext.getUpperLeft();
        // Without a map view rendererES stays null until drawES fetches it.
        if (renderContext.getMapView() != null) {
            this.rendererES = (MapSurfaceRendererES) renderContext.getMapView().getRenderer();
        }
        setFlagLE(renderContext, this.mapTileProvider.getTileSource());
        if (flagLE) {
            // Only created in elevation mode; the elevation getters return zeros while it is null.
            this.elevLoader = new ElevLoader();
        }
        this.dRef = Helper.getDRef(zoomLevel, upperLeft);
        this.flagIS = Preferences.getInstance().isInternalShader();
        // A synchronized list, yet every iteration below also locks it, as iteration over such a
        // list requires.
        this.mapObjs = Collections.synchronizedList(new ArrayList<IMapObj>());
    }

    /**
     * Elevation is loaded only in "3D" render mode and, except for the "Ozi" source, only from
     * zoom MapSurface.LOAD_ELEV_LEVEL_LIMIT up; the first assignment is always overwritten.
     */
    private void setFlagLE(MapRenderContext renderContext, ITileSource tileSource) {
        this.flagLE = true;
        this.flagLE = "3D".equals(renderContext.getRenderMode());
        if ("Ozi".equals(tileSource.name())) return;
        this.flagLE = (flagLE && renderContext.getZoomLevel() >= MapSurface.LOAD_ELEV_LEVEL_LIMIT);
    }

    public void drawES() {
        // A cleared tile is never drawn again; cleared is not reset anywhere.
        if (cleared)
            return;
        if (!modelLoaded)
            return;
        if (renderContext.getGridTexture() == null)
            return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Re-uploads the tile bitmap whenever tileBound was reset by a track redraw or a tile image
        // that arrived; the old texture is deleted first so each redraw does not leave a texture
        // behind.
        if (tileLoaded && !tileBound && crtTileBtm != null) {
            // The previous texture is deleted before the new upload; glFlush pushes the delete to
            // the GPU.
            if (localTex != null && localTex.length > 0) {
                GLES20.glDeleteTextures(1, localTex, 0);
                GLES20.glFlush();
            }

            // A recycled bitmap cannot be uploaded; tileBound stays false, so the next frame tries
            // again.
            if (crtTileBtm != null && !crtTileBtm.isRecycled()) {
                localTex = Helper.glBindTextureES(crtTileBtm);
                tileBound = true;
            } else {
                return;
            }
        }
        if (mFVertexBuffer == null) {
            return;
        }
        // Until a tile texture exists the shared grid texture is drawn on the mesh.
        if (localTex != null && localTex.length > 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, localTex[0]);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.getGridTexture()[0]);
        }
        if (rendererES == null) {
            rendererES = (MapSurfaceRendererES) renderContext.getMapView().getRenderer();
        }
        float brightness = 0f;
        float contrast = 0f;
        // Brightness and contrast apply only with elevation and the internal shader; otherwise
        // both uniforms are set to 0.
        if (flagLE && flagIS) {
            brightness = Preferences.getInstance().getMapBrightness();
            contrast = Preferences.getInstance().getMapContrast();
            GLES20.glUniform1f(rendererES.getBrightnessHandle(), brightness);
            GLES20.glUniform1f(rendererES.getContrastHandle(), contrast);
        } else {
            GLES20.glUniform1f(rendererES.getBrightnessHandle(), 0);
            GLES20.glUniform1f(rendererES.getContrastHandle(), 0);
        }

        // The sampler reads texture unit 0, the unit made active above.
        GLES20.glUniform1i(rendererES.getTextureInputHandle(), 0);

        ((Buffer) mFVertexBuffer).position(0);
        int maPositionHandle = rendererES.getMaPositionHandle();
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        Helper.checkGlError("glEnableVertexAttribArray maPositionHandle");
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mFVertexBuffer);
        Helper.checkGlError("glVertexAttribPointer aPosition");
        int maTextureHandle = rendererES.getMaTextureHandle();
        GLES20.glEnableVertexAttribArray(maTextureHandle);
        Helper.checkGlError("glEnableVertexAttribArray textureCoord");

        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mTexBuffer);
        Helper.checkGlError("glVertexAttribPointer maTextureHandle");

        // Normals are bound under the same flags that made loadModel build mNormBuffer, so
        // mNormBuffer is never read while null.
        if (flagLE && flagIS) {
            int aNormalHandle = rendererES.getaNormalHandle();
            GLES20.glEnableVertexAttribArray(aNormalHandle);
            Helper.checkGlError("glEnableVertexAttribArray aNormalHandle");
            GLES20.glVertexAttribPointer(aNormalHandle, 3, GLES20.GL_FLOAT, false, 0, mNormBuffer);
            Helper.checkGlError("glVertexAttribPointer aNormal");
        }

        // Three vertices per face, e.g. 32 faces give 96 vertices, matching nrVertices and both
        // buffers.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nrFaces * 3);
        Helper.checkGlError("glDrawArrays");
        // POIs are drawn after the mesh so they appear over it.
        drawPois();
    }

    private void drawPois() {
        // Unlocked size check only for a quick exit; the loop itself holds the list lock.
        if (mapObjs.size() <= 0)
            return;
        synchronized (mapObjs) {
            for (IMapObj mapObj : mapObjs) {
                if (mapObj instanceof TrackObj) {
                    // In flight mode tracks are drawn as separate objects; otherwise drawTrackObjs
                    // paints them into the tile texture.
                    if (Preferences.getInstance().isFlightMode()) {
                        ((TrackObj) mapObj).drawFL();
                    }
                }
                if (mapObj instanceof POIPoint) {
                    mapObj.drawES();
                }
            }
        }
    }

    /**
     * Paints every TrackObj onto a fresh tile-sized copy of crtTileBtm and makes that copy the new
     * crtTileBtm.
     */
    private void drawTrackObjs(boolean forceOperation) {
        // Forcing restarts from the clean tile image, so tracks already painted into crtTileBtm
        // are not painted twice.
        if (forceOperation) {
            crtTileBtm = tileBtm;
        }
        // Tile origin corner, used by the canvas context to place track points in tile pixels.
        GPoint leftUpperPoint = gridPoints[mapResolution + 1][1];
        if (mapObjs.size() > 0 || forceOperation) {
            synchronized (mapObjs) {
                bkgBitmap = Bitmap.createBitmap(TileSystem.getTileSize(), TileSystem.getTileSize(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bkgBitmap);
                // Before the tile image arrives, tracks are painted onto the grid placeholder;
                // loadTile repaints them once the image exists.
                if (crtTileBtm == null) {
                    crtTileBtm = renderContext.getBitmapGrid();
                    if (crtTileBtm == null) {
                        return;
                    }
                }
                if (crtTileBtm.isRecycled()) {
                    // Early exits leave tileBound and crtTileBtm unchanged, so drawES keeps the
                    // last uploaded texture.
                    return;
                }
                canvas.drawBitmap(crtTileBtm, 0, 0, null);
                for (IMapObj mapObj : mapObjs) {
                    if (mapObj instanceof TrackObj) {
                        ((TrackObj) mapObj).setCanvasContext(new CanvasContext(canvas, leftUpperPoint));
                        mapObj.drawES();
                    }
                }
                crtTileBtm = bkgBitmap;
            }
            // The painted copy must be uploaded by drawES; tileLoaded is set even if the painting
            // went onto the grid placeholder.
            tileBound = false;
            tileLoaded = true;
        }
    }

    public void loadTile() {
        int y_tile = y;
        int x_tile = x;
        // Number of tiles per row and column at this zoom, e.g. 4 at zoom 2; x and y are brought
        // into that range by Helper.mod.
        int _2_power_zl = 1 << zoomLevel;
        y_tile = Helper.mod(y_tile, _2_power_zl);
        x_tile = Helper.mod(x_tile, _2_power_zl);
        // The "Ozi" source gets the raw indices, without wrapping.
        if ("Ozi".equals(mapTileProvider.getTileSource().name())) {
            y_tile = y;
            x_tile = x;
        }
        MapTile mapTile = new MapTile(zoomLevel, x_tile, y_tile);
        Log.d(TAG_LOG, "try load tile " + mapTile);
        crtTileBtm = mapTileProvider.loadTile(mapTile);
        tileBtm = crtTileBtm;
        // On a null image tileLoaded stays false and drawES keeps drawing the grid texture.
        if(crtTileBtm == null) return;
        tileLoaded = true;
        // The new image is uploaded, and tracks painted before it arrived (onto the grid) are
        // painted onto it; loadMapObjs holds the same lock while it paints.
        synchronized (this) {
            // Tracks are repainted only when loadModel has built the grid and loadMapObjs has
            // found objects; in flight mode they are drawn separately.
            if (gridPoints != null && mapObjs.size() > 0 && !Preferences.getInstance().isFlightMode()) {
                drawTrackObjs(true);
            }
            tileBound = false;
        }
        Log.d(TAG_LOG, "finished loading tile ");
    }

    /**
     * With force false this allocates gridPoints, loads elevations for them and loads map objects;
     * with force true it rebuilds only the buffers from the existing gridPoints and their stored
     * elevations.
     */
    public void loadModel(boolean force) {
        Log.d(TAG_LOG, "begin loading model ");
        if (force) {
            modelLoaded = false;
        }
        // Six vertices and two triangles per inner cell: mapResolution 4 gives 96 and 32.
        nrVertices = mapResolution * 6 * mapResolution;
        nrFaces = mapResolution * 2 * mapResolution;
        List<GPoint> vertexIdsBuffer = new ArrayList<GPoint>();
        List<GPoint> vertexIdsNBuffer = new ArrayList<GPoint>();

        if (!force) {
            gridPoints = new GPoint[mapResolution + 3][mapResolution + 3];
        }
        // Loops over mapResolution + 2 cells per side; cell index 0 and mapResolution + 1 form the
        // ring outside the tile, offset by one cell through (x - 1) and (y - 1).
        for (int y = 0; y < mapResolution + 2; y++) {
            for (int x = 0; x < mapResolution + 2; x++) {
                // p0, p1, p2 form the first triangle and p3, p4, p5 the second; p3 repeats p0 and
                // p5 repeats p2 as new objects.
                GPoint p0 = new GPoint((this.x * tileSizeB + (x - 1) * tileSizeR),
                        (this.y * tileSizeB + (y - 1) * tileSizeR), zoomLevel);
                // The row index is flipped, so y = 0 lands in row mapResolution + 2.
                if (!force)
                    gridPoints[mapResolution + 2 - y][x] = p0;
                // Only inner cells go into the drawn buffer; every cell goes into the normal
                // buffer.
                if (y != 0 && y != mapResolution + 1 && x != 0 && x != mapResolution + 1) {
                    vertexIdsBuffer.add(p0);
                }
                vertexIdsNBuffer.add(p0);

                GPoint p1 = new GPoint((this.x * tileSizeB + tileSizeR + (x - 1) * tileSizeR),
                        (this.y * tileSizeB + (y - 1) * tileSizeR), zoomLevel);
                if (y != 0 && y != mapResolution + 1 && x != 0 && x != mapResolution + 1) {
                    vertexIdsBuffer.add(p1);
                }
                vertexIdsNBuffer.add(p1);
                // p1 of the last column fills grid column mapResolution + 2, which p0 never
                // reaches.
                if (x + 1 == mapResolution + 2 && !force) {
                    gridPoints[mapResolution + 2 - y][mapResolution + 2] = p1;
                }

                GPoint p2 = new GPoint((this.x * tileSizeB + tileSizeR + (x - 1) * tileSizeR),
                        (this.y * tileSizeB + tileSizeR + (y - 1) * tileSizeR), zoomLevel);
                if (y != 0 && y != mapResolution + 1 && x != 0 && x != mapResolution + 1) {
                    vertexIdsBuffer.add(p2);
                }
                vertexIdsNBuffer.add(p2);

                GPoint p3 = new GPoint((this.x * tileSizeB + (x - 1) * tileSizeR),
                        (this.y * tileSizeB + (y - 1) * tileSizeR), zoomLevel);
                if (y != 0 && y != mapResolution + 1 && x != 0 && x != mapResolution + 1) {
                    vertexIdsBuffer.add(p3);
                }
                vertexIdsNBuffer.add(p3);

                GPoint p4 = new GPoint((this.x * tileSizeB + (x - 1) * tileSizeR),
                        (this.y * tileSizeB + tileSizeR + (y - 1) * tileSizeR), zoomLevel);
                if (y != 0 && y != mapResolution + 1 && x != 0 && x != mapResolution + 1) {
                    vertexIdsBuffer.add(p4);
                }
                vertexIdsNBuffer.add(p4);

                // p4 of the last row fills grid row 0, and p5 below its last corner, so every grid
                // entry is set.
                if (y + 1 == mapResolution + 2 && !force) {
                    gridPoints[0][x] = p4;
                }

                GPoint p5 = new GPoint((this.x * tileSizeB + tileSizeR + (x - 1) * tileSizeR),
                        (this.y * tileSizeB + tileSizeR + (y - 1) * tileSizeR), zoomLevel);
                if (y != 0 && y != mapResolution + 1 && x != 0 && x != mapResolution + 1) {
                    vertexIdsBuffer.add(p5);
                }
                vertexIdsNBuffer.add(p5);
                if (y + 1 == mapResolution + 2 && x + 1 == mapResolution + 2 && !force) {
                    gridPoints[0][mapResolution + 2] = p5;
                }
            }
        }

        Map<GPoint, Float> elevationsMap = new HashMap<GPoint, Float>();

        // Grid elevations are fetched only on the first build, for bounds one cell wider than the
        // tile; a forced rebuild reuses them.
        if (flagLE && gridPoints != null) {
            if (!force) {
                elevLoader.prepare(getLeftUpPoint(), getRightDownPoint());
                elevLoader.calculateElevations(gridPoints);
            }
            for (int i = 0; i < gridPoints.length; i++) {
                for (int j = 0; j < gridPoints.length; j++) {
                    GPoint gPoint = gridPoints[i][j];
                    if (gPoint == null) return;
                    // Each raw elevation is converted with dRef for use as the vertex z value.
                    float elevation = Helper.getPjElevation(gPoint.getElevation(), dRef);
                    elevationsMap.put(gridPoints[i][j], elevation);
                }
            }
        }
        mFVertexBuffer = buildVertexBuffer(elevationsMap, vertexIdsBuffer);
        vertexForNBuffer = buildVertexBuffer(elevationsMap, vertexIdsNBuffer);
        elevationsMap.clear();
        vertexIdsBuffer.clear();
        vertexIdsNBuffer.clear();

        // Two floats of four bytes per vertex, in native byte order as GL reads direct buffers.
        ByteBuffer tbb = ByteBuffer.allocateDirect(nrVertices * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTexBuffer = tbb.asFloatBuffer();

        // Coordinates follow the vertex order: (x,y), (x+1,y), (x+1,y+1), then (x,y), (x,y+1),
        // (x+1,y+1), scaled by mapResolution; with mapResolution 4, cell (1,2) starts at (0.25,
        // 0.5).
        for (int y = 0; y < mapResolution; y++)
            for (int x = 0; x < mapResolution; x++) {
                mTexBuffer.put(x / (float) mapResolution);
                mTexBuffer.put(y / (float) mapResolution);
                mTexBuffer.put((x + 1) / (float) mapResolution);
                mTexBuffer.put(y / (float) mapResolution);
                mTexBuffer.put((x + 1) / (float) mapResolution);
                mTexBuffer.put((y + 1) / (float) mapResolution);

                mTexBuffer.put(x / (float) mapResolution);
                mTexBuffer.put(y / (float) mapResolution);
                mTexBuffer.put(x / (float) mapResolution);
                mTexBuffer.put((y + 1) / (float) mapResolution);
                mTexBuffer.put((x + 1) / (float) mapResolution);
                mTexBuffer.put((y + 1) / (float) mapResolution);
            }
        ((Buffer) mFVertexBuffer).position(0);
        ((Buffer) mTexBuffer).position(0);

        if (flagLE && flagIS) {
            mNormBuffer = VertexHelper.calculateNormVertexBuffer(mFVertexBuffer, vertexForNBuffer);
        }

        ((Buffer) vertexForNBuffer).clear();
        loadMapObjs(false);
        Log.d(TAG_LOG, "finished loading model ");
        // Set last, so drawES skips the tile until every buffer exists.
        modelLoaded = true;
    }

    /**
     * Synchronized on the tile, like the repaint in loadTile, so the two never paint tracks at
     * once.
     */
    public synchronized void loadMapObjs(boolean force) {
        // Nothing is loaded once the track database is closed.
        if (TrackDatabase.getInstance().isClosed())
            return;
        if (gridPoints == null || gridPoints.length == 0)
            return;
        GPoint leftTopPoint = gridPoints[mapResolution + 1][1];
        GPoint rightDownPoint = gridPoints[1][mapResolution + 1];
        if (leftTopPoint != null && rightDownPoint != null) {
            synchronized (mapObjs) {
                // Forcing replaces only objects of type "track_bld" and "poi_bld" and keeps the
                // cached and geo-name objects.
                if (force) {
                    Iterator<IMapObj> iterator = mapObjs.iterator();
                    while (iterator.hasNext()) {
                        IMapObj mapObj = iterator.next();
                        if("track_bld".equals(mapObj.getType()) ||
                                "poi_bld".equals(mapObj.getType()))
                            iterator.remove();
                    }
                } else {
                    // A full load replaces the list with the cache's objects for the tile bounds.
                    mapObjs = MapObjCache.getInstance().getMapObjects(leftTopPoint, rightDownPoint, renderContext.getZoomLevel());
                    // Geo names of the classes in pref geoFeatureClasses join as "poi_geo" POIs.
                    geoNameProvider = GeoNameProviderFactory.getGeoNameProvider(renderContext.getContext());
                    if (geoNameProvider != null)
                        mapObjs.addAll(geoNameProvider.loadGeoNamesAsPOIs(leftTopPoint, rightDownPoint, prefs.getGeoFeatureClasses(), MAX_GEO_NAMES, zoomLevel));
                }

                MapSrfOperations mapSrfOperations = new MapSrfOperations();
                TrackBuilder trackBuilder = null;
                if (renderContext.getMapView().getMapController() != null) {
                        trackBuilder = renderContext.getMapView().getMapController().getTrackBuilder();
                }
                if (trackBuilder != null) {
                    List<IMapObj> mapObs = mapSrfOperations.getMapObs(trackBuilder.getTrackBld(), trackBuilder.getPois(),
                            leftTopPoint,rightDownPoint);
                    // When forcing, only the new objects are prepared; the kept ones keep their
                    // prepared data.
                    if (force) {
                        for (IMapObj mapObj : mapObs) {
                            mapObj.prepareRenderingData(renderContext, this);
                        }
                    }
                    mapObjs.addAll(mapObs);
                }
                if (!force)
                    for (IMapObj mapObj : mapObjs) {
                        mapObj.prepareRenderingData(renderContext, this);
                    }
            }
            // Painting happens outside the list lock but inside the tile lock.
            if(!Preferences.getInstance().isFlightMode()) {
                drawTrackObjs(force);
            }
        }
    }

    /**
     * Three floats per point: x and y from Convertor.geoPointToSpacePoint relative to upperLeft, z
     * the elevation.
     */
    private FloatBuffer buildVertexBuffer(Map<GPoint, Float> elevationsMap, List<GPoint> vertexIds) {
        FloatBuffer fvb;
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertexIds.size() * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        fvb = vbb.asFloatBuffer();
        for (GPoint g3DPoint : vertexIds) {
            PointF convPoint = Convertor.geoPointToSpacePoint(g3DPoint, upperLeft);
            fvb.put(convPoint.x);
            fvb.put(convPoint.y);
            Float elev = 0f;
            if (flagLE) {
                // Many vertices are new GPoint objects with the coordinates of a grid entry, so
                // this lookup depends on GPoint's equals and hashCode; a missing key gives 0.
                elev = elevationsMap.get(g3DPoint);
                if (elev == null) elev = 0f;
            }
            fvb.put(elev);
        }
        ((Buffer) fvb).position(0);
        return fvb;
    }

    @Override
    public void loadData() {
        // Set before loading, so callers see a tile whose load has begun.
        loadingStarted = true;
        loadModel(false);
    }

    boolean isMapTileLoaded() {
        return tileLoaded;
    }

    public boolean isLoadingStarted() {
        return loadingStarted;
    }

    /**
     * Flags the tile so drawES skips it, and has its uploaded texture deleted on the GL thread (the
     * first clear only: a tile can be cleared twice); force has no effect.
     */
    public void clear(boolean force) {
        // The texture array is captured before the flag is set, so a second call finds null and
        // queues nothing.
        final int[] tex = cleared ? null : localTex;
        cleared = true;
        if (tex != null && tex.length > 0 && renderContext.getMapView() != null) {
            // GL calls need the GL context, so the delete runs on the GL thread through
            // queueEvent.
            renderContext.getMapView().queueEvent(() -> GLES20.glDeleteTextures(1, tex, 0));
        }
    }

    private GPoint getLeftUpPoint() {
        // Bounds one cell wider than the tile on every side, with sizes cast to int: tileSizeB
        // 256, mapResolution 8 and x = 3 give 736 and 1056.
        GPoint leftUpPoint = new GPoint(x * (int) tileSizeB - (int) tileSizeR,
                y * (int) tileSizeB - (int) tileSizeR, zoomLevel);
        return leftUpPoint;
    }

    private GPoint getRightDownPoint() {
        GPoint rightDownPoint = new GPoint((x + 1) * (int) tileSizeB + (int) tileSizeR,
                (y + 1) * (int) tileSizeB + (int) tileSizeR, zoomLevel);
        return rightDownPoint;
    }

    /**
     * @param mapPoint point considerred to be on surface of  model ( camera center touches the drawable)
     * @return point with elevation related to sea level ,and pixels elevation (in photoshop sense)
     */
    Elevation getInternalElevation(Point mapPoint) {
        if (gridPoints == null || gridPoints.length == 0)
            return new Elevation(0f, 0f);
        // Without an elevation loader (2D mode or too low a zoom) both values are 0.
        if (elevLoader == null)
            return new Elevation(0f, 0f);
        DPoint dPoint = new DPoint(mapPoint.x, mapPoint.y);
        // The point's elevation is read from dPoint after it is intersected with the grid.
        mapSrfOperations.intersect(gridPoints, dPoint);
        return new Elevation(dPoint.elev, Helper.getPjElevation(dPoint.elev, dRef));
    }

    /**
     * @param gPoint geographic point for which elevation is requested
     */
    public Elevation getSrtmElevation(GPoint gPoint) {
        if (gridPoints == null || gridPoints.length == 0)
            return new Elevation(0f, 0f);
        if (elevLoader == null)
            return new Elevation(0f, 0f);
        // Unlike getInternalElevation, this asks the loader for the point directly, without the
        // grid surface.
        float elevation = elevLoader.calculateElevation(gPoint);
        return new Elevation(elevation, Helper.getPjElevation(elevation, dRef));
    }

    public boolean isPointInternal(Point mapPoint) {
        // Half-open ranges put a point on a shared edge in exactly one tile; false until the model
        // is loaded.
        return modelLoaded && mapPoint.x >= this.x * tileSizeB
                && mapPoint.x < (this.x + 1) * tileSizeB
                && mapPoint.y >= this.y * tileSizeB
                && mapPoint.y < (this.y + 1) * tileSizeB;
    }

    public void cleanMapObjs() {
        synchronized (mapObjs) {
            mapObjs.clear();
        }
        // Goes back to the clean tile image and marks it for upload.
        crtTileBtm = tileBtm;
        tileBound = false;
    }

    public GPoint[][] getGridPoints() {
        return gridPoints;
    }

    public void updateTrackAttributes() {
        // An empty list skips the repaint as well.
        if (mapObjs.size() <= 0)
            return;
        synchronized (mapObjs) {
            for (IMapObj mapObj : mapObjs) {
                if (mapObj instanceof TrackObj) {
                    ((TrackObj) mapObj).updateTrackAttributes();
                }
            }
        }
        // Repaints from the clean tile so the new attributes replace the old painting.
        drawTrackObjs(true);
    }

    public MapTileProvider getMapTileProvider() {
        return mapTileProvider;
    }

    /**
     * Hash from zoom, x and y only, as equals compares, e.g. zoom 2, x 1, y 3 give ((31 + 2) * 31
     * + 1) * 31 + 3 = 31747.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + zoomLevel;
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MapTileSrf other = (MapTileSrf) obj;
        if (x != other.x) {
            return false;
        }
        if (y != other.y) {
            return false;
        }
        if (zoomLevel != other.zoomLevel) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Gives e.g. "z=2;x=1;y=3".
        return new StringBuffer("z=").append(zoomLevel)
                .append(";x=").append(x).append(";y=").append(y).toString();
    }

}
