/*
 * Declares a connectivity check and a setter for the connection type.
 */
package org.normelia.providers;

public interface INetworkAvailability {
	boolean isNetworkAvailable();
	void setConnectivityType(int conType);
}
