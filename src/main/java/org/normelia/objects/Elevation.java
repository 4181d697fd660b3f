/*
 * Holds two elevation values fixed at construction, a plain one and one named pj, read through
 * getters.
 */
package org.normelia.objects;

public class Elevation {

    private float elevation;
    private float pjElevation;

    public Elevation(float pEle, float pPjEle) {
        elevation = pEle;
        pjElevation = pPjEle;
    }

    public float getElevation() {
        return elevation;
    }

    public float getPjElevation() {
        return pjElevation;
    }
}
