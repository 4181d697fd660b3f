package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.normelia.objects.GPoint;
import org.normelia.objects.LoadedTiles;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTile;
import org.normelia.prefs.Preferences;
import org.normelia.providers.MapsForgeTileLoader;
import org.normelia.util.FilePaths;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A mapsforge map opened from the offline list is drawn with the render themes chosen from the
 * menu. Real pixels need native graphics; kept alone in its class (one JVM per class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsForgeThemeTest {

  @Test
  public void mapsforgeMapIsRenderedWithTheChosenRenderTheme() throws Exception {
    AppRun app = MapSourcesTest.openArea();
    try {
      MapSurface s = app.renderer.getMapSurface();
      GPoint pos = s.getCurrentPos();
      assertEquals(46.5, pos.getLatitude(), 1e-3);
      assertEquals(11.33, pos.getLongitude(), 1e-3);
      assertTrue(app.menu().findItem(R.id.menu_render_theme).isVisible());
      // no theme unpacked yet: mapsforge's own default theme draws the map
      assertEquals(36, LoadedTiles.count(s));
      assertEquals(0xfff7f7f7, centrePixel(s)); // #f8f8f8 of the default theme

      // first use: the themes are unpacked from the assets, no list yet
      app.select(R.id.menu_render_theme);
      File themes = FilePaths.getMapStylesDir();
      for (int i = 0; i < 600 && !new File(themes, "andromaps_cycle.xml").exists(); i++) {
        Thread.sleep(50);
      }
      app.select(R.id.menu_render_theme);
      MapSourcesTest.choose(app, NormeLiaActivity.REQUEST_CH_RENDER_THEME, new String[] {"andromaps_cycle.xml"}, "andromaps_cycle.xml");
      app.waitLoaded();
      assertEquals(36, LoadedTiles.count(s));
      assertEquals(0xfff7f3ef, centrePixel(s)); // #f8f4f0 of the theme, in RGB 565

      Files.write(new File(themes, "dark.xml").toPath(),
          "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#203040\"/>".getBytes());
      app.select(R.id.menu_render_theme);
      MapSourcesTest.choose(app, NormeLiaActivity.REQUEST_CH_RENDER_THEME, new String[] {"andromaps_cycle.xml", "dark.xml"}, "dark.xml");
      app.waitLoaded();
      assertEquals("dark.xml", Preferences.getInstance().getString("renderTheme", null));
      assertEquals(36, LoadedTiles.count(s));
      assertEquals(0xff213042, centrePixel(s));
    } finally {
      app.stop();
    }
  }

  /** The centre pixel of the mapsforge tile under the map centre. */
  private static int centrePixel(MapSurface s) {
    GPoint pos = s.getCurrentPos();
    MapTile tile = new MapTile(14, (int) MercatorProjection.longitudeToTileX(pos.getLongitude(), (byte) 14),
        (int) MercatorProjection.latitudeToTileY(pos.getLatitude(), (byte) 14));
    return ((MapsForgeTileLoader) s.getTileProvider().getTileLoader()).loadTile(tile).getPixel(128, 128);
  }
}
