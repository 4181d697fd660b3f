package org.normelia.objects;

/**
 * Test access to MapTileSrf.isMapTileLoaded, which is package-private.
 */
public final class LoadedTiles {

  private LoadedTiles() {
  }

  /** How many of the surface's tiles have their map image loaded. */
  public static int count(MapSurface surface) {
    int n = 0;
    for (MapTileSrf tile : surface.getMapTiles()) {
      if (tile != null && tile.isMapTileLoaded()) {
        n++;
      }
    }
    return n;
  }
}
