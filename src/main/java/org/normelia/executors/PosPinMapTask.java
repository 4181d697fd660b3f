/*
 * Calls MapSurface.preUpdateDPointZ on the new thread that the inherited startTask creates, then
 * marks the task finished and notifies observers, even if the update throws.
 */
package org.normelia.executors;

import android.util.Log;

import org.normelia.objects.MapSurface;

/**
 * This is a task to update position pin elevation in the background.
 *
 */
public class PosPinMapTask extends AbstractTask implements ITask {

	private MapSurface mapSurface;
	
	public PosPinMapTask(final MapSurface mSrf) {
		super();
		this.mapSurface = mSrf;
		super.taskName = this.getClass().getSimpleName();
	}

	@Override
	public void run() {
		Log.d(TAG_LOG, "started task "
				+ taskName);
		try {
			if (!isFinished) {
				this.mapSurface.preUpdateDPointZ();
			}
		} finally {
			isFinished = true;
			Log.d(TAG_LOG, "finished task "
					+ taskName);
			PosPinMapTask.super.notifyObservers();
		}
	}

}
