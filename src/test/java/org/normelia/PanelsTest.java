/*
 * Drives the map screen's one slider panel in its two uses: the elevation exaggeration panel
 * opened from the settings screen, and the brightness and contrast panel opened from the menu. A
 * flat elevation file is written before launch so the tile meshes have a measurable height, which
 * is read from a tile's vertex buffer by reflection. Stored values are read straight from the
 * shared preferences file after each confirm. Settings are opened and closed through the helpers
 * of SettingsTest.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.MapTileSrf;
import org.normelia.prefs.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7 and 21: the elevation exaggeration panel opened from the settings screen, and the
 * brightness / contrast panel of the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

  @Test
  public void exaggerationAndBrightnessPanelsStoreTheirValues() throws Exception {
    // Prepared but not launched yet, so the elevation file below already exists when the activity
    // starts loading the map.
    AppRun app = AppRun.prepare();
    // flat SRTM ground 1000 m high around the start position
    File srtm = new File(RuntimeEnvironment.getApplication().getFilesDir(), "srtm");
    srtm.mkdirs();
    // DataOutputStream writes big-endian shorts; 1201 × 1201 samples of 1000 give one flat file
    // covering the start position.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(srtm, "N45E011.hgt")))) {
      for (int i = 0; i < 1201 * 1201; i++) {
        out.writeShort(1000);
      }
    }
    app.launch(new Intent(Intent.ACTION_MAIN));
    try {
      NormeLiaActivity main = app.activity;
      // Any tile will do, as the ground is flat everywhere in this file.
      MapTileSrf tile = main.getMapView().getModel().getMapTiles().get(14);
      // Baseline height with the factor in place at launch.
      float z = height(tile);
      assertTrue(z > 0);

      // the settings item returns to the map, which shows the exaggeration panel
      SettingsActivity s = SettingsTest.openSettings(app);
      SettingsTest.click(s, "mapElevationExaggeration");
      SettingsTest.back(app, s);
      View panel = main.findViewById(R.id.brightCtrl);
      assertEquals(View.VISIBLE, panel.getVisibility());
      assertEquals(main.getString(R.string.lbl_elevation_exaggeration),
          ((TextView) main.findViewById(R.id.textView2)).getText().toString());
      SeekBar bar = main.findViewById(R.id.lightBar);
      bar.setProgress(25);
      // Height scales linearly with the factor: it goes from 1.5 to 2.5 here, so the same vertex
      // must read z × 2.5 / 1.5 (z = 1.5 becomes 2.5), within a tolerance relative to z.
      assertEquals(z * 2.5f / 1.5f, height(tile), z * 1e-3);
      main.findViewById(R.id.b_confirm).performClick();
      assertEquals(View.INVISIBLE, panel.getVisibility());
      assertEquals(2.5f, stored("mapElevationFactor"), 1e-6);

      // brightness and contrast: each change applies live, confirm stores both
      app.select(R.id.menu_brightness);
      assertEquals(View.VISIBLE, panel.getVisibility());
      // The new brightness is readable before confirm, so a slider change applies at once.
      bar.setProgress(120);
      assertEquals(0.8f, Preferences.getInstance().getMapBrightness(), 1e-6);
      ((SeekBar) main.findViewById(R.id.contrastBar)).setProgress(200);
      main.findViewById(R.id.b_confirm).performClick();
      assertEquals(0.8f, stored("mapBrightness1"), 1e-6);
      // Contrast is stored as progress / 150, so progress 200 gives about 1.333.
      assertEquals(200 / 150f, stored("mapContrast"), 1e-6);
      app.select(R.id.menu_brightness);
      // Defaults resets both sliders; only the following confirm stores 0.7 and 1.2.
      main.findViewById(R.id.b_defaults).performClick();
      main.findViewById(R.id.b_confirm).performClick();
      assertEquals(0.7f, stored("mapBrightness1"), 1e-6);
      assertEquals(1.2f, stored("mapContrast"), 1e-6);

      // without the internal shader the entry only explains itself
      s = SettingsTest.openSettings(app);
      // Toggles the internal shader preference off, after which the brightness entry shows only a
      // toast.
      SettingsTest.click(s, "internalShader");
      SettingsTest.back(app, s);
      app.select(R.id.menu_brightness);
      assertEquals(main.getString(R.string.feature_for_internal_shader), ShadowToast.getTextOfLatestToast());
    } finally {
      app.stop();
    }
  }

  /**
   * Reads the shared preferences file itself rather than the Preferences object, so only values
   * actually written count; a missing key reads 0.
   */
  private static float stored(String key) {
    return RuntimeEnvironment.getApplication().getSharedPreferences("org.normelia_preferences", 0).getFloat(key, 0);
  }

  /** Height of the first vertex of the tile's mesh. */
  private static float height(MapTileSrf tile) throws Exception {
    // The buffer field is private, so it is reached by reflection.
    Field f = MapTileSrf.class.getDeclaredField("mFVertexBuffer");
    f.setAccessible(true);
    // get(2) is an absolute read of the third float and leaves the buffer's position untouched.
    return ((FloatBuffer) f.get(tile)).get(2);
  }
}
