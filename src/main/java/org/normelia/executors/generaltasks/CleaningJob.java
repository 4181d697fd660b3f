/*
 * Deletes each selected name from the directory that matches the action, removing directories
 * recursively. It sends INCREMENT_PROGRESS after each item, FINISH after the loop, and
 * TITLE_PROGRESS_VISIBLE last in every case. Observers are called on whatever thread runs this
 * job.
 */
package org.normelia.executors.generaltasks;

import java.io.File;
import java.util.List;
import java.util.Observable;

import org.normelia.util.FilePaths;
import org.normelia.util.Helper;

class CleaningJob extends Observable implements Runnable {
  private List<String> selItems;
  private String action;

  public CleaningJob(List<String> selItems, String action) {
    this.selItems = selItems;
    this.action = action;
  }

  @Override
  public void run() {
    try {
      for (String fileName : selItems) {
        // Names are relative to the root that getRootDir resolves for the action. Each name comes
        // from that directory's listing in CleaningActivity.
        File file = new File(getRootDir(), fileName);
        if (file.isDirectory())
          Helper.deleteRecursive(file);
        else
          file.delete();
        notifyObservers(CleaningActivity.INCREMENT_PROGRESS);
      }
      notifyObservers(CleaningActivity.FINISH);
    } finally {
      // The finally block makes sure this last message is sent even if a delete throws, in which
      // case FINISH is skipped.
      notifyObservers(CleaningActivity.TITLE_PROGRESS_VISIBLE);
    }
  }

  private File getRootDir() {
    File file = null;

    if (CleaningActivity.ACTION_NAME_CLEANING_TRACKS.equals(action))
      file = FilePaths.getTrackDir();

    if (CleaningActivity.ACTION_NAME_CLEANING_SRTM.equals(action))
      file = FilePaths.getSrtmDir();

    if (CleaningActivity.ACTION_NAME_CLEANING_MAP_CACHES.equals(action))
      file = new File(FilePaths.getCacheDir(), "Live Map");

    if (CleaningActivity.ACTION_NAME_CLEANING_MAPS.equals(action))
      file = FilePaths.getMapsDir();

    return file;
  }

  @Override
  public boolean hasChanged() {
    // Always reporting a change keeps hasChanged consistent with notifyObservers, which marks a
    // change before every send.
    return true;
  }

  /**
   * Observable delivers only after setChanged (the JDK tests its private flag, not hasChanged),
   * so every notification marks the change first.
   */
  @Override
  public void notifyObservers(Object arg) {
    setChanged();
    super.notifyObservers(arg);
  }
}
