/*
 * Callback with one method for an allow answer and one for deny.
 */
package org.normelia.views;

public interface IDwlSrtmDialog {

	void onAllow();
	
	void onDeny();
}
