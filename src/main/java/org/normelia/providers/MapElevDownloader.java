/*
 * Finds which elevation files a map area or a single position needs, queues a PrepElevFileTask for
 * each one not yet available, and ends the queue with a RenderMapTask. run first checks the
 * network. It then takes the area corners from the map directory, or uses the point given to the
 * second constructor, and walks a one-degree grid over the area, passing each point to
 * checkElevFile. checkElevFile shares a per-run list of file names, so each file is examined once.
 * After stopLoading, checkElevFile stops the queue instead of adding to it.
 */
package org.normelia.providers;

import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.normelia.R;
import org.normelia.executors.PrepElevFileTask;
import org.normelia.executors.RenderMapTask;
import org.normelia.executors.TaskQueue;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapRenderContext;
import org.normelia.util.ElevFileCecker;
import org.normelia.util.Helper;
import org.normelia.util.gui.ProgressDialogBar;

/**
 * Downloads the missing elevation data files for a map area or for the current position. <br>
 * 
 * The downloads are queued in a {@link TaskQueue} and executed one after another.
 */
public class MapElevDownloader extends Observable {

    private static final String TAG_LOG = MapElevDownloader.class.getSimpleName();

    /**
     * Lower and upper corners of the map area, taken by run from the first two entries of the map
     * range; only the grid walk reads them.
     */
    private GPoint minPoint;
    private GPoint maxPoint;
    /**
     * Set by stopLoading; once true, checkElevFile stops the queue rather than queueing further
     * downloads.
     */
    private boolean stopLoading;
    private MapRenderContext context;

    /**
     * Bound to the looper of the thread that builds this object, so showMessage shows the Toast on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private TaskQueue taskQueue;

    private ElevFileCecker elevFileCecker = new ElevFileCecker();

    private INetworkAvailability networkAvailability;
    private File mapDir;
    private GPoint crtPosPoint;

    public MapElevDownloader(MapRenderContext context, File mapDir) {
        this.taskQueue = new TaskQueue();
        this.mapDir = mapDir;
        this.context = context;

        // for internet connectivity check
        networkAvailability = new NetworkAvailability(context.getContext());
    }

    /**
     * Single-position variant: no map directory is kept, and run checks only the file covering
     * crtPosPoint.
     */
    public MapElevDownloader(MapRenderContext context, GPoint crtPosPoint) {
        this.taskQueue = new TaskQueue();
        this.context = context;
        this.crtPosPoint = crtPosPoint;

        // for internet connectivity check
        networkAvailability = new NetworkAvailability(context.getContext());
    }

    /**
     * Answers true at every call, so any caller testing hasChanged sees a pending change whatever
     * setChanged or clearChanged did.
     */
    @Override
    public boolean hasChanged() {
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

    public void run() {
        if (!networkAvailability.isNetworkAvailable()) {
            showMessage(context.getContext().getString(R.string.i_conn_not_av));
            return;
        }

        // get surface surrounded by map corners
        List<GPoint> mapRange = Helper.getMapRange(mapDir);
        // With neither a map range nor a position there is nothing to check, so nothing is queued
        // and no dialog is built.
        if (mapRange == null && crtPosPoint == null) {
            return;
        }
        if (mapRange != null) {
            minPoint = mapRange.get(0);
            maxPoint = mapRange.get(1);
        }

        // Cancelling stops the queue, lets the screen turn off again and closes the dialog; only
        // the final RenderMapTask receives this dialog.
        ProgressDialogBar progressDlg = new ProgressDialogBar(context.getContext()) {
            @Override
            public void cancel() {
                taskQueue.stopTask();
                MapElevDownloader.this.context.getMapView().setKeepScreenOn(false);
                dismiss();
            }
        };

        List<String> existingElevFilesList = new ArrayList<String>();

        // A given position takes precedence over the map area, even when a map range was found.
        if (crtPosPoint != null) {
            checkElevFile(crtPosPoint, existingElevFilesList);
        } else {
            // Example: longitudes 10.5 to 12.2 give (int) (12.2 - 10.5 + 1) = 2, so lonCount runs
            // 0..2 and yields 10.5, 11.5 and 12.5, the last clamped to 12.2 so the eastern edge is
            // covered.
            int lonSteps = (int) Math.abs((maxPoint.getLongitude() - minPoint.getLongitude() + 1));
            int latSteps = (int) Math.abs((maxPoint.getLatitude() - minPoint.getLatitude() + 1));

            for (int latCount = 0; latCount <= latSteps; latCount++) {
                for (int lonCount = 0; lonCount <= lonSteps; lonCount++) {
                    float actLongitude = minPoint.getLongitude() + lonCount;
                    float actLatitude = minPoint.getLatitude() + latCount;

                    // Clamping keeps the last step inside the area; it may repeat a file name,
                    // which checkElevFile then skips.
                    if (actLongitude > maxPoint.getLongitude()) {
                        actLongitude = maxPoint.getLongitude();
                    }
                    if (actLatitude > maxPoint.getLatitude()) {
                        actLatitude = maxPoint.getLatitude();
                    }

                    GPoint point = new GPoint(actLongitude, actLatitude);
                    checkElevFile(point, existingElevFilesList);
                }
            }
        }

        // Added after every download task, so rendering starts only once the queued elevation
        // files have been prepared.
        taskQueue.addTask(new RenderMapTask(context, progressDlg));
        taskQueue.startTask();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void checkElevFile(GPoint point, List<String> existingElevFilesList) {
        // The file name is the key because several grid points can fall inside the same elevation
        // file.
        String actFileName = ElevFileCecker.getElevFileName(point);
        if (existingElevFilesList.contains(actFileName)) {
            return;
        }
        // The name is recorded before the availability check, so files already present are also
        // examined only once per run.
        existingElevFilesList.add(actFileName);
        if (elevFileCecker.fileElevAvailable(point)) {
            return;
        }
        // After stopLoading, the first point that still needs a file stops the queue and nothing
        // more is added.
        if (stopLoading) {
            taskQueue.stopTask();
            return;
        }
        PrepElevFileTask prepElevFileTask = new PrepElevFileTask(point, context);
        taskQueue.addTask(prepElevFileTask);
    }

    /**
     * Stops loading and the queued tasks.
     */
    public void stopLoading() {
        stopLoading = true;
        taskQueue.stopTask();
    }

    private void showMessage(final String message) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
