package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.executors.PrepGeoNamesDataTask;
import org.normelia.executors.RenderMapTask;
import org.normelia.executors.TaskQueue;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.prefs.Preferences;
import org.normelia.tracking.POIPoint;
import org.normelia.util.FilePaths;
import org.normelia.util.gui.ProgressDialogBar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the geo names entry downloads the country dump, parses it into geo_names/<CC>.db, and the
 * names of the chosen feature classes show on the redrawn map as "poi_geo" POIs.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoNamesTest {

  /** Sorted names of the "poi_geo" map objects of the surface's tiles, and "mesh" per built mesh. */
  private static List<String> geoPois(MapSurface surface) throws Exception {
    Field objs = MapTileSrf.class.getDeclaredField("mapObjs");
    Field model = MapTileSrf.class.getDeclaredField("modelLoaded");
    objs.setAccessible(true);
    model.setAccessible(true);
    List<String> names = new ArrayList<>();
    for (MapTileSrf tile : surface.getMapTiles()) {
      if (model.getBoolean(tile)) {
        names.add("mesh");
      }
      List<?> list = (List<?>) objs.get(tile);
      synchronized (list) {
        for (Object o : list) {
          if (o instanceof POIPoint && POIPoint.POI_TYPE_GEO.equals(((POIPoint) o).getType())) {
            names.add(((POIPoint) o).getName());
          }
        }
      }
    }
    Collections.sort(names);
    return names;
  }

  @Test
  public void geoNamesEntryDownloadsTheCountryAndShowsTheChosenClassesAsPois() throws Exception {
    AppRun app = AppRun.prepare();
    try {
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
          .putString(Preferences.PREFS_GEO_COUNTRY_CODE, "ZZ").putString(Preferences.PREFS_GEO_FEATURE_CLASSES, "P").commit();
      File dump = new File(app.serverRoot, "export/dump");
      dump.mkdirs();
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dump, "ZZ.zip")))) {
        zip.putNextEntry(new ZipEntry("ZZ.txt"));
        // id, name, asciiname, alternatenames (may be empty), lat, lon, class, code, country; near
        // the start position 45.827362 N 11.7728 E
        zip.write(("1\tAlpha\tAlpha\t\t45.83\t11.78\tP\tPPL\tZZ\n"
            + "2\tBeta\tBeta\tB1,B2\t45.82\t11.77\tT\tMT\tZZ\n"
            + "3\tGamma\tGamma\tG1\t45.825\t11.765\tP\tPPL\tZZ\n").getBytes(StandardCharsets.UTF_8));
      }
      app.launch(new Intent(Intent.ACTION_MAIN));
      MapSurface surface = app.renderer.getMapSurface();
      // no names yet; the tiles' loader threads asked for the provider at once and all built their mesh
      assertEquals(Collections.nCopies(36, "mesh"), geoPois(surface));

      app.select(R.id.menu_geo_names);
      for (int i = 0; i < 300 && geoPois(surface).size() <= 36; i++) {
        Thread.sleep(100);
        app.waitLoaded();
      }
      assertTrue(new File(FilePaths.getGeoNamesDir(), "ZZ.db").exists());
      assertFalse(new File(FilePaths.getGeoNamesDir(), "ZZ.zip").exists());
      // class P only; Alpha's empty alternate names keep its fields in place
      assertEquals(List.of("Alpha", "Gamma"), geoPois(surface).subList(0, 2));

      // the entry's queue ends once its render task has run
      MapRenderContext context = app.renderer.getMapModel().getRenderContext();
      TaskQueue queue = new TaskQueue();
      queue.addTask(new PrepGeoNamesDataTask("ZZ", context));
      queue.addTask(new RenderMapTask(context, new ProgressDialogBar(app.activity)));
      queue.startTask();
      RecordTrackTest.waitFor(() -> !queue.isRunning());
      // on a closing screen the task has nothing to do, and ends
      app.activity.finish();
      PrepGeoNamesDataTask closing = new PrepGeoNamesDataTask("ZZ", context);
      closing.startTask();
      closing.stopTask();
      assertTrue(closing.isFinished());
    } finally {
      app.stop();
    }
  }
}
