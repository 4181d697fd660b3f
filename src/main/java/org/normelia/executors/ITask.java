package org.normelia.executors;

/**
 * Interface for tasks
 * 
 */
public interface ITask {
	
	/**
	 * 
	 * @return true when task is finished
	 */
	public boolean isFinished();
	
	/**
	 * Starts task if is not running
	 */
	public void startTask();
	
	/**
	 * Stops task
	 */
	public void stopTask();
	
	/**
	 * This is for make sure that the task must run in separate thread
	 * @return true when task must run as single thread
	 */
	public boolean isConcurrent();
	
	
	/**
	 * This is the body a started task executes on its own thread.
	 */
	public void run();

}
