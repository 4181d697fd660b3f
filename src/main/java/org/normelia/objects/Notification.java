/*
 * Holds the string codes sent to observers to request rendering, a redraw, a progress bar change
 * or a statistics update.
 */
package org.normelia.objects;

/**
 * Notifications that can be send to observer
 * 
 */
public class Notification {
	public static final String DO_RENDERING = "DOR";
	public static final String MAP_REDRAW = "MDR";
	public static final String SET_PROGRESS_BAR_ACTIVE = "PBA";
	public static final String SET_PROGRESS_BAR_INACTIVE = "PBI";
	public static final String UPDATE_STATISTICS = "UPDATE_STATISTICS";	
}
