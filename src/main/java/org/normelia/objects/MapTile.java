package org.normelia.objects;

/**
 * Address of one map tile: zoom level (the Ozi level for Ozi maps), column x and row y.
 */
public class MapTile {

    private final int zoomLevel;
    private final int x;
    private final int y;

    public MapTile(int zoomLevel, int x, int y) {
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "MapTile [zoomLevel=" + zoomLevel + ", x=" + x + ", y=" + y + "]";
    }
}
