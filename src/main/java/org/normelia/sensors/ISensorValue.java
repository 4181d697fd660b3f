/*
 * Single float reading exposed by sensor value objects such as Bearing.
 */
package org.normelia.sensors;

public interface ISensorValue {

	public float getValue();
	
}
