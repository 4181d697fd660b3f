package org.normelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.executors.SharedQueue;
import org.normelia.objects.GPoint;
import org.normelia.objects.LPoint;
import org.normelia.objects.LoadedTiles;
import org.normelia.objects.MapSurface;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 1: the app starts, draws its first frame and loads the 6x6 grid at the start position.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /** Starts the app against the stand-in hosts and checks the storage request it makes. */
  private MapSurfaceRendererES start(Intent intent) throws Exception {
    AppRun app = AppRun.start(intent);
    app.stop();
    assertFalse("load queue ended", SharedQueue.isRunning());

    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    assertEquals(101, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    return app.renderer;
  }

  @Test
  public void startShowsTheMapAtTheDefaultPosition() throws Exception {
    MapSurfaceRendererES renderer = start(new Intent(Intent.ACTION_MAIN));
    MapSurface surface = renderer.getMapSurface();

    assertNotNull(renderer.getMapModel().getRenderContext().getGridTexture());
    assertEquals(36, surface.getMapTiles().size());
    assertEquals(36, LoadedTiles.count(surface));
    GPoint pos = surface.getCurrentPos();
    assertEquals(45.827362, pos.getLatitude(), 0.001);
    assertEquals(11.7728, pos.getLongitude(), 0.001);
    assertEquals(14, surface.getZoomLevel());

    // the camera looks at the map centre: it lands in the middle of the screen
    LPoint d = surface.getdPoint();
    float[] clip = new float[4];
    Matrix.multiplyMV(clip, 0, renderer.getmMVPMatrix(), 0, new float[] {d.x, d.y, d.z, 1}, 0);
    assertTrue(clip[3] > 0);
    assertEquals(0, clip[0] / clip[3], 1e-3);
    assertEquals(0, clip[1] / clip[3], 1e-3);
  }

  @Test
  public void geoIntentMovesTheStartPositionAndZoom() throws Exception {
    MapSurfaceRendererES renderer = start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.9,11.8?z=13")));
    MapSurface surface = renderer.getMapSurface();

    GPoint pos = surface.getCurrentPos();
    assertEquals(45.9, pos.getLatitude(), 0.001);
    assertEquals(11.8, pos.getLongitude(), 0.001);
    assertEquals(13, surface.getZoomLevel());
  }
}
