/*
 * Holds shared state for drawing the map: the Android context and view, the current upper-left
 * point and zoom level, the render mode, the handler, the current MapModel, and GL texture ids for
 * the grid and the two kinds of pin. MapModel fills in the mode, the handler and itself during
 * setup. Pin textures are made lazily on first request and then cached, and clearAll releases the
 * bitmaps that are kept.
 */
package org.normelia.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

import org.normelia.R;
import org.normelia.util.Helper;
import org.normelia.views.NormeLiaView;
import org.normelia.views.statistics.StatisticsContext;

/**
 * holds and manages runtime information used for rendering the map
 */
public class MapRenderContext {

    public Point getUpperLeft() {
        return upperLeft;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public Context getContext() {
        return context;
    }

    public NormeLiaView getMapView() {
        return mapView;
    }

    private final Context context;
    private final NormeLiaView mapView;
    private Point upperLeft;
    private int zoomLevel;
    private String renderMode = "3D";
    private int[] gridTexture;
    private Handler handler;
    private MapModel mapModel; // current map model
    private int[] poiPinTexture; // poi pin texture
    private int[] mapPinTexture; // map pin texture
    private boolean compassEnabled;
    private Bitmap bitmapMapPin;
    private Bitmap bitmapGrid;
    private float dRef;

    public MapRenderContext(final Context context, NormeLiaView mapView) {
        this.context = context;
        this.mapView = mapView;
    }
    public void setUpperLeft(Point upperLeft) {
        this.upperLeft = upperLeft;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public String getRenderMode() {
        return renderMode;
    }

    /**
     * Besides storing the mode, this pushes it to the StatisticsContext singleton, so statistics
     * record each change of mode.
     */
    public void setRenderMode(String renderMode) {
        this.renderMode = renderMode;
        StatisticsContext.getInstance().setRenderMode(renderMode);
    }

    public int[] getGridTexture() {
        return gridTexture;
    }

    public void setGridTexture(int[] gridTexture) {
        this.gridTexture = gridTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMapModel(MapModel mapModel) {
        this.mapModel = mapModel;
    }

    public MapModel getMapModel() {
        return mapModel;
    }

    /**
     * The first call loads the poi drawable and turns it into a texture; later calls return the
     * cached id array, whose first entry MapPin.drawES binds.
     */
    public int[] getPoiPinTexture() {
        if(poiPinTexture!=null) {
            return poiPinTexture; // already created
        }
        // The poi bitmap is kept only in a local variable, so clearAll has nothing of it to
        // recycle.
        Bitmap bm = Helper.loadBitmap(context, R.drawable.poi);
        poiPinTexture = Helper.glBindTextureES(bm);
        return poiPinTexture;
    }

    public int[] getMapPinTexture() {
        if(mapPinTexture!=null) {
            return mapPinTexture; // already created
        }
        // Unlike the poi bitmap, this one is kept in a field so that clearAll can recycle it.
        bitmapMapPin = Helper.loadBitmap(context, R.drawable.pinmap);
        mapPinTexture = Helper.glBindTextureES(bitmapMapPin);
        return mapPinTexture;
    }

    public void setBitmapGrid(Bitmap bitmapGrid) {
        this.bitmapGrid = bitmapGrid;
    }

    public Bitmap getBitmapGrid() {
        return bitmapGrid;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public float getdRef() {
        return dRef;
    }

    public void setdRef(float dRef) {
        this.dRef = dRef;
    }

    /**
     * Only the grid and map pin bitmaps are recycled. The texture id arrays stay cached, so later
     * getMapPinTexture calls return the old ids without loading the bitmap again.
     */
    public void clearAll(){
        // free some resources
        if(bitmapGrid !=null){
            bitmapGrid.recycle();
        }
        if(bitmapMapPin!=null) bitmapMapPin.recycle();
    }
}
