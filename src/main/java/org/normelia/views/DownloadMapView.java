/*
 * Drives the map download screen. initView reads a MapSurface from the launching intent and offers
 * up to four consecutive zoom levels, starting at the surface's current zoom and capped by the
 * tile source's maximum. startDownloadMap checks the name, collects the checked levels, attaches a
 * fresh MapRenderContext to the surface and runs a MapDownloader into a folder under the maps
 * directory, asking first if that folder exists. As the downloader's Observer, update turns an
 * Integer maximum or the string codes declared here into progress bar and toast changes. initView
 * must run before startDownloadMap, which uses the fields it sets.
 */
package org.normelia.views;

import android.os.Bundle;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.normelia.DownloadMapActivity;
import org.normelia.R;
import org.normelia.TitleProgressBar;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapSurface;
import org.normelia.providers.MapDownloader;
import org.normelia.providers.TileSourceFactory;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;

/**
 * Uksztaltowanie zachowania map-activity
 * 
 * 
 */
public class DownloadMapView implements Observer{
	private DownloadMapActivity activity;
	private TitleProgressBar titleProgressBar;
	private MapDownloader mapDownloader;	
	private Handler handler;
	private ProgressBar progressBar;
	/**
	 * Offered levels in checkbox order: index i belongs to checkbox i+1, which is why
	 * startDownloadMap reads them by fixed index.
	 */
	private List<Integer> zoomLevels = new ArrayList<Integer>();
	private EditText mapNameFld;
	private File mapDir;
	
	/**
	 * cb2 to cb4 stay null when their level is above the maximum zoom, so every later use checks
	 * them for null; cb1 always exists.
	 */
	private CheckBox cb1,cb2,cb3,cb4;
	
	private MapSurface mapSurface;
	
	
	
	
	// komunikacja objekt -> view
	public static final String INCREMENT_PROGRESS_1 = "IP1";
	public static final String INCREMENT_PROGRESS_10 = "IP10";
	public static final String START_PROGRESS = "SP";
	public static final String STOP_PROGRESS = "FP";
	public static final String DWL_FINISHED = "DF";

	public DownloadMapView(DownloadMapActivity activity) {
		this.activity = activity;
		handler = new Handler();
		progressBar = (ProgressBar) activity.findViewById(R.id.prBarDw);
		titleProgressBar = new TitleProgressBar(activity);
		titleProgressBar.setVisible(false);
	}
	
	public void initView(){
		
		LinearLayout mapDwlLin = (LinearLayout) activity.findViewById(R.id.map_dwl);
		mapDwlLin.setKeepScreenOn(true);
		Bundle extras =activity.getIntent().getExtras();

		mapSurface = (MapSurface) extras.getParcelable("MAP_SURFACE");
		// Example: current zoom 15 and maximum 17 give levels 15, 16 and 17 with cb4 left null; at
		// zoom 17 only cb1 is created.
		int maxZoom = TileSourceFactory.getTileSource(mapSurface.getTileSourceName()).getMaximumZoomLevel();
		LinearLayout dwlRadioGroup = (LinearLayout)activity.findViewById(R.id.levels);
		
		int zoom = mapSurface.getZoomLevelLoc();
		// dodaj pierwszy zoom
		zoomLevels.add(zoom);
		cb1 = new CheckBox(activity);
		dwlRadioGroup.addView(cb1);
		cb1.setText(cb1.getText() + " " + zoom);
		cb1.setChecked(true);
		
		zoom++;
		if( maxZoom >= zoom){
			zoomLevels.add(zoom);
			cb2 = new CheckBox(activity);
			cb2.setText(cb2.getText() + " " + zoom );
			dwlRadioGroup.addView(cb2);
			cb2.setChecked(true);
		}
		
		zoom++;
		if( maxZoom >= zoom){
			zoomLevels.add(zoom);
			cb3 = new CheckBox(activity);
			dwlRadioGroup.addView(cb3);
			cb3.setText(cb3.getText() + " " + zoom);
			cb3.setChecked(true);
		}

		zoom++;
		if( maxZoom >= zoom){
			zoomLevels.add(zoom);
			cb4 = new CheckBox(activity);
			dwlRadioGroup.addView(cb4);
			// The fourth level is added unchecked, unlike the first three.
			cb4.setText(cb4.getText() + " " + zoom);
		}
		
		mapNameFld = (EditText) activity.findViewById(R.id.mapNameFld);
		mapNameFld.setText("");
	}
	
