package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.providers.ElevLoader;
import org.normelia.util.FilePaths;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Job: "download elevation" fetches the position's SRTM archive through the DownloadManager (the
 * test does the host service's part), unpacks it into srtm/ and the redrawn mesh has heights.
 */
@RunWith(RobolectricTestRunner.class)
public class ElevationTest {

  /** Writes a 3" HGT grid (1201 x 1201 big-endian int16) rising one metre per sample east and south. */
  static void writeHgt(OutputStream out) throws IOException {
    DataOutputStream d = new DataOutputStream(new BufferedOutputStream(out));
    for (int i = 0; i < 1201 * 1201; i++) {
      d.writeShort(i / 1201 + i % 1201);
    }
    d.flush();
  }

  /** Height span of the grid points of the surface's meshes; 0 when flat. */
  static float relief(MapSurface surface) {
    float min = Float.MAX_VALUE;
    float max = -Float.MAX_VALUE;
    for (MapTileSrf tile : surface.getMapTiles()) {
      for (GPoint[] row : tile == null || tile.getGridPoints() == null ? new GPoint[0][] : tile.getGridPoints()) {
        for (GPoint g : row) {
          min = g == null ? min : Math.min(min, g.getElevation());
          max = g == null ? max : Math.max(max, g.getElevation());
        }
      }
    }
    return max < min ? 0 : max - min;
  }

  @Test
  public void downloadElevationUnpacksTheAreaZipAndGivesTheMeshItsHeights() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      MapSurface surface = app.renderer.getMapSurface();
      assertEquals(14, surface.getZoomLevel());
      assertEquals(0f, relief(surface), 0f);
      // 45.83 N 11.77 E lies in N45E011.hgt, served in the archive of band L, zone 32
      File dem3 = new File(app.serverRoot, "dem3");
      dem3.mkdirs();
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dem3, "L32.zip")))) {
        zip.putNextEntry(new ZipEntry("L32/N45E011.hgt"));
        writeHgt(zip);
      }

      app.select(R.id.menu_dwl_elev);
      // the DownloadManager host's part; the shadow numbers requests from 0 here
      ShadowDownloadManager dm = shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
      for (int i = 0; i < 300 && dm.getRequestCount() == 0; i++) {
        Thread.sleep(100);
      }
      ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
      assertEquals("http://www.viewfinderpanoramas.org/dem3/L32.zip", request.getUri().toString());
      File destination = new File(request.getDestination().getPath());
      destination.getParentFile().mkdirs();
      try (InputStream in = new URL(request.getUri().toString()).openStream()) {
        Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
      app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

      for (int i = 0; i < 300 && relief(surface) == 0; i++) {
        Thread.sleep(100);
        app.waitLoaded();
      }
      assertEquals(2884802, new File(FilePaths.getSrtmDir(), "N45E011.hgt").length());
      assertFalse(new File(FilePaths.getSrtmDir(), "L32.zip").exists());
      assertTrue(relief(surface) > 10);

      // a loader prepared again, now over two files, reads the second too (sample 600, 600)
      try (FileOutputStream out = new FileOutputStream(new File(FilePaths.getSrtmDir(), "N45E012.hgt"))) {
        writeHgt(out);
      }
      ElevLoader loader = new ElevLoader();
      loader.prepare(new GPoint(11.5f, 45.5f), null);
      loader.prepare(new GPoint(11.5f, 45.5f), new GPoint(12.5f, 45.5f));
      assertEquals(1200, loader.calculateElevation(new GPoint(12.5f, 45.5f)), 1);
      loader.close();
    } finally {
      app.stop();
    }
  }
}
