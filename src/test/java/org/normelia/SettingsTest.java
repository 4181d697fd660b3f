/*
 * Opens the settings screen three times from the map, changes preferences through its rows and
 * dialogs, and on return checks what the map does with them: a redraw, an effect without repaint,
 * and a repaint with a folder change. Robolectric does not run the result loop between the two
 * activities here, so openSettings and back do it by hand: capture the start intent, pause the
 * map, build the settings screen, then deliver its result and resume the map. Between the two,
 * click, choose and ok act on preference rows and their dialogs and let the main looper run.
 * Native graphics are needed because tracks are checked as pixels in the tiles' bitmaps.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.prefs.Preferences;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackObj;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 6 and 30: the settings screen's widgets write the preferences, and on return the map takes
 * them up through onActivityResult's one else-if chain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

  /**
   * Set by openSettings and read by back, so only one settings screen can be open at a time.
   */
  private static IntentForResult started;

  @Test
  public void settingsChangesRunTheirBranches() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      NormeLiaActivity main = app.activity;
      MapSurface surface = main.getMapView().getModel();
      assertFalse("no compass", app.menu().findItem(R.id.menu_view_mode).isVisible());
      // 101 points from (11.76, 45.82), each step +0.0003° longitude and +0.00015° latitude, saved
      // so the tiles paint a track.
      TrackObj track = new TrackObj("t1", TrackObj.TYPE_TRACK);
      for (int i = 0; i <= 100; i++) {
        track.addTrackPoint(new GPoint(11.76f + i * 0.0003f, 45.82f + i * 0.00015f, 0f));
      }
      TrackDatabase.getInstance().saveTrack(track);

      // 1: resolution, units, a stat, and an unusable folder typed in the chooser: redraw
      SettingsActivity s = openSettings(app);
      // No barometer in this environment, so its stat is disabled.
      assertFalse("no barometer", s.findPreference("statPressure").isEnabled());
      everyListValueParses(s);
      choose(s, "mapRez", "16");
      choose(s, "distUm", "mile");
      choose(s, "speedUm", "mph");
      click(s, "statCrtSpeed");
      // The folder chooser's dialog: a path typed in and confirmed is first stored as typed.
      AlertDialog d = click(s, "appDirPath");
      ((EditText) d.findViewById(R.id.current_dir_textview)).setText("/proc/normelia");
      ok(d);
      assertEquals("/proc/normelia", Preferences.getInstance().getString("appDirPath", null));
      back(app, s);
      // On return the map rejects the path, says so, and falls back to the files directory.
      assertEquals(main.getString(R.string.invalid_app_path_msg), latestMessage());
      File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
      assertEquals(filesDir.getPath(), Preferences.getInstance().getString("appDirPath", null));
      app.waitLoaded();
      // Grid points per tile are the resolution plus 3: 16 + 3 = 19.
      assertEquals("mapRez 16", 16 + 3, surface.getMapTiles().get(0).getGridPoints().length);
      String stats = statsText(main);
      assertTrue(stats, stats.contains(" S: 0 mph ") && stats.contains(" L: 0 ml "));
      // The default colour is red, as painted after the redraw.
      assertTrue("track in red", trackPixels(surface, 0xFFFF0000) > 0);

      // 2: keepScreenOn and a colour picked on the ring: keepScreenOn applies, no repaint
      s = openSettings(app);
      click(s, "keepScreenOn");
      d = click(s, "trackColor");
      // The ring is laid out at 200 × 200 and drawn once, so it has a size before the touch.
      View ring = layout(((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0), 200);
      ring.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
      // A touch at the left edge, middle height (0, 100), picks cyan, as the stored value shows.
      ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
      ok(d);
      int cyan = 0xFF00FFFF;
      assertEquals(cyan, Preferences.getInstance().getInt("trackColor", 0));
      back(app, s);
      assertTrue(main.getMapView().getKeepScreenOn());
      // Waits 500 ms, so the missing cyan pixels show that a colour alone does not repaint.
      Thread.sleep(500);
      assertEquals(0, trackPixels(surface, cyan));

      // 3: thickness, and a folder browsed to: tracks repainted, the new folder announced
      File newDir = new File(filesDir.getParentFile(), "data2");
      // Created next to the files directory, so the chooser's parent listing shows it.
      newDir.mkdir();
      s = openSettings(app);
      choose(s, "trackThickness", "8");
      // a colour picked and then cancelled is not what a later OK keeps: that is the stored one
      d = click(s, "trackColor");
      ring = layout(((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0), 200);
      ring.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
      // Another point picked, then Cancel; reopening and OK must keep the stored cyan, not the
      // cancelled pick.
      ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
      d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      ShadowLooper.idleMainLooper();
      ok(click(s, "trackColor"));
      assertEquals(cyan, Preferences.getInstance().getInt("trackColor", 0));
      d = click(s, "appDirPath");
      // Moves the listing to the parent folder, where data2 lies.
      d.findViewById(R.id.previous_dir_imagebutton).performClick();
      // Laid out tall enough for the RecyclerView to create a child view per row.
      RecyclerView rv = (RecyclerView) layout(d.findViewById(R.id.items_recyclerview), 2000);
      for (int i = 0; i < rv.getChildCount(); i++) {
        TextView name = rv.getChildAt(i).findViewById(R.id.item_name_textview);
        if ("data2".equals(name.getText().toString())) {
          rv.getChildAt(i).performClick();
        }
      }
      ok(d);
      back(app, s);
      assertEquals(main.getString(R.string.new_app_path_msg), latestMessage());
      assertEquals(newDir.getPath(), Preferences.getInstance().getString("appDirPath", null));
      // Repainting is asynchronous: up to 300 × 100 ms, about 30 s.
      for (int i = 0; i < 300 && trackPixels(surface, cyan) == 0; i++) {
        Thread.sleep(100);
      }
      assertTrue("repainted in the picked colour", trackPixels(surface, cyan) > 0);
    } finally {
      app.stop();
    }
  }

  /** Menu entry Settings: the map pauses, the settings screen starts for request 14. */
  static SettingsActivity openSettings(AppRun app) {
    app.select(R.id.menu_settings);
    // The settings screen is not started by Robolectric; its intent is taken from the queue.
    started = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(NormeLiaActivity.REQUEST_SETTINGS, started.requestCode);
    // Paused by hand, since the settings screen is built separately here instead of by the system.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
    // setup runs create, start and resume on the settings screen.
    SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    ShadowLooper.idleMainLooper();
    return s;
  }

  /** Back to the map with the settings screen's result; the map resumes. */
  static void back(AppRun app, SettingsActivity s) {
    // Skipped when the screen has already finished itself, so back is not sent twice.
    if (!s.isFinishing()) {
      s.onBackPressed();
    }
    ShadowLooper.idleMainLooper();
    // Delivers the result under the captured intent's request, running the map's onActivityResult
    // before it resumes.
    shadowOf(app.activity).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
    ShadowLooper.idleMainLooper();
  }

  /** Taps the row of the preference with this key or title; returns the dialog it opened. */
  static AlertDialog click(SettingsActivity s, String key) {
    ListAdapter rows = s.getPreferenceScreen().getRootAdapter();
    int i = 0;
    // Parsed as !A || (!B && !C): go on past rows that are not preferences, and past those whose
    // key and title both differ.
    while (!(rows.getItem(i) instanceof Preference) || !key.equals(((Preference) rows.getItem(i)).getKey())
        && !key.equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
      i++;
    }
    // A dialog is returned only if the tap opened a new one; rows without a dialog, such as
    // switches, give null.
    Dialog before = ShadowDialog.getLatestDialog();
    s.getListView().performItemClick(null, i, i);
    ShadowLooper.idleMainLooper();
    Dialog after = ShadowDialog.getLatestDialog();
    return after != before ? (AlertDialog) after : null;
  }

  static void choose(SettingsActivity s, String key, String value) {
    AlertDialog d = click(s, key);
    // Taps the list entry at the index of the wanted value.
    shadowOf(d).clickOnItem(((ListPreference) s.findPreference(key)).findIndexOfValue(value));
    ShadowLooper.idleMainLooper();
    // The value must then be stored under the same key.
    assertEquals(value, Preferences.getInstance().getString(key, null));
  }

  private static void ok(AlertDialog d) {
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Every value a list offers is read by Preferences without a parse error. */
  private static void everyListValueParses(SettingsActivity s) {
    // Every list row is set to each of its values in turn, and the old value is put back.
    ListAdapter rows = s.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < rows.getCount(); i++) {
      if (rows.getItem(i) instanceof ListPreference) {
        ListPreference list = (ListPreference) rows.getItem(i);
        String old = list.getValue();
        for (CharSequence v : list.getEntryValues()) {
          list.setValue(v.toString());
          // Dropping the caches makes Preferences read and parse the value just set.
          Preferences.getInstance().resetCaches();
        }
        list.setValue(old);
      }
    }
  }

  private static View layout(View v, int height) {
    // Exactly 200 wide and the given height, so children get real sizes.
    v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 200, height);
    return v;
  }

  private static String latestMessage() {
    // The message of the latest alert dialog, as a string even when null.
    return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  static String statsText(NormeLiaActivity main) {
    ViewGroup stats = main.findViewById(R.id.stats_group);
    StringBuilder sb = new StringBuilder();
    // Each stat's text is joined with '|', so a check like " S: 0 mph " matches one stat.
    for (int i = 0; i < stats.getChildCount(); i++) {
      sb.append(((TextView) stats.getChildAt(i)).getText()).append('|');
    }
    return sb.toString();
  }

  /** Pixels of this colour in the tiles' images, where the tracks are painted. */
  private static int trackPixels(MapSurface surface, int color) throws Exception {
    // The tile bitmap is a private field, so it is reached by reflection.
    Field f = MapTileSrf.class.getDeclaredField("crtTileBtm");
    f.setAccessible(true);
    int n = 0;
    for (MapTileSrf tile : surface.getMapTiles()) {
      Bitmap b = (Bitmap) f.get(tile);
      // Tiles without a bitmap are skipped by the loop condition.
      for (int y = 0; b != null && y < b.getHeight(); y++) {
        for (int x = 0; x < b.getWidth(); x++) {
          // Only exact ARGB matches count, so blended edge pixels are left out.
          n += b.getPixel(x, y) == color ? 1 : 0;
        }
      }
    }
    return n;
  }
}
