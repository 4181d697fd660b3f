package org.normelia.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Detects two-finger rotation. On every move with two fingers down the listener is called, and
 * getAngle gives the turn since the previous move.
 */
public class RotationGestureDetector {

	private static final int INVALID_POINTER_ID = -1;

	public interface OnRotationGestureListener {
		boolean OnRotation(RotationGestureDetector rotationDetector);
	}

	private OnRotationGestureListener listener;
	private int ptrID1 = INVALID_POINTER_ID;
	private int ptrID2 = INVALID_POINTER_ID;
	private float prevLineAngle;
	private float angle;

	/**
	 * The event coordinates are already relative to the view, so the view itself is not needed.
	 */
	public RotationGestureDetector(OnRotationGestureListener listener, View view) {
		this.listener = listener;
	}

	/**
	 * Radians the finger line turned since the previous move: previous minus current angle in
	 * screen coordinates (y down), so a clockwise turn on screen is negative.
	 */
	public float getAngle() {
		return angle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			ptrID1 = event.getPointerId(event.getActionIndex());
			ptrID2 = INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (ptrID1 != INVALID_POINTER_ID && ptrID2 == INVALID_POINTER_ID) {
				ptrID2 = event.getPointerId(event.getActionIndex());
				prevLineAngle = lineAngle(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
				float current = lineAngle(event);
				float delta = prevLineAngle - current;
				// Crossing the ±π seam of atan2 must not read as a full turn.
				if (delta > Math.PI) {
					delta -= 2 * Math.PI;
				} else if (delta < -Math.PI) {
					delta += 2 * Math.PI;
				}
				angle = delta;
				prevLineAngle = current;
				listener.OnRotation(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left down becomes the first one, and a new second finger starts a new
			// rotation.
			int upId = event.getPointerId(event.getActionIndex());
			if (upId == ptrID1) {
				ptrID1 = ptrID2;
				ptrID2 = INVALID_POINTER_ID;
			} else if (upId == ptrID2) {
				ptrID2 = INVALID_POINTER_ID;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			ptrID1 = INVALID_POINTER_ID;
			ptrID2 = INVALID_POINTER_ID;
			break;
		default:
			break;
		}
		return true;
	}

	private float lineAngle(MotionEvent event) {
		int i1 = event.findPointerIndex(ptrID1);
		int i2 = event.findPointerIndex(ptrID2);
		return (float) Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1));
	}
}
