package org.normelia.executors;

import java.util.Observable;

/**
 * Base task which runs in its own thread and notifies its
 * observers when it is done.
 */
public class AbstractTask extends Observable implements Runnable, ITask {

	protected static final String TAG_LOG = "AbstractTask";
	
	protected String taskName;
	protected boolean isFinished = false;
	protected boolean running = false;
	protected boolean concurrent = false;
	
	@Override
	public boolean isFinished() {
		return this.isFinished;
	}

	@Override
	public void run() {
		// Subclasses override run() with the real work. Here the thread's run() only returns,
		// because running is already true.
		startTask();
	}
	
	@Override
	public void stopTask() {
		// Observers are dropped before the task is marked finished, so a task that ends after a
		// stop notifies no one.
		super.deleteObservers();
		isFinished = true;
	}
	
	@Override
	public boolean isConcurrent() {
		return concurrent;
	}
	
	@Override
	public void startTask() {
		if (running)
			return;		
		// The flag is set before the thread starts, so a repeated call from this thread cannot
		// start a second one.
		running = true;
		new Thread(this).start();
    }
	
	@Override
	public boolean hasChanged() {
		return true;
	}

	// Observable delivers only after setChanged (the JDK tests its private flag, not hasChanged),
	// so every notification marks the change first
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
}
