/*
 * Contract for sensors that can be registered, unregistered and probed for availability.
 */
package org.normelia.sensors;

public interface ISensor {

	public abstract void register();

	public abstract void unregister();
	
	public abstract boolean isAvailable();
	
	public abstract ISensorValue getValue(float val);

}
