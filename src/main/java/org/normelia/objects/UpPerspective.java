package org.normelia.objects;

import java.util.Observable;

import org.normelia.util.Helper;

/**
 * Camera that keeps the eye at distance eyeDistance from the origin. Every eye change goes through
 * updateEyePos, so observers get the new position.
 */
public class UpPerspective extends Observable implements IMapPerspective {
	public static float	D_MED;
	private static final String		TAG_LOG	= "MapPerspective";
	private static float			MIN_EYE_DISTANCE;
	private static float			MAX_EYE_DISTANCE;

	private static float			ZOOM_STEP;

	private LPoint					eyePos;
	private float					eyeDistance;
	private float					tilt;
	private float					rotation;
	private float					roll;

	private MapRenderContext		renderContext;

	/**
	 * 
	 * @param mapRenderContext
	 */
	public UpPerspective(final MapRenderContext mapRenderContext) {
		// Starts just inside -PI/2, the lowest tilt that setmA keeps and checkmA accepts.
		this.tilt = -1.5706964F;
		this.eyePos = new LPoint();
		this.renderContext = mapRenderContext;
		// These limits are static but assigned here, so each new instance resets the values shared
		// by all instances.
		MIN_EYE_DISTANCE = 200;
		D_MED = 500;
		MAX_EYE_DISTANCE = 1400;
		ZOOM_STEP = 200;
		this.eyeDistance = D_MED;
		updateEyePos();
	}

	@Override
	public LPoint getEyePos() {
		return eyePos;
	}

	/**
	 * The focus point: the origin, which the eye circles.
	 */
	@Override
	public LPoint getTgPos() {
		return new LPoint();
	}

	/**
	 * decreases the distance between eye and focus point.
	 */
	@Override
	public void zoomIn() {
		final float tmpEyeDistance = eyeDistance - ZOOM_STEP;
		// A step that would reach or pass the minimum is refused, not clamped. With the defaults
		// 500 goes to 300, and 300 stays because 100 <= 200.
		if (tmpEyeDistance <= MIN_EYE_DISTANCE) {
			return;
		}
		eyeDistance = tmpEyeDistance;
		updateEyePos();
	}

	/**
	 * default eye distance from focus point is D_MED. As user adjusts zoom
	 * distance increases or decreases by factor <code>times</code>.
	 */
	@Override
	public float zoom(final float times) {
		// The factor is absolute, relative to D_MED, not cumulative. The returned factor reflects
		// clamping: times 4 gives 2000, which is clamped to 1400 and returns 2.8.
		eyeDistance = D_MED * times;
		if (eyeDistance <= MIN_EYE_DISTANCE) {
			eyeDistance = MIN_EYE_DISTANCE;
		}
		if (eyeDistance >= MAX_EYE_DISTANCE) {
			eyeDistance = MAX_EYE_DISTANCE;
		}
		updateEyePos();
		return (eyeDistance / D_MED);

	}

	/**
	 * increases the distance between eye and focus point.
	 */
	@Override
	public void zoomOut() {
		final float tmpEyeDistance = eyeDistance + ZOOM_STEP;
		// Also refused rather than clamped: steps from 500 stop at 1300, since 1500 >= 1400.
		if (tmpEyeDistance >= MAX_EYE_DISTANCE) {
			return;
		}
		eyeDistance = tmpEyeDistance;
		updateEyePos();
	}

	/**
	 * returns the value of the angle that determines the up-down look
	 * @return value of the angle that determines the up-down look
	 */
	@Override
	public float getmA() {
		return tilt;
	}

	/**
	 * set the value of the angle that determines the up-down look
	 */
	@Override
	public void setmA(float lTilt) {
		tilt = lTilt;
		// Non-negative tilts become 0.01 and tilts below -PI/2 become -1.5550884. checkmA is
		// stricter than this.
		if (tilt >= 0.0F) {
			tilt = 0.01F;
		}
		if (tilt < -1.5707963267948966D) {
			tilt = -1.5550884F;
		}
		updateEyePos();
	}

	/**
	 * returns the value of the rotation angle around OZ axis
	 * @return rotation angle around OZ axis
	 */
	@Override
	public float getmB() {
		return rotation;
	}

	/**
	 * set the value of the rotation around OZ axis
	 * @param lRotation
	 */
	@Override
	public void setmB(float lRotation) {
		rotation = lRotation;
		updateEyePos();
	}
	
	/**
	 * sets the rotation around OZ axis to PI plus the given angle
	 * 
	 * @param lRotation
	 *            rotation angle
	 */
	@Override
	public void setmB1(float lRotation) {
		rotation = (float) Math.PI + lRotation;
		updateEyePos();
	}

	/**
	 * Setter of the animated property "mB" (SensorCompass): the value is an azimuth, the rotation
	 * its negative.
	 */
	public void setMB(float azimuth) {
		setmB(-azimuth);
	}

	/**
	 * Setter of the animated property "mB1" (SensorCompass): the value is an azimuth shifted by PI,
	 * so the rotation becomes PI minus it.
	 */
	public void setMB1(float azimuth) {
		setmB1(-azimuth);
	}
	
	@Override
	public float getmC() {
		return roll;
	}

	@Override
	public void setmC(float lRoll) {
		// Roll is only stored. It does not move the eye or call updateEyePos.
		roll = lRoll;
	}

	/**
	 * get Eye distance from scene
	 * 
	 * @return the eyeDistance
	 */
	@Override
	public float getdEye() {
		return eyeDistance;
	}

	private void updateEyePos() {
		// eye lies on the -OY axis, rotated around OX by tilt and then around OZ
		eyePos.x = 0;
		eyePos.y = -1 * eyeDistance;
		eyePos.z = 0;
		Helper.rotateOx(eyePos, tilt);
		Helper.rotateOz(eyePos, rotation);
		notifyObservers("DOR");
	}

	/**
	 * calculates the current bearing, Y axis is upward from center of screen
	 * 
	 * @return bearing in radians
	 */
	@Override
	public float getCrtBd(final float x, final float y, final int width,
			final int height) {
		// Angle of (x, y) around the screen centre, built quadrant by quadrant so the result runs
		// from 0 up to 2 PI. width / 2 is integer division, so width 201 gives a centre of 100.
		// Example: width 200, height 100 and point (150, 100) give atan(50 / 50) = PI / 4.
		double gamma = 0;
		if ((x >= (width / 2)) && (y >= (height / 2))) {
			gamma = Math.atan((y - (height / 2)) / (x - (width / 2)));
		} else if ((x < (width / 2)) && (y >= (height / 2))) {
			gamma = Math.atan(((width / 2) - x) / (y - (height / 2)))
					+ (Math.PI / 2);
		} else if ((x < (width / 2)) && (y < (height / 2))) {
			gamma = Math.atan(((height / 2) - y) / ((width / 2) - x))
					+ Math.PI;
		} else {
			gamma = Math.atan((x - (width / 2)) / ((height / 2) - y))
					+ ((Math.PI * 3) / 2);
		}
		return (float) gamma;
	}

	/**
	 * tilt values must be between -PI / 2 and -0.2
	 */
	@Override
	public boolean checkmA(float lTilt) {
		if ((lTilt >= (-1.0f * (Math.PI / 2)))
				&& (lTilt <= -0.200D)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasChanged() {
		return true;
	}

	/**
	 * Observable delivers only after setChanged (the JDK tests its private flag, not hasChanged),
	 * so every notification marks the change first.
	 */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
		
}
