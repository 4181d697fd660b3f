/*
 * Loads one map tile off the UI thread and tells its observers "DOR" once loading ends. The
 * constructor picks the runner: an AsyncTask when the tile's provider uses a MapsForgeTileLoader,
 * otherwise a Runnable started on a new Thread; both call the same loadTile. startTask starts at
 * most once through the running flag. stopTask either cancels the AsyncTask or sets isFinished, so
 * a load that has not begun yet returns at once.
 */
package org.normelia.executors;

import android.os.AsyncTask;
import android.util.Log;

import org.normelia.objects.MapTileSrf;
import org.normelia.providers.MapsForgeTileLoader;
import org.normelia.views.NormeLiaView;

public class TileLoaderTask extends AbstractTask implements ITask {
  private static final String TAG_LOG = "TileLoaderTask";
  private AsyncTask<Void, Void, Void> asyncTask;
  private Runnable runnTask;

  private class AsyncTileLoader extends AsyncTask<Void, Void, Void> {
    private MapTileSrf mapTile;

    public AsyncTileLoader(MapTileSrf mapTile) {
      this.mapTile = mapTile;
    }

    @Override
    protected Void doInBackground(Void... arg) {
      loadTile(mapTile);
      return null;
    }
  }

  public TileLoaderTask(MapTileSrf mapTile, NormeLiaView view) {
    taskName = this.getClass().getSimpleName();
    concurrent = true;

    if (view != null) addObserver(view);

    // Only one of asyncTask and runnTask is set; stopTask and startTask test asyncTask for null to
    // tell which path is in use.
    if (mapTile.getMapTileProvider().getTileLoader() instanceof MapsForgeTileLoader) {
      asyncTask = new AsyncTileLoader(mapTile);
    } else {
      runnTask = () -> loadTile(mapTile);
    }
  }

  private void loadTile(MapTileSrf mapTile) {
    Log.d(TAG_LOG, "started task " + taskName);
    // A task stopped before its runner reached this point skips loading and sends no "DOR".
    if (isFinished) return;

    if (mapTile == null) {
      isFinished = true;
      Log.d(TAG_LOG, "finished task " + taskName);
      notifyObservers("DOR");
      return;
    }

    try {
      mapTile.loadTile();
    } finally {
      isFinished = true;
      Log.d(TAG_LOG, "finished task " + taskName);
      notifyObservers("DOR");
    }
  }

  @Override
  public void stopTask() {
    super.stopTask();
    if (asyncTask != null)
      asyncTask.cancel(true);
    else
      isFinished = true;
  }

  @Override
  public void startTask() {
    // AsyncTask.execute may be called only once per instance, so a repeated start must return
    // here.
    if (running) return;
    running = true;

    if (asyncTask != null)
      asyncTask.execute();
    else
      new Thread(runnTask).start();
  }
}
