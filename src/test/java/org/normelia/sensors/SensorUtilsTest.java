package org.normelia.sensors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SensorUtilsTest {

	@Test
	public void aTurnAcrossPiKeepsTheDirectionOfTheTurn() {
		assertEquals(1f, SensorUtils.getDeltaCorrAzimuth(1f, 2f), 1e-6f);
		// 3 to -3 passes through pi turning on the same way: +0.28; and back: -0.28
		float across = 2f * (float) Math.PI - 6f;
		assertEquals(across, SensorUtils.getDeltaCorrAzimuth(3f, -3f), 1e-6f);
		assertEquals(-across, SensorUtils.getDeltaCorrAzimuth(-3f, 3f), 1e-6f);
	}
}
