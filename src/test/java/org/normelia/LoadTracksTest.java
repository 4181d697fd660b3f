/*
 * Checks the track loading screen. Tracks and POIs from a KML and a GPX file put in tracks/ are
 * listed as rows with check boxes, and only the checked objects reach the track database. The main
 * activity then centres the map on them. openLoadScreen writes both files, opens the screen from
 * the menu and keeps the started intent in the field started. That lets the first test hand the
 * screen's result back to the main activity. The first test also reads private fields of a map
 * tile by reflection, to check that a tile image reloaded after the tracks were painted is
 * uploaded as a new texture. The second test checks the message for an empty selection and that a
 * GPX file's box loads its single unnamed track.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.normelia.RecordTrackTest.assertToast;
import static org.normelia.RecordTrackTest.drawn;
import static org.normelia.RecordTrackTest.drawnPoints;
import static org.normelia.RecordTrackTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackObj;
import org.normelia.util.FilePaths;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Job 5: the load screen lists the tracks and POIs of tracks/*.kml|*.gpx; the checked ones are
 * loaded and the map redraws centred on them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadTracksTest {

  /**
   * Ridge is a LineString, Hut a Point and Run a gx:Track whose gx:coord values are
   * space-separated longitude, latitude and altitude.
   */
  private static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\""
      + " xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
      + "<Placemark><name>Ridge</name><LineString><coordinates>11.80,45.85,300 11.81,45.86,310 "
      + "</coordinates></LineString></Placemark>"
      + "<Placemark><name>Hut</name><Point><coordinates>11.82,45.87,400</coordinates></Point></Placemark>"
      + "<Placemark><name>Run</name><gx:Track><when>2020-01-01T00:00:00Z</when>"
      + "<gx:coord>11.90 45.95 500</gx:coord><gx:coord>11.91 45.96 510</gx:coord></gx:Track></Placemark>"
      + "</Document></kml>";
  /**
   * One waypoint, one track with two points and one route with two points; neither the track nor
   * the route has a name.
   */
  private static final String GPX = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
      + "<wpt lat=\"45.70\" lon=\"11.60\"><name>Spring</name></wpt>"
      + "<trk><trkseg><trkpt lat=\"45.71\" lon=\"11.61\"><ele>200</ele></trkpt>"
      + "<trkpt lat=\"45.72\" lon=\"11.62\"><ele>210</ele></trkpt></trkseg></trk>"
      + "<rte><rtept lat=\"45.73\" lon=\"11.63\"><ele>220</ele></rtept><rtept lat=\"45.74\" lon=\"11.64\"/></rte></gpx>";

  /** The rows of the load screen: file and object names to their check boxes. */
  private static Map<String, CheckBox> rows(LinearLayout list) {
    // Keys are the label texts, so two rows with the same label would keep only the later check
    // box.
    Map<String, CheckBox> rows = new HashMap<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      // Children that are not LinearLayout rows are skipped.
      if (list.getChildAt(i) instanceof LinearLayout) {
        LinearLayout r = (LinearLayout) list.getChildAt(i);
        // The check box is the row's first child when that is a CheckBox, otherwise its second;
        // the label is always taken from the last child.
        View box = r.getChildAt(0) instanceof CheckBox ? r.getChildAt(0) : r.getChildAt(1);
        rows.put(((TextView) r.getChildAt(r.getChildCount() - 1)).getText().toString(), (CheckBox) box);
      }
    }
    return rows;
  }

  /**
   * The intent that opened the load screen, kept so the first test can deliver the screen's result
   * for it.
   */
  private IntentForResult started;

  /**
   * Reads a private field of MapTileSrf by reflection; a wrong name throws NoSuchFieldException.
   */
  private static Object field(MapTileSrf tile, String name) throws ReflectiveOperationException {
    Field f = MapTileSrf.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(tile);
  }

  /** Puts a.kml and b.gpx under tracks/ and opens the load screen from the menu. */
  private LoadTracksActivity openLoadScreen(AppRun app) throws Exception {
    // Both files are written before the menu entry is pressed, so the screen lists them when it
    // opens.
    Files.write(new File(FilePaths.getTrackDir(), "a.kml").toPath(), KML.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(FilePaths.getTrackDir(), "b.gpx").toPath(), GPX.getBytes(StandardCharsets.UTF_8));
    app.select(R.id.menu_load_tracks);
    started = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(NormeLiaActivity.REQUEST_LOAD_TRACKS, started.requestCode);
    return Robolectric.buildActivity(LoadTracksActivity.class, started.intent).setup().get();
  }

  @Test
  public void checkedTracksAndPoisLoadAndTheMapCentresOnThem() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      LoadTracksActivity screen = openLoadScreen(app);
      Map<String, CheckBox> rows = rows(screen.findViewById(R.id.tracks));
      // The empty name is the GPX file's unnamed track row; Spring has no row of its own in this
      // set.
      assertEquals(new HashSet<>(Arrays.asList("a.kml", "Ridge", "Hut", "Run", "b.gpx", "")), rows.keySet());
      rows.get("Run").performClick();
      rows.get("Hut").performClick();
      screen.loadTracks(null);
      waitFor(screen::isFinishing);
      assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
      TrackDatabase db = TrackDatabase.getInstance();
      // Only Run was checked among the tracks, so it is the only track in the database; Hut
      // arrives as a POI.
      assertEquals(Collections.singleton("Run"), db.getTrackInfo().keySet());
      // the gx:Track coordinates keep their place
      assertEquals("[GPoint [long=11.9, lat=45.95], GPoint [long=11.91, lat=45.96]]", db.loadTrackPoints("Run").toString());
      assertEquals("Hut", db.loadPOIs("poi").get(0).getName());

      // Delivering the screen's result makes the main activity load the tracks and redraw.
      shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
      app.waitLoaded();
      MapSurface surface = app.renderer.getMapSurface();
      GPoint pos = surface.getCurrentPos();
      // The map centres on Run's first point, 11.9 E 45.95 N.
      assertEquals(11.9, pos.getLongitude(), 1e-4);
      assertEquals(45.95, pos.getLatitude(), 1e-4);
      assertTrue(drawnPoints(surface, "track") >= 2);

      // a tile image that arrives after the tracks were painted gets them and is uploaded
      MapTileSrf tile = surface.getMapTiles().stream()
          .filter(t -> drawn(t).stream().anyMatch(o -> o instanceof TrackObj)).findFirst().get();
      // The texture id before reloading, compared after the next frame.
      int texture = ((int[]) field(tile, "localTex"))[0];
      tile.loadTile();
      // Drawing a frame is what uploads the reloaded image.
      app.renderer.onDrawFrame(null);
      // After the frame the tile holds a new current bitmap, and the texture id differs from the
      // one before.
      assertNotSame(field(tile, "tileBtm"), field(tile, "crtTileBtm"));
      assertNotEquals(texture, ((int[]) field(tile, "localTex"))[0]);
    } finally {
      app.stop();
    }
  }

  @Test
  public void nothingCheckedSaysSoAndAGpxFileLoadsAsOneTrack() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      LoadTracksActivity screen = openLoadScreen(app);
      // With no box checked the screen shows a toast and stays open.
      screen.loadTracks(null);
      assertToast(R.string.no_obj_selected, "");
      assertFalse(screen.isFinishing());

      // the file's box checks its one unnamed track
      rows(screen.findViewById(R.id.tracks)).get("b.gpx").performClick();
      screen.loadTracks(null);
      waitFor(screen::isFinishing);
      TrackDatabase db = TrackDatabase.getInstance();
      // The GPX track has no name, so it is stored under the empty string.
      assertEquals(Collections.singleton(""), db.getTrackInfo().keySet());
      // the route's points follow the track's, each at its own place
      assertEquals("[GPoint [long=11.61, lat=45.71], GPoint [long=11.62, lat=45.72], "
          + "GPoint [long=11.63, lat=45.73], GPoint [long=11.64, lat=45.74]]", db.loadTrackPoints("").toString());
      // The waypoint is loaded as a POI together with the track.
      assertEquals("Spring", db.loadPOIs("poi").get(0).getName());
    } finally {
      app.stop();
    }
  }
}
