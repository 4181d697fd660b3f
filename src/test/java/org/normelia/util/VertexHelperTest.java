package org.normelia.util;

import static org.junit.Assert.assertEquals;

import java.nio.FloatBuffer;

import org.junit.Test;

public class VertexHelperTest {

	@Test
	public void verticesOfAFlatStripGetTheSharedUnitNormal() {
		// two triangles of a strip in the z = 0 plane, looked up by value through LPoint keys
		FloatBuffer faces = FloatBuffer.wrap(new float[]{
				0, 0, 0, 1, 0, 0, 0, 1, 0,
				1, 0, 0, 0, 1, 0, 1, 1, 0});
		FloatBuffer vertices = FloatBuffer.wrap(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0});

		FloatBuffer normals = VertexHelper.calculateNormVertexBuffer(vertices, faces);

		for (int i = 0; i < 4; i++) {
			assertEquals(0f, normals.get(i * 3), 1e-6f);
			assertEquals(0f, normals.get(i * 3 + 1), 1e-6f);
			assertEquals(-1f, normals.get(i * 3 + 2), 1e-6f);
		}
	}
}
