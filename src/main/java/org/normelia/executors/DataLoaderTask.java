package org.normelia.executors;

import android.util.Log;

import org.normelia.views.NormeLiaView;

/**
 * This is a task to load data in the background.
 * 
 */
public class DataLoaderTask extends AbstractTask implements ITask {

	private ILoadData dataObject;
	
	/**
	 * Creates task to load data in the background.
	 * @param dataObj A object implements ILoadData interface: it will load the data.
	 * @param mapView view notified when loading is finished
	 * @see {@link ILoadData}
	 */
	public DataLoaderTask(final ILoadData dataObj,
			final NormeLiaView mapView) {
		super();
		this.dataObject = dataObj;
		// The view is the only observer at construction. stopTask() removes it.
		super.addObserver(mapView);
		super.taskName = this.getClass().getSimpleName();
	}

	@Override
	public void run() {
		Log.d(TAG_LOG, "started task "
				+ taskName);
		try {
			if (!isFinished && dataObject != null) {
				dataObject.loadData();
			}
		} finally {
			// The loader reference is dropped even on failure. A second run then skips loading but
			// still notifies.
			this.dataObject = null;			
			isFinished = true;
			// Observers receive the string "DOR" as the update argument.
			super.notifyObservers("DOR");
			Log.d(TAG_LOG, "finished task "
					+ taskName);
		}
	}
	
	
}
