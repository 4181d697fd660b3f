/*
 * Loads the chosen track objects in a Runnable while a progress dialog is shown. It clears
 * previously loaded tracks, parses each listed object from its file in the track directory, and
 * saves the resulting map objects after each parse. Observers receive a notification before the
 * work, one from the finally block, and a last one only when no exception escaped.
 */
package org.normelia.views;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.normelia.R;
import org.normelia.objects.IMapObj;
import org.normelia.operations.TrackOperations;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackParser;
import org.normelia.util.FilePaths;
import org.normelia.util.gui.ProgressDialogBar;

public class TrackLoader extends Observable implements Runnable {
    private Context context;
    /**
     * Maps a file name in the track directory to the names of the objects to parse from that file.
     */
    private Map<String, List<String>> objsMap;
    private ProgressDialogBar progressDialog;

    public TrackLoader(Context context, Map<String, List<String>> objsMap) {
        this.context = context;
        this.objsMap = objsMap;
        progressDialog = new ProgressDialogBar(context);
        progressDialog.setStyle(0);
    }

    @Override
    public void run() {
        // Observers hear of the start before the dialog is shown.
        notifyObservers("PV");
        progressDialog.show(context.getString(R.string.label_obj_loading), false);
        try {
            TrackDatabase.getInstance().deleteLoadedTracks();
            for (String fileName : objsMap.keySet()) {
                File kmlFile = new File(
                        FilePaths.getTrackDir(), fileName);
                TrackParser tDec = new TrackParser(kmlFile);
                for (String trObj : objsMap.get(fileName)) {
                    tDec.parseKMLObj(trObj);
                    List<IMapObj> mObjs = tDec.getMapObjs();
                    TrackDatabase.getInstance().saveMapOjs(mObjs);
                }
            }
            new TrackOperations().showTrackLength();
        } finally {
            // This runs even when parsing throws, so the dialog always closes; in that case the
            // exception propagates and the "FA" notification below is skipped.
            notifyObservers("PNV");
            progressDialog.dismiss();
        }
        notifyObservers("FA");
    }

    /**
     * Always reports a change, so any caller checking hasChanged treats every notification as
     * pending.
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
}
