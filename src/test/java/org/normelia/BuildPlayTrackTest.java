package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.normelia.RecordTrackTest.answer;
import static org.normelia.RecordTrackTest.assertToast;
import static org.normelia.RecordTrackTest.drawn;
import static org.normelia.RecordTrackTest.drawnPoints;
import static org.normelia.RecordTrackTest.waitFor;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackBuilder;
import org.normelia.tracking.TrackObj;
import org.normelia.util.FilePaths;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6: the builder bar adds and deletes reference points at the map centre, cancels or saves the
 * built track. Job 7: the play bar moves the map along the first loaded track.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildPlayTrackTest {

  private static void click(AppRun app, int id) {
    app.activity.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Moves the map north-east and adds a reference point at its centre. */
  private static void addPoint(AppRun app, TrackBuilder builder) throws Exception {
    MapSurface surface = app.renderer.getMapSurface();
    GPoint centre = surface.getCurrentPos();
    surface.moveToPoint(new GPoint(centre.getLongitude() + 0.01f, centre.getLatitude() + 0.005f), false);
    app.waitLoaded();
    int refs = builder.getPois().size() + 1;
    int points = builder.getTrackBld().getTrackPoints().size();
    click(app, R.id.add_trk_point);
    waitFor(() -> builder.getPois().size() == refs && (refs == 1 || builder.getTrackBld().getTrackPoints().size() > points));
  }

  /** Opens the builder bar from the menu and adds two reference points. */
  private static TrackBuilder build(AppRun app, Menu menu) throws Exception {
    app.activity.onOptionsItemSelected(menu.findItem(R.id.menu_build_track));
    assertEquals(View.VISIBLE, app.activity.findViewById(R.id.build_trk_btns).getVisibility());
    assertFalse(menu.findItem(R.id.menu_add_poi).isEnabled());
    TrackBuilder builder = app.activity.getMapView().getController().getTrackBuilder();
    addPoint(app, builder);
    addPoint(app, builder);
    return builder;
  }

  @Test
  public void builtTrackIsCancelledOrSavedUnderAName() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      Menu menu = app.menu();
      build(app, menu);
      click(app, R.id.cancel_trk);
      answer(null);
      assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.build_trk_btns).getVisibility());
      assertTrue(menu.findItem(R.id.menu_add_poi).isEnabled());
      assertNull(app.activity.getMapView().getController().getTrackBuilder());
      waitFor(() -> drawnPoints(app.renderer.getMapSurface(), "track_bld") == 0);

      TrackBuilder builder = build(app, menu);
      TrackObj track = builder.getTrackBld();
      int twoPoints = track.getTrackPoints().size();
      waitFor(() -> drawnPoints(app.renderer.getMapSurface(), "track_bld") >= twoPoints && track.getLength() > 500);
      float twoLength = track.getLength();
      addPoint(app, builder);
      waitFor(() -> track.getLength() > twoLength + 500);
      // a named POI added after the last point stays when that point is deleted
      app.activity.getMapView().getController().addPoi();
      answer("Hut");
      waitFor(() -> builder.getPois().size() == 4);
      click(app, R.id.del_trk_point);
      waitFor(() -> builder.getPois().size() == 3 && Math.abs(track.getLength() - twoLength) < 1);
      assertEquals("Hut", builder.getPois().get(2).getName());
      int points = track.getTrackPoints().size();

      click(app, R.id.save_trk);
      answer("Loop");
      assertToast(R.string.track_saved, "Loop>.");
      assertTrue(menu.findItem(R.id.menu_add_poi).isEnabled());
      assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.build_trk_btns).getVisibility());
      File kml = new File(FilePaths.getTrackDir(), "Loop.kml");
      waitFor(kml::exists);
      TrackDatabase db = TrackDatabase.getInstance();
      assertEquals("track", db.getTrackType("Loop"));
      assertEquals(points, db.loadTrackPoints("Loop").size());
      // the saved track stays on the map, once in each tile that shows it
      waitFor(() -> drawnPoints(app.renderer.getMapSurface(), "track") > 0);
      for (MapTileSrf tile : app.renderer.getMapSurface().getMapTiles()) {
        assertTrue(drawn(tile).stream().filter(o -> "Loop".equals(o.getName())).count() <= 1);
      }
      // another track saved under that name is refused: "Loop" keeps its own points
      TrackObj again = new TrackObj("Loop", "track");
      again.addTrackPoint(new GPoint(11.8f, 45.8f, 0f));
      db.saveTrack(again);
      ShadowLooper.idleMainLooper();
      assertToast(R.string.track_already_loaded, "");
      assertEquals(points, db.loadTrackPoints("Loop").size());
    } finally {
      app.stop();
    }
  }

  private static float lon(AppRun app) {
    return app.renderer.getMapSurface().getCurrentPos().getLongitude();
  }

  /** Opens the play bar from the menu for the track(s) in a fresh database. */
  private static Menu play(AppRun app, TrackObj... tracks) {
    TrackDatabase.getInstance().clear();
    for (TrackObj t : tracks) {
      TrackDatabase.getInstance().saveTrack(t);
    }
    Menu menu = app.menu();
    app.activity.onOptionsItemSelected(menu.findItem(R.id.menu_play_track));
    ShadowLooper.idleMainLooper();
    return menu;
  }

  @Test
  public void playBarMovesTheMapAlongTheTrack() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      // point i at longitude 11.70 + i/1000, i = 0..29
      TrackObj ridge = new TrackObj("Ridge", "track");
      for (int i = 0; i < 30; i++) {
        ridge.addTrackPoint(new GPoint(11.70f + i * 0.001f, 45.82f, 300f));
      }
      Menu menu = play(app, ridge);
      View play = app.activity.findViewById(R.id.tr_play);
      assertEquals(View.VISIBLE, app.activity.findViewById(R.id.bar_track_play).getVisibility());
      assertFalse(menu.findItem(R.id.menu_add_poi).isEnabled());
      waitFor(() -> Math.abs(lon(app) - 11.700f) < 1e-4);

      click(app, R.id.tr_play);
      assertFalse(play.isEnabled());
      waitFor(() -> lon(app) > 11.705f);
      click(app, R.id.tr_play_pause);
      assertTrue(play.isEnabled());
      Thread.sleep(300);
      float paused = lon(app);
      Thread.sleep(300);
      assertEquals(paused, lon(app), 0f);
      assertTrue(paused < 11.728f);
      // the paused play's end notification re-enables the buttons: taken before the next play
      ShadowLooper.idleMainLooper();

      click(app, R.id.tr_play_back);
      waitFor(() -> Math.abs(lon(app) - 11.700f) < 1e-4);
      // the seek buttons are enabled again when the play has ended
      waitFor(app.activity.findViewById(R.id.tr_pos_end)::isEnabled);
      click(app, R.id.tr_pos_end);
      waitFor(() -> Math.abs(lon(app) - 11.729f) < 1e-4);
      click(app, R.id.tr_pos_start);
      waitFor(() -> Math.abs(lon(app) - 11.700f) < 1e-4);
      click(app, R.id.tr_play);
      waitFor(() -> Math.abs(lon(app) - 11.729f) < 1e-4);
      waitFor(play::isEnabled);
      // played to its end, it plays again from the start
      click(app, R.id.tr_play);
      waitFor(() -> lon(app) < 11.71f);
      click(app, R.id.tr_play_pause);

      click(app, R.id.tr_play_exit);
      assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.bar_track_play).getVisibility());
      assertTrue(menu.findItem(R.id.menu_add_poi).isEnabled());
    } finally {
      app.stop();
    }
  }

  @Test
  public void noTrackOrAnEmptyTrackCannotBePlayed() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      Menu menu = play(app);
      assertToast(R.string.load_a_track, "");
      assertTrue(menu.findItem(R.id.menu_add_poi).isEnabled());

      // a recording that got no fix yet
      play(app, new TrackObj("Empty", "track_rec"));
      int toasts = ShadowToast.shownToastCount();
      click(app, R.id.tr_play);
      waitFor(() -> ShadowToast.shownToastCount() > toasts);
      assertToast(R.string.cannot_play_empty_track, "");
    } finally {
      app.stop();
    }
  }
}
