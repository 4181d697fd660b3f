/*
 * Runs a subclass's doTask on an AsyncTask background thread, then marks the task finished and
 * notifies the inherited Observable's observers, even when doTask throws.
 */
package org.normelia.executors;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Abstract task used for load data in the background by using
 * the AsyncTask utility.
 * 
 * @see AsyncTask
 */
public class AbstractAsyncTask extends AbstractTask implements ITask {

	private AsyncTask<Void, Void, Void> task;

	public AbstractAsyncTask() {
		super.taskName = this.getClass().getSimpleName();
		
		task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Log.d(TAG_LOG, "started task "
						+ taskName);
				// A task stopped before the background step starts skips doTask and sends no
				// notification.
				if (isFinished)
					return null;
				try {
					doTask();
				} finally {
					isFinished = true;
					Log.d(TAG_LOG, "finished task "
							+ taskName);
					AbstractAsyncTask.super.notifyObservers();
				}
				return null;
			}
		};
	}
	
	@Override
	public void stopTask() {
		super.stopTask();
		this.task.cancel(true);
	}
	
	@Override
	public void startTask() {
		// The guard keeps execute from being called a second time on this single AsyncTask
		// instance.
		if (super.running)
			return;		
		task.execute();
		super.running = true;
    }
	
	public void doTask() {}
}
