/*
 * Loads a MapTileSrf's map objects on a new thread and, even when loading throws, marks the task
 * finished and notifies observers.
 */
package org.normelia.executors;

import android.util.Log;

import org.normelia.objects.MapTileSrf;

/**
 * Task to load map objects for specific MapTileSrf.
 * 
 *
 */
public class MapObjsLoaderTask extends AbstractTask implements ITask {
	
	private Runnable task;

	public MapObjsLoaderTask(MapTileSrf mapTileSrf) {
		super();
		super.taskName = this.getClass().getSimpleName();
		
		task = () -> {
			Log.d(TAG_LOG, "started task " + taskName);
			// A task stopped before its thread runs returns without loading or notifying.
			if (isFinished) return;
			try {
				mapTileSrf.loadMapObjs(false);
			} finally {
				isFinished = true;
				Log.d(TAG_LOG, "finished task " + taskName);
				MapObjsLoaderTask.super.notifyObservers();
			}
		};
	}
	
	@Override
	public void stopTask() {
		super.stopTask();
		super.isFinished = true;
	}
	
	/**
	 * Repeat calls made after running is set start no new thread.
	 */
	public void startTask() {
		if (super.running)
			return;
		(new Thread(task)).start();
		super.running = true;
	}
}
