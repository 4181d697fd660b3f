package org.normelia.projection;

import android.graphics.PointF;
import android.opengl.GLU;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Converts between object coordinates and viewport pixels, using the projection and model-view
 * matrices read through mGrabber.
 */
public class Projector {

	// Viewing parameters
	private int mX, mY, mViewWidth, mViewHeight;

	// matrices
	private float[] mMVP = new float[16];
	/**
	 * mMVP is valid only while this flag is true; re-reading either matrix clears it.
	 */
	private boolean mMVPComputed;
	private float[] mV = new float[4];

	private MatrixGrabber mGrabber;
	private GL10 gl;

	public Projector() {
		mGrabber = new MatrixGrabber();
	}

	/**
	 * Set the current view port rectangle
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void setCurrentView(int x, int y, int width, int height) {
		mX = x;
		mY = y;
		mViewWidth = width;
		mViewHeight = height;
	}

	/**
	 * Project object coordinates x,y,z to screen coordinates sx,sy,sz
	 * 
	 * @param sxyz
	 *            object coordinates x,y,z (w read from the following element)
	 * @param off
	 *            offset in sxyz of the object coordinates
	 * @param out
	 *            receives the projected coordinates
	 * @param off2
	 *            offset in out for the three projected coordinates
	 */
	public void project(float[] sxyz, int off, float[] out, int off2) {
		// The product is computed once and reused until getCurrentProjection or
		// getCurrentModelView resets the flag.
		if (!mMVPComputed) {
			// combine the current model view with the previous computed
			// projection matrix
			Matrix.multiplyMM(mMVP, 0, mGrabber.mProjection, 0,
					mGrabber.mModelView, 0);
			mMVPComputed = true;
		}
		Matrix.multiplyMV(mV, 0, mMVP, 0, sxyz, off);
		// Perspective divide: clip x 0.5 with w 2 gives normalized x 0.25.
		float rw = 1.0f / mV[3];
		// Maps normalized -1..1 onto the viewport: normalized 0 with mX 0 and width 800 lands on
		// pixel 400.
		out[off2] = (float) mX + (float) mViewWidth * (mV[0] * rw + 1.0f)
				* 0.5f;
		out[off2 + 1] = (float) mY + (float) mViewHeight * (mV[1] * rw + 1.0f)
				* 0.5f;
		// Depth is mapped from -1..1 to 0..1.
		out[off2 + 2] = (mV[2] * rw + 1.0f) * 0.5f;
	}

	/**
	 * Unproject screen coordinates cx,cy to the x,y object coordinates on the
	 * near clip plane
	 * 
	 * @param cx
	 *            screen x
	 * @param cy
	 *            screen y
	 * @return the x,y object coordinates
	 */
	public PointF unProject(float cx, float cy) {
		if (!mMVPComputed) {
			// combine the current model view with the previous computed
			// projection matrix
			Matrix.multiplyMM(mMVP, 0, mGrabber.mProjection, 0,
					mGrabber.mModelView, 0);
			mMVPComputed = true;
		}
		// Window depth 0 is the near clip plane.
		float[] near = unProjectH(mGrabber.mModelView, mGrabber.mProjection, cx, cy, 0);
		float[] far = unProjectH(mGrabber.mModelView, mGrabber.mProjection, cx, cy, 1);
		return new PointF(near[0], near[1]);
	}
	private float[] unProjectH(float mdlMatrix[], float projMatrix[], float cx, float cy, float cz){
		float[] posV = new float[] { 0, 0, 0, 0 };
		GLU.gluUnProject(cx, cy, cz, mdlMatrix, 0, projMatrix, 0,
				new int[] { mX, mY, mViewWidth, mViewHeight }, 0, posV, 0);
		// Divides by w to turn the homogeneous result into 3D coordinates.
		posV[0] /= posV[3];
		posV[1] /= posV[3];
		posV[2] /= posV[3];
		posV[3] = 1;
		return posV;
	}
	

	/**
	 * Call after the current projection matrix has changed
	 * 
	 * @param gl
	 */
	public void getCurrentProjection(GL10 gl) {
		// Keeps gl so that getCurrentState can re-read both matrices later.
		this.gl = gl;
		mGrabber.getCurrentProjection(gl);
		mMVPComputed = false;
	}

	/**
	 * Call after the current model-view matrix has changed
	 * 
	 * @param gl
	 */
	public void getCurrentModelView(GL10 gl) {
		mGrabber.getCurrentModelView(gl);
		mMVPComputed = false;
	}
	/**
	 * Uses the gl stored by the last getCurrentProjection call, so that call must come first.
	 */
	public void getCurrentState(){
		getCurrentProjection(gl);
		getCurrentModelView(gl);
	}
}
