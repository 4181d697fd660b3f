/*
 * Lists the entries of one storage directory as checkboxes and deletes the ones the user selects.
 * The intent action picks the directory: tracks, SRTM, maps, or the "Live Map" folder under the
 * cache directory. After a yes in the confirm dialog, doTasks runs a CleaningJob on a new thread.
 * The job reports back through update with string messages, and update hands UI work to the
 * main-thread handler. On FINISH the directory is listed again and the checkboxes are rebuilt.
 */
package org.normelia.executors.generaltasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.normelia.R;
import org.normelia.TitleProgressBar;
import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;

public class CleaningActivity extends ListTasksActivity implements Observer {
  /**
   * These message strings are shared with CleaningJob, which sends them to update. They are
   * package-private so that class can refer to them.
   */
  static final String INCREMENT_PROGRESS = "INCREMENT_PROGRESS", FINISH = "FINISH", TITLE_PROGRESS_VISIBLE = "TITLE_PROGRESS_VISIBLE";
  static final String ACTION_NAME_CLEANING_TRACKS = "cleaning.tracks";
  static final String ACTION_NAME_CLEANING_MAPS = "cleaning.maps";
  static final String ACTION_NAME_CLEANING_SRTM = "cleaning.srtm";
  static final String ACTION_NAME_CLEANING_MAP_CACHES = "cleaning.map.caches";

  private TitleProgressBar titleProgressBar;
  /**
   * computeItemNames sets this from the intent. It is passed to CleaningJob, whose getRootDir
   * resolves the same directory from it, so the listed names and the deleted paths match.
   */
  private String action;
  private Handler handler;

  /**
   * The setters must run before super.onCreate, because ListTasksActivity.onCreate reads textBtn
   * and builds checkboxes from itemNames there. Preferences and FilePaths must be initialised
   * before computeItemNames reads its directories.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTitle(getTitleStr());
    setTextBtn(getTextBtn());
    Preferences.init(this);
    FilePaths.initInstance(this);
    setItemNames(computeItemNames());

    // The handler is created on the UI thread in onCreate, so the Runnables it posts run there.
    // update is called on the job's thread.
    handler = new Handler();

    titleProgressBar = new TitleProgressBar(this);
    titleProgressBar.setVisible(false);

    super.onCreate(savedInstanceState);
  }

  public void doTasks(View v) {
    // isAnySelection shows a toast itself when nothing is checked.
    if (!isAnySelection()) return;
    List<String> selItems = getSelectedItems();
    // The job is built before the dialog appears, so it holds the names that were checked at the
    // moment of the press.
    final CleaningJob cleaningJob = new CleaningJob(selItems, action);
    cleaningJob.addObserver(this);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getResources().getString(R.string.are_you_sure)).
        setCancelable(false).
        setPositiveButton(getResources().getString(R.string.yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

                titleProgressBar.setVisible(true);

                // Deletion runs off the UI thread. Progress reaches the screen only through update
                // and the handler.
                Thread n = new Thread(cleaningJob);
                n.start();
              }
            });
    builder.setNegativeButton(getResources().getString(R.string.no), null);
    builder.show();
  }

  private void incrementProgress() {
    handler.post(new Runnable() {
      public void run() {
        // Each INCREMENT_PROGRESS moves the bar by one step, one step per item the job handled.
        progressBar.incrementProgressBy(1);
      }
    });
  }

  private void resetProgress() {
    handler.post(new Runnable() {
      public void run() {
        List<String> selItems = getSelectedItems();
        progressBar.setMax(selItems.size());
        progressBar.setProgress(0);
      }
    });
  }

  /**
   * Returns the names to show for the current action. A null listing, from a missing or unreadable
   * directory, becomes an empty array. An action that matches none of the four constants yields
   * null.
   */
  private String[] computeItemNames() {
    action = getIntent().getAction();
    if (ACTION_NAME_CLEANING_TRACKS.equals(action)) {
      String value[] = FilePaths.getTrackDir().list(new FilenameFilter() {

        public boolean accept(File dir, String filename) {
          // Lowercasing makes the extension test case-insensitive, so "Trip.GPX" is listed and
          // "notes.txt" is not.
          filename = filename.toLowerCase();
          return filename.endsWith(".kml") || filename.endsWith(".gpx");
        }

      });
      if (value != null)
        return value;
      else
        return new String[0];
    } else if (ACTION_NAME_CLEANING_SRTM.equals(action)) {
      String value[] = FilePaths.getSrtmDir().list();
      if (value != null)
        return value;
      else
        return new String[0];
    } else if (ACTION_NAME_CLEANING_MAPS.equals(action)) {
      String value[] = FilePaths.getMapsDir().list(new FilenameFilter() {
        public boolean accept(File dir, String filename) {
          // The "Live Map" entry is left out of the maps list. The map-caches action lists the
          // "Live Map" folder under the cache directory instead.
          return !filename.equals("Live Map");
        }

      });
      if (value != null)
        return value;
      return new String[0];
    } else if (ACTION_NAME_CLEANING_MAP_CACHES.equals(action)) {
      // This lists the inside of that folder, the same root CleaningJob uses for this action.
      String value[] = (new File(FilePaths.getCacheDir(), "Live Map"))
          .list();
      if (value != null)
        return value;
      return new String[0];
    }
    return null;
  }

  private CharSequence getTextBtn() {
    return getResources().getText(R.string.delete);
  }

  private CharSequence getTitleStr() {
    CharSequence titleStr = null;
    String action = getIntent().getAction();
    if (ACTION_NAME_CLEANING_TRACKS.equals(action))
      titleStr = getResources().getText(R.string.clean_tracks);
    else if (ACTION_NAME_CLEANING_SRTM.equals(action))
      titleStr = getResources().getText(R.string.clean_srtm);
    else if (ACTION_NAME_CLEANING_MAP_CACHES.equals(action))
      titleStr = getResources().getText(R.string.clean_map_caches);
    else if (ACTION_NAME_CLEANING_MAPS.equals(action))
      titleStr = getResources().getText(R.string.clean_maps);
    return titleStr;
  }

  /**
   * This runs on the CleaningJob thread. arg is always one of the three message constants.
   */
  public void update(Observable ob, Object arg) {
    String msg = (String) arg;

    if (INCREMENT_PROGRESS.equals(msg))
      incrementProgress();

    if (FINISH.equals(msg)) {
      setItemNames(computeItemNames());
      // Rebuilding the checkboxes changes views, so it is posted to the main thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          setItemNames(computeItemNames());
          fillItems();
          resetProgress();
        }
      });
    }
    // The job sends this message from a finally block, so the title progress bar is hidden even
    // when a deletion throws.
    if (TITLE_PROGRESS_VISIBLE.equals(msg)) {
      titleProgressBar.setVisible(false);
    }
  }
}
