/*
 * Computes smooth per-vertex normals for flat float buffers of x, y, z triples. getFaceNormals
 * reads the source as separate triangles of nine floats and files a unit normal for each corner
 * under that corner's position, flipping the winding on every other triangle. getCompNormals then
 * walks the target buffer vertex by vertex, looks up its position and writes the average of the
 * filed normals, or zero when none exist.
 */
package org.normelia.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.normelia.objects.LPoint;

/**
 * Helper methods to deal with vertex buffer and normals.
 *
 */
public class VertexHelper {

    /**
     * Normals come from the triangles of vertexBuffer but are laid out per vertex of indexVertex,
     * so the result has indexVertex's capacity.
     */
    public static FloatBuffer calculateNormVertexBuffer(FloatBuffer indexVertex, FloatBuffer vertexBuffer) {

        return getCompNormals(indexVertex, getFaceNormals(vertexBuffer));
    }

    public static FloatBuffer calculateNormVertexBuffer(FloatBuffer vertexBuffer) {

        return getCompNormals(vertexBuffer, getFaceNormals(vertexBuffer));
    }

    /**
     * Builds a normal buffer with one normal per vertex, averaging the face
     * normals collected for that vertex.
     */
    private static FloatBuffer getCompNormals(FloatBuffer verticesData, Map<LPoint, Set<LPoint>> normals) {

        // Four bytes per float, in a direct buffer with native byte order.
        ByteBuffer nBuffer = ByteBuffer.allocateDirect(verticesData.capacity() * 4);
        nBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer mNormalBuffer = nBuffer.asFloatBuffer();
        // Absolute get is used, so the input's position is left untouched; trailing floats short
        // of a full triple are ignored.
        int length = verticesData.capacity() / 3;
        for (int i = 0;i < length;i++) {
            LPoint p = new LPoint();
            p.x = verticesData.get(i * 3);
            p.y = verticesData.get(i * 3 + 1);
            p.z = verticesData.get(i * 3 + 2);
            Set<LPoint> list = normals.get(p);
            if (list == null) {
                mNormalBuffer.put(0f);
                mNormalBuffer.put(0f);
                mNormalBuffer.put(0f);
            } else {
                LPoint norm = getCompNormExt(list);
                if (norm != null) {
                    mNormalBuffer.put(norm.x);
                    mNormalBuffer.put(norm.y);
                    mNormalBuffer.put(norm.z);
                } else {
                    mNormalBuffer.put(0f);
                    mNormalBuffer.put(0f);
                    mNormalBuffer.put(0f);
                }
            }
        }
        ((Buffer) mNormalBuffer).position(0);
        return mNormalBuffer;
    }

    private static LPoint getCompNormExt(Set<LPoint> list) {

        float x = 0.0f, y = 0.0f, z = 0.0f;
        for (LPoint p : list) {
            x += p.x;
            y += p.y;
            z += p.z;
        }
        LPoint ret = new LPoint();
        // The mean is not renormalised: (1,0,0) and (0,1,0) average to (0.5,0.5,0), length about
        // 0.707. The set is never empty, as putNormExt adds a normal whenever it creates one.
        ret.x = x / list.size();
        ret.y = y / list.size();
        ret.z = z / list.size();
        return ret;
    }

    /**
     * Collects the face normals of each triangle for each of its vertices,
     * alternating the winding order from one triangle to the next.
     */
    private static Map<LPoint, Set<LPoint>> getFaceNormals(FloatBuffer vertexBuffer) {

        Map<LPoint, Set<LPoint>> normals = new HashMap<>();
        int length = vertexBuffer.capacity() / 9;
        boolean clo = true;
        for (int i = 0;i < length;i++) {
            LPoint p0 = new LPoint();
            p0.x = vertexBuffer.get(i * 9);
            p0.y = vertexBuffer.get(i * 9 + 1);
            p0.z = vertexBuffer.get(i * 9 + 2);

            LPoint p1 = new LPoint();
            p1.x = vertexBuffer.get(i * 9 + 3);
            p1.y = vertexBuffer.get(i * 9 + 4);
            p1.z = vertexBuffer.get(i * 9 + 5);

            LPoint p2 = new LPoint();
            p2.x = vertexBuffer.get(i * 9 + 6);
            p2.y = vertexBuffer.get(i * 9 + 7);
            p2.z = vertexBuffer.get(i * 9 + 8);

            // getNormalExt crosses the edges leaving its middle argument, so here it is
            // (p2-p0)×(p1-p0); for p0=(0,0,0), p1=(1,0,0), p2=(0,1,0) that gives (0,0,-1), while
            // the flipped case gives (0,0,1).
            if (clo) {
                LPoint n = getNormalExt(p2, p0, p1);
                putNormExt(normals, p0, n);
            } else {
                LPoint n = getNormalExt(p1, p0, p2);
                putNormExt(normals, p0, n);
            }

            // The three corners of one triangle use the same cyclic order, so all of them get the
            // same face normal.
            if (clo) {
                LPoint n = getNormalExt(p0, p1, p2);
                putNormExt(normals, p1, n);
            } else {
                LPoint n = getNormalExt(p2, p1, p0);
                putNormExt(normals, p1, n);
            }

            if (clo) {
                LPoint n = getNormalExt(p1, p2, p0);
                putNormExt(normals, p2, n);
            } else {
                LPoint n = getNormalExt(p0, p2, p1);
                putNormExt(normals, p2, n);
            }
            // Flipping per triangle reverses the normal's sign for every second triangle.
            clo = !clo;
        }
        return normals;
    }

    private static void putNormExt(Map<LPoint, Set<LPoint>> normals, LPoint p, LPoint n) {

        Set<LPoint> list = normals.get(p);
        if (list == null) {
            list = new HashSet<>();
            normals.put(p, list);
        }
        // Equal normals at one position are kept once under LPoint's equality, so the average
        // weighs distinct normals, not triangles.
        list.add(n);
    }

    /**
     * Calculate normal unit vector which is perpendicular to the triangle.
     */
    private static LPoint getNormalExt(LPoint first, LPoint second, LPoint third) {

        float[] a = {first.x - second.x, first.y - second.y, first.z - second.z};
        float[] b = {third.x - second.x, third.y - second.y, third.z - second.z};
        LPoint n = new LPoint();
        n.x = a[1] * b[2] - a[2] * b[1];
        n.y = a[2] * b[0] - a[0] * b[2];
        n.z = a[0] * b[1] - a[1] * b[0];
        float len = (float) Math.sqrt(n.x * n.x + n.y * n.y + n.z * n.z);
        // A zero-area triangle (coincident or collinear points) has no direction: its normal
        // stays (0,0,0) instead of NaN, which would spread to every vertex sharing it.
        if (len != 0) {
            n.x /= len;
            n.y /= len;
            n.z /= len;
        }
        // -0.0f == 0.0f holds, so this turns negative zero into positive zero, keeping normals
        // that differ only in a zero's sign from comparing unequal where equality, like
        // Float.equals, tells them apart.
        if (n.x == -0.0f) {
            n.x = 0.0f;
        }
        if (n.y == -0.0f) {
            n.y = 0.0f;
        }
        if (n.z == -0.0f) {
            n.z = 0.0f;
        }
        return n;
    }
}
