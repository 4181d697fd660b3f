package org.normelia.executors;

/**
 * Interface for load data
 * 
 */
public interface ILoadData {
	
	/**
	 * Loads data method
	 */
	public void loadData();
	
}