	public void startDownloadMap(){		
		
		if( mapNameFld.getText().length() == 0 ){
			Toast.makeText(activity, R.string.give_map_name, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A null downloader means none was started yet; a live one blocks a second download.
		if( mapDownloader != null && mapDownloader.isAlive() ) {
			Toast.makeText(activity, R.string.download_already_in_progress, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only checked levels go to the downloader; with all unchecked the list is empty.
		List<Integer> selectedZL = new ArrayList<Integer>();
		if( cb1.isChecked()) 
			selectedZL.add(zoomLevels.get(0));
		if( cb2 != null && cb2.isChecked() )
			selectedZL.add(zoomLevels.get(1));
		if( cb3 != null && cb3.isChecked() )
			selectedZL.add(zoomLevels.get(2));
		if( cb4 != null && cb4.isChecked() )
			selectedZL.add(zoomLevels.get(3));
			
		
		// The surface gets a new render context positioned at its own zoom and upper-left corner
		// before the downloader receives it.
		MapRenderContext mrc = new MapRenderContext(activity,null);
		mrc.setHandler(new Handler());
		mrc.setZoomLevel(mapSurface.getZoomLevelLoc());
		mrc.setUpperLeft(mapSurface.getUpperLeft());
		mapSurface.setRenderContext(mrc);
		
		EditText mapNameFld = (EditText)activity.findViewById(R.id.mapNameFld);
		// The folder is named by the field text exactly as typed.
		mapDir = new File( FilePaths.getMapsDir() , mapNameFld.getText().toString() );

		
		mapDownloader = new MapDownloader(activity,mapSurface, selectedZL, mapDir);
		// Registered before any run so the first notifications reach update.
		mapDownloader.addObserver(this);

		// For an existing folder the download starts only if the user confirms, and the old folder
		// is deleted recursively first; otherwise nothing runs.
		if( mapDir.exists() ){
			MsgDialog msgDialog = new MsgDialog(true){
			@Override
			public void doOnClickOK() {
				Helper.deleteRecursive(mapDir);
				mapDownloader.run();
			}
		};
		msgDialog.showYesNoDialog(activity, activity.getString(R.string.map_with_name_exists));
		return;
		}
	
		mapDownloader.run();
		
	}
	
	public void stopDownloadMap(){
		if( mapDownloader!=null ) {
			mapDownloader.stopLoading();
		}
	}
	
	public boolean isDwlInProgress(){
		if( mapDownloader != null )
			return mapDownloader.isAlive();
		return false;
	}
	
	public boolean isDwlStarted(){
		// True once any downloader was created, even if it finished or still waits for the
		// overwrite confirmation.
		return mapDownloader != null;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// An Integer payload is the total to reach: it sets the bar maximum and restarts at zero.
		// Any other payload is cast to String.
		if( data instanceof Integer) {
			int maxProgress = (Integer)data;
			progressBar.setMax(maxProgress);
			progressBar.setProgress(0);
			titleProgressBar.setVisible(true);
			return;
		}

		String cmd = (String) data;
		if( cmd.equals(STOP_PROGRESS)) {
			titleProgressBar.setVisible(false);
			return;
		}

		// Increments are posted to the handler made in the constructor, so the bar changes on that
		// thread.
		if( cmd.equals(INCREMENT_PROGRESS_1)) {
			handler.post(new Runnable() {
				public void run() {
					progressBar.incrementProgressBy(1);	
				}
		    });
			return;
		}
		if( cmd.equals(INCREMENT_PROGRESS_10)) {
			handler.post(new Runnable() {
				public void run() {
					progressBar.incrementProgressBy(10);	
				}
		    });
			return;
		}
		
		// Codes not matched above, START_PROGRESS among them, change nothing.
		if( DWL_FINISHED.equals(cmd) )
			showMessage(activity.getString(R.string.download_finished));

	}
	
	private void showMessage( final String message){
		// Posted so the toast is created on the handler's thread.
		handler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(activity, message,  Toast.LENGTH_LONG).show();
			}
		});
	}
}
