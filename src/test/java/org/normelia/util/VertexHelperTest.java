package org.normelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

	@Test
	public void aZeroAreaTriangleLeavesItsNeighboursNormalsUsable() {
		// the strip's second triangle repeats a vertex: no area, no direction of its own
		FloatBuffer faces = FloatBuffer.wrap(new float[]{
				0, 0, 0, 1, 0, 0, 0, 1, 0,
				1, 0, 0, 0, 1, 0, 0, 1, 0});
		FloatBuffer vertices = FloatBuffer.wrap(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0});

		FloatBuffer normals = VertexHelper.calculateNormVertexBuffer(vertices, faces);

		// each vertex keeps the direction of the real triangle's normal (0,0,-1)
		for (int i = 0; i < 9; i++) {
			assertFalse("normal " + i, Float.isNaN(normals.get(i)));
			assertEquals(i % 3 == 2, normals.get(i) < 0);
		}
	}
}
