/*
 * Pairs a drawing canvas with the GPoint at its upper-left corner, so drawing code can get both
 * from one object.
 */
package org.normelia.objects;

import android.graphics.Canvas;

public class CanvasContext {
    private Canvas canvas;
    private GPoint leftUpPoint;

    public CanvasContext(Canvas pCanvas, GPoint pLeftUpPoint) {
        canvas = pCanvas;
        leftUpPoint = pLeftUpPoint;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public GPoint getLeftUpPoint() {
        return leftUpPoint;
    }
}
