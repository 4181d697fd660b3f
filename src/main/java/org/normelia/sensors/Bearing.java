/*
 * Wraps one compass bearing float as an ISensorValue.
 */
package org.normelia.sensors;

public class Bearing implements ISensorValue {

	private float bearing;
	
	public Bearing(float bearing) {
		this.bearing = bearing;
	}

	public float getValue() {
		return bearing;
	}

}
