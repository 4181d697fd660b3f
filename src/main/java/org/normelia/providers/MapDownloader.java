/*
 * Queues tile loading for a map surface's rectangle over a list of zoom levels and reports
 * progress to observers. run first checks the network and builds a MapTileProvider, then notifies
 * the total tile count as an Integer. For each zoom it turns the two corners into tile indices and
 * queues a TileLoaderTask plus a "IP1" progress task per tile. It ends by queueing "FP" and "DF"
 * tasks and starting the queue. stopLoading sets a flag that run checks before each tile.
 */
package org.normelia.providers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.normelia.R;
import org.normelia.executors.ProgressNotifyTask;
import org.normelia.executors.TaskQueue;
import org.normelia.executors.TileLoaderTask;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.util.EMException;
import org.normelia.util.ElevFileCecker;
import org.normelia.util.TileSystem;
import org.normelia.views.MsgDialog;

public class MapDownloader extends Observable {
    private static final String TAG_LOG = "MapDownloader";
    
    /**
     * Created on the constructing thread, which needs a Looper; showMessage posts toasts to that
     * thread.
     */
    private Handler mHandler = new Handler();
    private Context context;

    private MapSurface mapSurface;

    private ITileSource tileSource;
	private List<Integer> zoomLevels;
	private INetworkAvailability networkAvailability;
	private MapRenderContext renderContext;

	private TaskQueue taskQueue = new TaskQueue();
	private boolean stopLoading;

	private File mapDir;

