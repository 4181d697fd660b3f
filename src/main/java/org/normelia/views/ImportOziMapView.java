/*
 * Imports an Ozi map from the path shown in a TextView, running OziMapImporter on a new thread and
 * mirroring its progress. startImportMap disables the start button. It is enabled again when the
 * path is empty, by stopImportMap, or when the importer reports FINISH. update is the importer's
 * observer and drives the progress bar and title bar.
 */
package org.normelia.views;

import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.normelia.ImportOziMapActivity;
import org.normelia.R;
import org.normelia.TitleProgressBar;
import org.normelia.imports.OziMapImporter;

public class ImportOziMapView implements Observer{
	private ImportOziMapActivity activity;
	private ProgressBar progressBar;
	private Handler handler;
	/**
	 * Its enabled state tells whether a new import may be started.
	 */
	private final Button btnStart;
	
	private TitleProgressBar titleProgressBar;
	private OziMapImporter oziMapImporter;
	private Thread oziMapImporterThread;
	public static final String INCREMENT_PROGRESS = "INCREMENT_PROGRESS";
	public static final String PROGRESS_MAX = "PROGRESS_MAX";
	public static final String FINISH = "FINISH";
	private TextView oziMapPath;
	
	public ImportOziMapView(ImportOziMapActivity activity) {
		this.activity = activity;
		handler = new Handler();
		progressBar = (ProgressBar) activity.findViewById(R.id.prBarDw);
		oziMapPath = (TextView)activity.findViewById(R.id.oziPath);
		btnStart = (Button)activity.findViewById(R.id.startImpBtn);
		titleProgressBar = new TitleProgressBar(activity);
		titleProgressBar.setVisible(false);
	}
	
	public void startImportMap(){
		
		btnStart.setEnabled(false);
		String path = oziMapPath.getText().toString();
		// Re-enabled here because no import begins for an empty path.
		if( path.isEmpty() ){
			Toast.makeText(activity, R.string.no_map_selected, Toast.LENGTH_LONG).show();
			btnStart.setEnabled(true);
			return;
		}
			
		oziMapImporter = new OziMapImporter(activity, path);
		// Observer added before the thread starts, so no notification is missed.
		oziMapImporter.addObserver(this);
		oziMapImporterThread = new Thread(oziMapImporter);
		oziMapImporterThread.start();
	}
	
	public void stopImportMap() {
		if( oziMapImporter!=null ) {
			// Only asks the importer to stop; the thread is not joined, and the button is enabled
			// at once.
			oziMapImporter.stopLoading();
		}
		btnStart.setEnabled(true);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// An Integer payload sets the maximum and resets progress. Any other payload is cast to
		// String, so observers may send only these two types.
		// Changes to the views are posted to the handler created with this view, as the importer
		// notifies from its own thread.
		if( data instanceof Integer) {
			final int maxProgress = (Integer)data;
			handler.post(new Runnable() {
				public void run() {
					progressBar.setMax(maxProgress);
					progressBar.setProgress(0);
					titleProgressBar.setVisible(true);
				}
				});
			return;
		}
		
		String cmd = (String) data;
		// No return after this branch; the FINISH test below simply fails for an increment.
		if( cmd.equals(INCREMENT_PROGRESS)) {
			handler.post(new Runnable() {
				public void run() {
					progressBar.incrementProgressBy(1);
				}
				});
		}		
		
		if( cmd.equals(FINISH)) {
			handler.post(new Runnable() {
				public void run() {
					titleProgressBar.setVisible(false);
					btnStart.setEnabled(true);
				}
				});
		}
	}
	
	/**
	 * Gives callers the view whose text startImportMap reads as the import path.
	 */
	public TextView getOziMapPath(){
		return oziMapPath;
	}

}
