/*
 * Creates, for each of four kinds, one item to keep and one to delete (elevation files, track
 * files, offline map folders and cached zoom levels), then runs the cleaning screen once per kind
 * and checks that only the checked item goes after the confirmation. The elevation screen is built
 * straight from its action, and the other three from the intents the settings entries start. The
 * delete helper checks the listed names, ticks one box, confirms, and waits for the list to shrink
 * to one entry.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.executors.generaltasks.CleaningActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 29: the settings screen's four cleaning entries list their items and delete the checked ones
 * after a confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class CleaningTest {

  @Test
  public void eachCleaningEntryListsAndDeletesTheCheckedItems() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    File files = app.getFilesDir();
    // Index i of kept and gone is the same kind, in the order elevation, tracks, maps, map cache.
    File[] kept = {new File(files, "srtm/N46E011.hgt"), new File(files, "tracks/b.gpx"),
        new File(files, "maps/Bar"), new File(app.getCacheDir(), "Live Map/15")};
    File[] gone = {new File(files, "srtm/N45E011.hgt"), new File(files, "tracks/a.kml"),
        new File(files, "maps/Foo"), new File(app.getCacheDir(), "Live Map/14")};
    for (int i = 0; i < 4; i++) {
      // The parent folders are made here first, so the single-level mkdir of the item to delete
      // below finds its folder in place.
      kept[i].getParentFile().mkdirs();
      kept[i].createNewFile();
      // Each item to delete is a folder holding one file, so removing it means deleting a folder
      // that is not empty.
      gone[i].mkdir();
      new File(gone[i], "x").createNewFile();
    }
    // not listed: other files among the tracks, the online cache among the maps
    new File(files, "tracks/notes.txt").createNewFile();
    new File(files, "maps/Live Map").mkdir();

    // as the first screen of the process it sets up preferences and paths itself
    CleaningActivity srtm = Robolectric.buildActivity(CleaningActivity.class,
        new Intent("cleaning.srtm").setClass(app, CleaningActivity.class)).setup().get();
    // With no box checked, the button only shows this toast and opens no confirmation.
    srtm.findViewById(R.id.doBtn).performClick();
    assertEquals(app.getString(R.string.select_at_least_one_item), ShadowToast.getTextOfLatestToast());
    delete(srtm, gone[0], kept[0]);

    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    int[] titles = {R.string.clean_tracks, R.string.clean_maps, R.string.clean_map_caches};
    // Entry i leads to kind i + 1, because kind 0 was handled by the screen started above.
    for (int i = 0; i < 3; i++) {
      SettingsTest.click(settings, app.getString(titles[i]));
      Intent started = shadowOf(settings).getNextStartedActivity();
      delete(Robolectric.buildActivity(CleaningActivity.class, started).setup().get(), gone[i + 1], kept[i + 1]);
    }
  }

  /** The list holds both items; check the one to go, delete, confirm: the other one stays. */
  private static void delete(CleaningActivity activity, File toDelete, File toKeep) throws Exception {
    ViewGroup items = activity.findViewById(R.id.items);
    // Exactly these two names: a listed notes.txt or Live Map would fail this check.
    assertEquals(Set.of(toDelete.getName(), toKeep.getName()), names(items));
    for (int i = 0; i < 2; i++) {
      CheckBox item = (CheckBox) items.getChildAt(i);
      item.setChecked(item.getText().toString().equals(toDelete.getName()));
    }
    activity.findViewById(R.id.doBtn).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.are_you_sure), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The list is refreshed later, so this polls for up to 1500 × 20 ms = 30 s, idling the main
    // looper so that posted updates run.
    for (int i = 0; i < 1500 && items.getChildCount() != 1; i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    assertFalse(toDelete.exists());
    assertTrue(toKeep.exists());
    assertEquals(Set.of(toKeep.getName()), names(items));
  }

  private static Set<String> names(ViewGroup items) {
    Set<String> names = new TreeSet<>();
    for (int i = 0; i < items.getChildCount(); i++) {
      names.add(((CheckBox) items.getChildAt(i)).getText().toString());
    }
    return names;
  }
}