	private ElevFileCecker elevFileCecker = new ElevFileCecker();
	
    
    public MapDownloader(Context context, MapSurface mapSurface, List<Integer> zoomLevels, File mapDir) {
    	this.mapSurface = mapSurface;
		this.zoomLevels = zoomLevels;
		
		tileSource = TileSourceFactory.getTileSource(mapSurface.getTileSourceName());
		
		this.mapDir = mapDir;
		this.context = context;
		
		this.networkAvailability = new NetworkAvailability(context);
		
		renderContext = mapSurface.getRenderContext();
    }

		
	public void run() {
		if(!networkAvailability.isNetworkAvailable()){
	        showMessage(context.getString(R.string.i_conn_not_av));
	        return;
		}
		//Make the queue for download maps
		int tileSize = TileSystem.getTileSize();
		
    	MapTileProvider mapTileProvider = null;
    	try{
    		mapTileProvider = new MapTileProvider(context, tileSource, mapDir, true);
    	}catch(EMException em){
    		MsgDialog.showDialog(this.context, em.getMessage());
    		return;
    	}
    	
		// Uses the same corner-to-tile math as the loop below, so the total matches the number of
		// "IP1" tasks. A total of 0 queues and notifies nothing.
		int totUnits = calculateProgressBarTotUnits();
		if (totUnits == 0)
			return;

		// notifyObservers marks the change itself (see the override below), so this reaches observers.
		notifyObservers(totUnits);

		Point startTile;

		Point stopTile;

		GPoint mapSurfLUPos = mapSurface.getLeftUpPos();
		GPoint rDownPos = mapSurface.getRightDwPos();
		
		GPoint rUpPos = new GPoint(rDownPos.getLongitude(), mapSurfLUPos.getLatitude());
		GPoint lDown = new GPoint(mapSurfLUPos.getLongitude(), rDownPos.getLatitude()); 
		
		for (Integer zoomLevel : zoomLevels) {
			Point pt1 = TileSystem.LatLongToPixelXY(mapSurfLUPos.getLatitude(), mapSurfLUPos.getLongitude(), zoomLevel, null);
			Point pt2 = TileSystem.LatLongToPixelXY(rDownPos.getLatitude(), rDownPos.getLongitude(), zoomLevel, null);
			startTile = new Point();
			stopTile = new Point();

			// Dividing a pixel by the tile size gives the tile index: 1000 / 256 = 3. The loops
			// stop before stopTile, so start 3 and stop 5 queue tiles 3 and 4.
			startTile.x = pt1.x / tileSize;
			startTile.y = pt1.y / tileSize;
			stopTile.x = pt2.x / tileSize;
			stopTile.y = pt2.y / tileSize;
			
			// The shared render context is switched to this level before the level's MapTileSrf
			// objects are built from it.
			renderContext.setZoomLevel(zoomLevel);
			for (int i = startTile.x; i < stopTile.x; i++) {
				for (int j = startTile.y; j < stopTile.y; j++) {
					// When stopped, the method sends "FP" and returns without queueing "DF" or
					// starting the queue.
					if(stopLoading){
						taskQueue.stopTask();
						stopProgress();
						return;
					}
					MapTileSrf mapTileSrf = new MapTileSrf(renderContext, i, j, 6, mapTileProvider);
					
					taskQueue.addTask( new TileLoaderTask(mapTileSrf, renderContext.getMapView()));
					// One "IP1" follows each tile, so observers advance one unit per tile out of
					// totUnits.
					taskQueue.addTask(new ProgressNotifyTask(this, "IP1"));
				}
			}
		}
		
		if(ActivityCompat.checkSelfPermission(renderContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			List<GPoint> points = new ArrayList<>();
			int nrFilesLong = (int) Math.abs(rUpPos.getLongitude() - mapSurfLUPos.getLongitude());
			int nrFilesLat = (int) Math.abs(rUpPos.getLatitude() - rDownPos.getLatitude());
			
			if(nrFilesLong > 1 || nrFilesLat > 1){
				nrFilesLong = Math.max(1, nrFilesLong);
				nrFilesLat = Math.max(1, nrFilesLat);
			}
			
		}
		
		// These are queued after every tile task, marking the end of the run.
		taskQueue.addTask(new ProgressNotifyTask(this, "FP"));
		taskQueue.addTask(new ProgressNotifyTask(this, "DF"));
		taskQueue.startTask();
	}

	/**
	 * Sends only "FP", with no "DF" after it.
	 */
	public void stopProgress() {
		notifyObservers("FP");
	}
	
    private void showMessage(final String message){
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
    }

	/**
	 * Works during run, through the flag checked per tile, and after run has started the queue.
	 */
	public void stopLoading() {
		stopLoading = true;
		taskQueue.stopTask();
		stopProgress();
	}

    /**
     * Sums the tile width times the tile height at each zoom: 2×3 tiles at one level and 4×6 at
     * the next give 6 + 24 = 30.
     */
    private int calculateProgressBarTotUnits(){
        GPoint mapSurfLUPos = mapSurface.getLeftUpPos();
        GPoint rDownPos = mapSurface.getRightDwPos();
        Point startTile, stopTile;
        int totUnits = 0;
        int tileSize = TileSystem.getTileSize();
        for (Integer zoomLevel : zoomLevels) {
            Point pt1 = TileSystem.LatLongToPixelXY(mapSurfLUPos.getLatitude(), mapSurfLUPos.getLongitude(), zoomLevel, null);
            Point pt2 = TileSystem.LatLongToPixelXY(rDownPos.getLatitude(), rDownPos.getLongitude(), zoomLevel, null);
            startTile = new Point();
            stopTile = new Point();
            
            startTile.x = pt1.x / tileSize;
            startTile.y = pt1.y / tileSize;
            stopTile.x = pt2.x / tileSize;
            stopTile.y = pt2.y / tileSize;
            totUnits += ((stopTile.x - startTile.x)*(stopTile.y - startTile.y));
        }
        
        return totUnits ;
    }

	public boolean isAlive() {
		return taskQueue.isRunning();
	}

	/**
	 * Reports a change at all times to callers of hasChanged; delivery itself relies on the
	 * setChanged call below.
	 */
	@Override
	public boolean hasChanged() {
		return true;
	}

	/**
	 * Observable delivers only after setChanged (the JDK tests its private flag, not hasChanged),
	 * so every notification marks the change first.
	 */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

}
