package org.normelia.projection;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the projection and model-view matrices read by Projector. The renderer draws with
 * OpenGL ES 2.0, which has no GL10 matrix stacks to read, so the getters leave the arrays as they
 * are.
 */
public class MatrixGrabber {

	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	public void getCurrentProjection(GL10 gl) {
	}

	public void getCurrentModelView(GL10 gl) {
	}
}
