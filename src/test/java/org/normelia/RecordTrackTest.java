/*
 * Records tracks and points of interest from simulated GPS fixes fed to the real LocationService
 * through Robolectric's LocationManager shadow, then checks the track database, what the map tiles
 * hold for drawing, toasts and menu state. Each test starts the app with startWithGps, acts
 * through menu entries and input dialogs answered with answer, and waits for asynchronous results
 * with waitFor. fixes, waitFor, answer and the drawn helpers are static so other track tests reuse
 * them. The drawn helpers read each tile's private object list by reflection and return copies.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapObj;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.prefs.Preferences;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackObj;
import org.normelia.util.FilePaths;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2-4: recording a track from GPS fixes and stopping it with a name, saving what was
 * recorded, POIs. The helpers are shared with the other track tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackTest {

  /** Starts the app with the location permissions and the real LocationService bound. */
  static AppRun startWithGps() throws Exception {
    // Set before the app starts, so the binding made at start up reaches the real LocationService.
    System.setProperty("robolectric.bindRealServices", "true");
    // Granted on the application before the activity exists, so the location updates can start
    // without a request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    return AppRun.start(new Intent(Intent.ACTION_MAIN));
  }

  /** Sends fixes i = from..to-1, 0.001° of longitude (about 78 m) and 10 s apart. */
  static void fixes(AppRun app, int from, int to) throws Exception {
    // The activity's own LocationManager, whose shadow delivers the simulated fixes to registered
    // listeners.
    LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
    for (int i = from; i < to; i++) {
      Location l = new Location(LocationManager.GPS_PROVIDER);
      // Longitude grows 0.001° per fix at a fixed latitude; at 45.83° that is about 111.3 km × cos
      // 45.83° ≈ 78 m per step.
      l.setLongitude(11.7728 + i * 0.001);
      l.setLatitude(45.8273);
      l.setAltitude(300);
      l.setAccuracy(5);
      // Wall time 10 s apart from a fixed epoch in milliseconds.
      l.setTime(1_000_000_000_000L + i * 10_000L);
      // the LocationManager spaces fixes by their elapsed realtime
      l.setElapsedRealtimeNanos(i * 10_000_000_000L);
      shadowOf(lm).simulateLocation(l);
      // Each fix is processed before the next is sent, keeping their order.
      app.waitLoaded();
    }
  }

  /** The latest toast is the string's text followed by more. */
  static void assertToast(int id, String more) {
    // Example: a stop named Walk must show the stopped-track string followed by "Walk>.".
    assertEquals(RuntimeEnvironment.getApplication().getString(id) + more, ShadowToast.getTextOfLatestToast());
  }

  static void waitFor(BooleanSupplier cond) throws InterruptedException {
    // At most 600 rounds of 50 ms, about 30 s; the main looper is idled each round so work posted
    // to it can run.
    for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    // Checked once more after the loop, so a condition met on the last round still passes.
    assertTrue("condition not met in time", cond.getAsBoolean());
  }

  /** Types text into the latest dialog (InputTextDialog) and presses OK. */
  static void answer(String text) {
    // Assumes the latest dialog is the one just opened by the menu entry.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // With null only OK is pressed, which serves confirmation dialogs without a text field.
    if (text != null) {
      EditText input = (EditText) shadowOf(dialog).getView();
      input.setText(text);
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the OK handler posted to the main thread before the caller asserts.
    ShadowLooper.idleMainLooper();
  }

  /** The objects the surface's tiles hold for drawing. */
  static List<IMapObj> drawn(MapSurface surface) {
    // Tiles are walked in the surface's order and their lists concatenated.
    List<IMapObj> all = new ArrayList<>();
    for (MapTileSrf tile : surface.getMapTiles()) {
      all.addAll(drawn(tile));
    }
    return all;
  }

  /** The objects one tile holds for drawing. */
  @SuppressWarnings("unchecked")
  static List<IMapObj> drawn(MapTileSrf tile) {
    try {
      // The object list is a private field, so it is reached by reflection.
      Field f = MapTileSrf.class.getDeclaredField("mapObjs");
      f.setAccessible(true);
      List<IMapObj> objs = (List<IMapObj>) f.get(tile);
      // The copy is taken while holding the list's monitor, so callers iterate a snapshot rather
      // than the live list.
      synchronized (objs) {
        return new ArrayList<>(objs);
      }
    } catch (ReflectiveOperationException e) {
      // Turns reflection errors into a test failure, so callers need not declare them.
      throw new AssertionError(e);
    }
  }

  private static List<String> drawnNames(MapSurface surface) {
    List<String> names = new ArrayList<>();
    for (IMapObj o : drawn(surface)) {
      names.add(o.getName());
    }
    return names;
  }

  /**
   * Sums points over every tile, so a track held by more than one tile counts once per tile.
   */
  static int drawnPoints(MapSurface surface, String type) {
    int n = 0;
    for (IMapObj o : drawn(surface)) {
      // Example types are "track_rec" while recording and "track" once saved.
      if (o instanceof TrackObj && type.equals(o.getType())) {
        n += ((TrackObj) o).getTrackPoints().size();
      }
    }
    return n;
  }

  @Test
  public void recordingStoresAndDrawsEachFixAndStopRenamesIt() throws Exception {
    AppRun app = startWithGps();
    try {
      TrackDatabase db = TrackDatabase.getInstance();
      app.select(R.id.menu_start_rec);
      // The database generates the recording's name at start.
      String name = db.getRecordingTrack();
      assertToast(R.string.strated_rec_track, name + ">.");
      assertTrue(app.menu().findItem(R.id.menu_stop_rec).isVisible());
      // the recording started the location updates too, and a restart resumes the recording
      assertEquals(2, Preferences.getInstance().getStateLocService());

      // Three fixes give two steps of about 78 m, about 0.16 km, the length the panel shows below.
      fixes(app, 0, 3);
      // Each fix is stored as it arrives, before any stop or save.
      assertEquals(3, db.loadTrackPoints(name).size());
      MapSurface surface = app.renderer.getMapSurface();
      // At least three rather than exactly three, as drawnPoints may count a track in several
      // tiles.
      waitFor(() -> drawnPoints(surface, "track_rec") >= 3);
      // every fix reaches the map side too: the panel shows the recorded length
      assertTrue(GpsTest.stats(app.activity).containsAll(Arrays.asList(" L: 0.16 km ", " 3D : R ")));
      // a rotation keeps the one screen, whose receiver alone takes the next fix
      Configuration land = new Configuration(app.activity.getResources().getConfiguration());
      // A copy of the current configuration with only the orientation changed.
      land.orientation = Configuration.ORIENTATION_LANDSCAPE;
      NormeLiaActivity screen = app.controller.configurationChange(land).get();
      // The same instance back proves the activity is not recreated by the rotation.
      assertSame(app.activity, screen);
      fixes(app, 3, 4);
      // The fourth fix adds a third step: 3 × 78 m gives about 0.23 km.
      waitFor(() -> GpsTest.stats(screen).contains(" L: 0.23 km "));

      app.select(R.id.menu_stop_rec);
      // The name typed at stop renames the track, which keeps its recording type and all four
      // points.
      answer("Walk");
      assertToast(R.string.stopped_rec_track, "Walk>.");
      assertEquals("track_rec", db.getTrackType("Walk"));
      assertEquals(4, db.loadTrackPoints("Walk").size());
      assertTrue(app.menu().findItem(R.id.menu_start_rec).isVisible());
    } finally {
      app.stop();
    }
  }

  @Test
  public void stopWithoutRecordingBlankNameAndRestartWhileRecording() throws Exception {
    AppRun app = startWithGps();
    try {
      app.select(R.id.menu_stop_rec);
      // Stopping with nothing recorded only shows a toast with nothing appended.
      assertToast(R.string.track_rec_not_started, "");

      app.select(R.id.menu_start_rec);
      String name = TrackDatabase.getInstance().getRecordingTrack();
      app.select(R.id.menu_stop_rec);
      // A blank name keeps the generated one, as the next toast shows.
      answer("  ");
      assertToast(R.string.stopped_rec_track, name + ">.");
      assertEquals("track_rec", TrackDatabase.getInstance().getTrackType(name));

      // started again by the system while recording, the service resumes the track and says so
      app.select(R.id.menu_start_rec);
      name = TrackDatabase.getInstance().getRecordingTrack();
      // Starts the service as the system would, with flags 0 and start id 1, while a track is
      // already recording.
      Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
      assertToast(R.string.track_already_rec, name + ">. "
          + app.activity.getString(R.string.if_start_rec_another));
    } finally {
      app.stop();
    }
  }

  /** Job 3: the recorded tracks and POIs go to tracks/<name>.kml or .gpx, then count as saved. */
  @Test
  public void savingWritesTheChosenFormatAndMarksTheDataSaved() throws Exception {
    AppRun app = startWithGps();
    try {
      TrackDatabase db = TrackDatabase.getInstance();
      app.select(R.id.menu_start_rec);
      String name = db.getRecordingTrack();
      fixes(app, 0, 2);
      app.select(R.id.menu_add_poi);
      answer("Hut");
      // The point of interest reaches the database asynchronously.
      waitFor(() -> db.loadPOIs("poi_rec").size() == 1);

      app.select(R.id.menu_save_rec);
      answer("walk");
      // Saving under "walk" writes tracks/walk.kml in the default format.
      assertToast(R.string.save_rec_tracks_pois, " <walk>");
      String kml = new String(Files.readAllBytes(new File(FilePaths.getTrackDir(), "walk.kml").toPath()), StandardCharsets.UTF_8);
      assertTrue(kml.contains("<name>" + name + "</name>"));
      // KML coordinates are longitude,latitude,altitude with points separated by spaces, here
      // fixes 0 and 1.
      assertTrue(kml.contains("11.7728,45.8273,300.0 11.7738,45.8273,300.0"));
      assertTrue(kml.contains("<name>Hut</name>"));
      // After saving, the track type changes from "track_rec" to "track" and the point of interest
      // from "poi_rec" to "poi".
      assertEquals("track", db.getTrackType(name));
      assertEquals(1, db.loadPOIs("poi").size());
      // Saving also ends the recording, so the start entry shows again.
      assertTrue(app.menu().findItem(R.id.menu_start_rec).isVisible());

      Preferences prefs = Preferences.getInstance();
      // A change goes through a save session: start, put, commit.
      prefs.startSaveSession();
      prefs.putString(Preferences.PREFS_TRACK_FORMAT, "GPX");
      prefs.commit();
      app.select(R.id.menu_start_rec);
      // Fixes 2 and 3 are at longitudes 11.7748 and 11.7758; the first is checked in the GPX.
      fixes(app, 2, 4);
      app.select(R.id.menu_save_rec);
      answer("walk2");
      String gpx = new String(Files.readAllBytes(new File(FilePaths.getTrackDir(), "walk2.gpx").toPath()), StandardCharsets.UTF_8);
      assertTrue(gpx.contains("<trkpt lat=\"45.8273\" lon=\"11.7748\">"));

      // Nothing was recorded since the last save, so only a toast appears and no file is written.
      app.select(R.id.menu_save_rec);
      answer("walk3");
      assertToast(R.string.no_rec_track_pois, "");
    } finally {
      app.stop();
    }
  }

  /** Job 4: POIs at the map centre and at the fix, the last one deleted, the map cleaned. */
  @Test
  public void poisAreAddedDeletedAndCleanedWithTheTracks() throws Exception {
    AppRun app = startWithGps();
    try {
      MapSurface surface = app.renderer.getMapSurface();
      TrackDatabase db = TrackDatabase.getInstance();
      // With no point of interest stored, deleting only shows a toast.
      app.select(R.id.menu_del_poi);
      assertToast(R.string.no_more_poi, "");

      GPoint centre = surface.getCurrentPos();
      app.select(R.id.menu_add_poi);
      // A blank name is refused with a toast and nothing is added.
      answer(" ");
      assertToast(R.string.msg_cannot_be_empty, "");
      app.select(R.id.menu_add_poi);
      answer("Centre");
      waitFor(() -> drawnNames(surface).contains("Centre"));
      // Without any fix the point is placed at the map centre.
      assertEquals(centre.toString(), db.loadPOIs("poi_rec").get(0).getgPoint().toString());

      app.select(R.id.menu_start_rec);
      fixes(app, 0, 2);
      app.select(R.id.menu_add_poi);
      answer("Hut");
      waitFor(() -> drawnNames(surface).contains("Hut"));
      // Placed at the latest fix, i = 1: 11.7728 + 0.001 = 11.7738.
      assertEquals("GPoint [long=11.7738, lat=45.8273]", db.loadPOIs("poi_rec").get(1).getgPoint().toString());

      app.select(R.id.menu_del_poi);
      // null just confirms; the latest point, Hut, is deleted and Centre stays.
      answer(null);
      waitFor(() -> !drawnNames(surface).contains("Hut"));
      assertEquals(1, db.loadPOIs("poi_rec").size());
      assertTrue(drawnNames(surface).contains("Centre"));

      app.select(R.id.menu_clean_objs);
      answer(null);
      // The map is cleared at once, with no wait needed.
      assertTrue(drawn(surface).isEmpty());
      // The database empties asynchronously, hence the wait.
      waitFor(() -> db.getTrackInfo().isEmpty() && db.loadPOIs("poi_rec").isEmpty());
    } finally {
      app.stop();
    }
  }
}
