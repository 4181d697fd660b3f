/*
 * Wraps a ProgressDialog, spinner style by default, whose overridden cancel() records the
 * cancellation before dismissing. show, incrementProgress and dismiss post their work to a Handler
 * made in the constructor, so the dialog is touched on the thread that built this object.
 * setStyle, setMax, setProgress and cancel act on the dialog at once. The context is cast to
 * Activity, and the dialog is left alone once that activity is finishing.
 */
package org.normelia.util.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class ProgressDialogBar {

	/**
	 * Set only by the dialog's cancel override, whether cancel() below or a user cancel triggers
	 * it, and never reset, so isCanceled stays true afterwards.
	 */
	private boolean canceled;
	private ProgressDialog progressDialog;
	private Context			context;
	private Handler 		handler;
	
	public ProgressDialogBar(Context context) {
		this.context = context;
		// Bound to the looper of the constructing thread; every posted runnable below runs there.
		handler = new Handler();
		
		progressDialog  = new ProgressDialog(this.context) {
			@Override public void cancel()	{
				canceled = true;
				dismiss();
			}
		};
	
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
	}
	
	public void setStyle(int style) {
		 progressDialog.setProgressStyle(style);
	}
	
	public void show(final String message) {
		// With a null context nothing is posted, so the dialog is never shown.
		if( context==null ) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				showProgress(message, true);
			}
		};
		handler.post(r);
	}
	
	public void show(final String message, final boolean cancelable) {
		if( context==null ) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				showProgress(message,cancelable);
			}
		};
		handler.post(r);
	}

	/**
	 * Runs on the handler thread; any exception from show is swallowed and the dialog stays
	 * hidden.
	 */
	private void showProgress(String message, boolean cancelable) {
		if( !((Activity)context).isFinishing() ) {
			try {
				progressDialog.setMessage(message);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
			} catch( Exception e ) {
			}
		}
	}

	public void incrementProgress( final int amount ) {
		// These checks run at call time, not when the posted increment later runs.
		if( context==null || progressDialog==null || ((Activity)context).isFinishing() ) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				progressDialog.incrementProgressBy(amount);
			}
		};
		handler.post(r);
	}

	public void setMax(int max) {
		progressDialog.setMax(max);
	}
	
	public void setProgress(int progress) {
		progressDialog.setProgress(progress);
	}
	
	public void cancel() {
		if( context==null || progressDialog==null || ((Activity)context).isFinishing() ) {
			return;
		}

		// Runs the overridden cancel directly, not posted, which sets canceled and dismisses.
		progressDialog.cancel();
	}

	/** Dismisses the dialog.
	 */ 
	public void dismiss() {
		// The finishing check is made inside the runnable, so it reflects the activity's state
		// when the dismiss actually runs.
		Runnable r = new Runnable() {
			public void run() {
				try {
					if( progressDialog!=null && !((Activity)context).isFinishing() ) {
						progressDialog.dismiss();
					}
				} catch( Exception e ) {
					Log.e("Got:", e.getMessage(), e);
				}
			}
		};
		if( context==null ) {
			return;
		}
		handler.post(r);
	}
	
	public boolean isCanceled() {
		return canceled;
	}
}
