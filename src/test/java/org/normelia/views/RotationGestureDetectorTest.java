/*
 * Drives RotationGestureDetector with synthetic MotionEvents and records every angle its listener
 * reports. Finger 0 stays at the origin while finger 1 lands on the positive x axis and then moves
 * twice, a quarter of a half-turn each time. The test expects one callback per move, each holding
 * the change since the previous event rather than a running total.
 */
package org.normelia.views;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotationGestureDetectorTest {

	/** An event with finger 0 at the origin and finger 1 at (x1, y1). */
	private static MotionEvent event(int action, int pointers, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indices, so index 1 always means finger 1.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
		}
		// Unset coordinates stay zero, which keeps finger 0 at the origin and the one-finger event
		// at (0, 0).
		if (pointers > 1) {
			coords[1].x = x1;
			coords[1].y = y1;
		}
		// Times, meta and button state, device, edge flags, source and flags are all zero; only
		// the action, pointer count and coordinates change between calls.
		return MotionEvent.obtain(0, 0, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void angleIsPerMoveChangeAndClockwiseOnScreenIsNegative() {
		final List<Float> angles = new ArrayList<Float>();
		RotationGestureDetector detector = new RotationGestureDetector(
				new RotationGestureDetector.OnRotationGestureListener() {
					@Override
					public boolean OnRotation(RotationGestureDetector d) {
						angles.add(d.getAngle());
						return true;
					}
				}, new View(RuntimeEnvironment.getApplication()));

		detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 0, 0));
		// The pointer index is packed into the action bits, so this reads as index 1 going down at
		// (100, 0), with the line between fingers along +x.
		detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100, 0));
		// finger 1 turns clockwise on screen (y down): 0 -> 45 -> 90 degrees
		detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2, 100, 100));
		detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2, 0, 100));

		// Two entries means the down events gave no callback and each move gave one.
		assertEquals(2, angles.size());
		// Both moves turn 45 degrees, so the second value is again -π/4 and not -π/2; clockwise on
		// a y-down screen comes out negative.
		assertEquals(-Math.PI / 4, angles.get(0), 1e-5);
		assertEquals(-Math.PI / 4, angles.get(1), 1e-5);
	}
}
