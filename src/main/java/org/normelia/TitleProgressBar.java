package org.normelia;

import android.app.Activity;
import android.os.Handler;

import java.util.Observable;
import java.util.Observer;

import org.normelia.objects.MapSurface;

/**
 * This is a convenient class to show/hide the loading progress
 * bar in title of the application. It must be attached to MapSurface 
 * object to be notified when loading is done.
 * 
 * @see MapSurface
 */
public class TitleProgressBar implements Observer {
	
	private Activity activity;
	/**
	 * Handler() binds to the looper of the thread that builds this object, so construct it on the
	 * UI thread. It then lets update() be called from worker threads.
	 */
	private Handler mHandler  = new Handler();
	
	public TitleProgressBar(Activity activity) {
		this.activity = activity;
	}
	
	public void setVisible(final boolean visible) {
		 mHandler.post(new Runnable() {
	    	   public void run() {
	               activity
	           		.setProgressBarIndeterminateVisibility(visible);
	    	   }
		});
	}

	/**
	 * Only MapSurface notifications act. Their argument must be a non-null Boolean, otherwise the
	 * cast or the unboxing throws.
	 */
	public void update(Observable observable, final Object visible) {
		if (observable instanceof MapSurface) {
			setVisible(((Boolean)visible).booleanValue());
		}
	}

}
