/*
 * Tracks one DownloadManager download. The constructor registers a receiver for the
 * download-complete broadcast, then enqueues the request and keeps its id. When that broadcast
 * arrives, the receiver sets complete and queries the manager by that id to read the status and
 * the local file. Callers poll isComplete, read getStatus and getDownloadedFile, and finish with
 * remove, which removes the download, unregisters the receiver and deletes the local file.
 */
package org.normelia.executors;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.normelia.R;
import org.normelia.objects.MapRenderContext;
import org.normelia.util.gui.ProgressDialogBar;

/**
 * Manager class for making requests for files using DownloadManager.
 * Usage:
 * 1. Create request to download file with DownloadManager.Request.
 * 2. Create DownloadManagerEM with the request, which enqueues it
 * 3. Finish handle the download with remove()
 * 
 * IMPORTANT:
 * Use check isComplete() to make sure that DownloadManager completed
 * enqueued download.
 * 
 */
public class DownloadManagerEM {

	private static final String TAG_LOG = "DownloadManagerEM";
	
	private DownloadManager dm;
	private DownloadManager.Request request;
	private MapRenderContext mapContext;
	private ProgressDialogBar progressDialog;

	/**
	 * Stays -1 until queryDM reads COLUMN_STATUS; after that it holds one of the
	 * DownloadManager.STATUS_* values.
	 */
	private int status = -1;
	private boolean complete = false;
	private long enqueueId;
	private BroadcastReceiver receiver;
	private File downloadedFile;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public DownloadManagerEM(final MapRenderContext renderContext, DownloadManager.Request request,
			final String destFileName, final ProgressDialogBar progressDialog) {
		dm = (DownloadManager) renderContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		this.mapContext = renderContext;
		this.progressDialog = progressDialog;
		this.request = request;
		
		// Because the receiver is registered before enqueue, a completion broadcast cannot arrive
		// before the receiver exists.
		this.initReceiver();
		
		try {
			this.enqueueId = dm.enqueue(request);
		} catch (Exception ex) {
			
			// A failed enqueue only posts a toast; the receiver stays registered until remove is
			// called.
			DownloadManagerEM.this.showMessage(renderContext.getContext(), R.string.downlodElevFile);
		}
	}
	
	private void unregisterReceiver() {
		this.mapContext.getContext().unregisterReceiver(this.receiver);
	}
	
	/**
	 * Check when download complete
	 */
	private void initReceiver() {
		this.receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {                      
	           complete = true;
	           queryDM();
	        }
		};
	
		this.mapContext.getContext().registerReceiver(this.receiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * Query Download Manager, check for status and get absolute path to downloaded file
	 */
	public void queryDM() { 
		DownloadManager.Query q = new DownloadManager.Query();    
		// Filtering on the stored id gives at most one row, and only the first row is read.
		q.setFilterById(this.enqueueId);
		Cursor c = null;
		try {		
			c = dm.query(q);
			if(c!=null && c.moveToFirst()) {
				int filenameIndex=c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				// getColumnIndex returns -1 for a missing column; in that case the field keeps its
				// earlier value.
				if(filenameIndex != -1) {
					String filename=c.getString(filenameIndex);
					if (filename != null) {
						filename = (new File(Uri.parse(filename).getPath())).getAbsolutePath();
						downloadedFile = new File(filename);
					}
				}
				int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (statusIndex != -1) {
					status=c.getInt(statusIndex);
				}
			}						
		} catch (Exception e) {
			// Query errors are only logged, and the cursor is closed in every case.
			Log.e(TAG_LOG, "Got: ", e);									
		} finally {
			if (c != null)
				c.close();			
		}
	}  
	
	public int getStatus() {
		return this.status;
	}
	
	public boolean isComplete() {
		return this.complete;
	}
	
	public File getDownloadedFile() {
		return this.downloadedFile;
	}
	
	/**
	 * Must be used when DownLoadManager finished download file
	 */
	public void remove() {
		try {
			// Any exception, for example from unregistering a receiver that is no longer
			// registered, is logged and skips the remaining steps.
			dm.remove(this.enqueueId);
			unregisterReceiver();
			
			 if (this.downloadedFile != null 
					 && this.downloadedFile.exists()) {
				 
				 this.downloadedFile.delete();
			 }
		} catch (Exception ex) {
			Log.e(TAG_LOG, "Got: ", ex);
		}
	}
	
	private void showMessage(final Context context, final int msgId)
	{
		// The main-looper Handler lets this method be called from any thread, while the toast is
		// built on the UI thread.
		mHandler.post(new Runnable() {
           public void run() {
        	   Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();                        
           }
		});
	}
}
