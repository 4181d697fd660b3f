/*
 * Checks the app's start-up. Two tests go through start, which runs AppRun and stops it, then
 * requires that the shared load queue has stopped and that the activity asked for write storage
 * with request code 101. It then returns the renderer so the test can make assertions on the map
 * surface. The broken-storage test prepares the app itself instead: it clears cached singletons
 * and plants an unreadable map file chosen in the preferences before building the activity.
 */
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
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.executors.SharedQueue;
import org.normelia.objects.GPoint;
import org.normelia.objects.LPoint;
import org.normelia.objects.LoadedTiles;
import org.normelia.objects.MapSurface;
import org.normelia.tracking.MapObjCache;
import org.normelia.tracking.TrackDatabase;
import org.normelia.util.Helper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: the app starts, draws its first frame and loads the 6x6 grid at the start position.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /** Starts the app against the stand-in hosts and checks the storage request it makes. */
  private MapSurfaceRendererES start(Intent intent) throws Exception {
    AppRun app = AppRun.start(intent);
    app.stop();
    // The check runs after stop, so a queue still running at that point fails the test.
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
    // The 6x6 grid gives 36 tiles, and every one of them must have its image loaded, not only
    // exist in the list.
    assertEquals(36, surface.getMapTiles().size());
    assertEquals(36, LoadedTiles.count(surface));
    GPoint pos = surface.getCurrentPos();
    assertEquals(45.827362, pos.getLatitude(), 0.001);
    assertEquals(11.7728, pos.getLongitude(), 0.001);
    assertEquals(14, surface.getZoomLevel());

    // the camera looks at the map centre: it lands in the middle of the screen
    LPoint d = surface.getdPoint();
    float[] clip = new float[4];
    // The centre point is taken to clip space with the renderer's MVP matrix. Dividing x and y by
    // w gives normalized device coordinates, where 0,0 is the screen centre, and a positive w puts
    // the point in front of the camera.
    Matrix.multiplyMV(clip, 0, renderer.getmMVPMatrix(), 0, new float[] {d.x, d.y, d.z, 1}, 0);
    assertTrue(clip[3] > 0);
    assertEquals(0, clip[0] / clip[3], 1e-3);
    assertEquals(0, clip[1] / clip[3], 1e-3);
    // and lights it with the inverse transpose of that matrix
    float[] inverse = new float[16];
    float[] normal = new float[16];
    // Inverse first, then transpose; all 16 entries of the renderer's array must match within
    // 1e-6.
    Matrix.invertM(inverse, 0, renderer.getmMVPMatrix(), 0);
    Matrix.transposeM(normal, 0, inverse, 0);
    assertArrayEquals(normal, renderer.getNormalMatrix(), 1e-6f);
  }

  /**
   * A track store that can't be opened and a saved map that can't be read: the screen still
   * starts, says why, and a back press only warns.
   */
  @Test
  public void brokenStorageStillStartsAndBackOnlyWarns() throws Exception {
    AppRun app = AppRun.prepare();
    try {
      // the store another test of this class opened is not reused
      for (Class<?> c : new Class<?>[] {MapObjCache.class, TrackDatabase.class}) {
        // Each class holds its singleton in a static field named instance, which is read and
        // cleared through reflection because it is not public.
        Field instance = c.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
      }
      File files = RuntimeEnvironment.getApplication().getFilesDir();
      // The tracks directory is wiped and only an empty tracks/tracks subdirectory is recreated.
      // The maps directory gets a plain-text file named bad.map, and the preferences then point
      // the app at that file with the MapsForge source.
      Helper.deleteRecursive(new File(files, "tracks"));
      new File(files, "tracks/tracks").mkdirs();
      new File(files, "maps").mkdirs();
      Files.write(new File(files, "maps/bad.map").toPath(), "not a map".getBytes());
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
          .putString("mapName", "bad.map").putString("tileSource", "MapsForge").commit();

      NormeLiaActivity activity = Robolectric.buildActivity(NormeLiaActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
      // Idling the main looper runs the posted start-up work, so the store and the dialog are
      // checked only after it has finished.
      ShadowLooper.idleMainLooper();
      assertTrue(TrackDatabase.getInstance().isClosed());
      String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
      // The message itself is the assertion text, so a failure prints what the dialog actually
      // said.
      assertTrue(msg, msg.startsWith("bad.map"));

      activity.onBackPressed();
      assertEquals(activity.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast());
    } finally {
      app.stop();
    }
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
