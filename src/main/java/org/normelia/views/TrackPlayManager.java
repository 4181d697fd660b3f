/*
 * Shows the track playback bar for the first track in the track database and wires its buttons to
 * a new TrackPlayController. Play, reverse play, go-to-start and go-to-end are disabled while
 * playing. Pause re-enables them, and so does any notification from the controller, which arrives
 * through update. Pause and exit are never disabled, so playback can always be stopped. Toasts and
 * button changes are posted through the Handler to the thread that created this manager.
 */
package org.normelia.views;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.objects.MapModel;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackPlayController;

public class TrackPlayManager implements Observer {
    private NormeLiaActivity activity;
    private MenuManager menuManager;
    private ImageButton trPlayB;
    private ImageButton trPlayBack;
    private View trPlayPosStart;
    private ImageButton trPlayPosEnd;
    private LinearLayout trkPlayBtns;
    private NormeLiaView mapView;
    private MapModel mapModel;
    /**
     * This Handler binds to the looper of the constructing thread, so the manager must be created
     * on a thread that has one.
     */
    private Handler handler = new Handler();

    public TrackPlayManager(NormeLiaActivity activity, MapModel mapModel,
                            MenuManager menuManager) {
        this.activity = activity;
        mapView = activity.getMapView();
        this.mapModel = mapModel;
        this.menuManager = menuManager;
        trkPlayBtns = (LinearLayout) activity.findViewById(R.id.bar_track_play);
        trkPlayBtns.setBackgroundColor(Color.BLACK);
        trkPlayBtns.getBackground().setAlpha(150);
    }

    /**
     * Returns false after posting a toast when no track is loaded; otherwise it returns true. Each
     * call builds a new controller that observes this manager and re-binds every button listener.
     */
    public boolean showButtons() {
        Map<String, String> trackInfo = TrackDatabase.getInstance().getTrackInfo();
        if (trackInfo.size() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.load_a_track, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        // Only one track is played: the first key that the info map's iterator yields.
        String trackName = trackInfo.keySet().iterator().next();
        final TrackPlayController trackPlayController = new TrackPlayController(trackName, mapModel, mapView);
        trackPlayController.addObserver(this);
        trkPlayBtns.setVisibility(View.VISIBLE);
        trkPlayBtns.requestLayout();
        // Playback is placed at the track's start before any button is pressed.
        trackPlayController.goToStartPos();

        trPlayB = (ImageButton) activity.findViewById(R.id.tr_play);
        trPlayB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enableActiveButtons(false);
                // The back button below makes the same call with false.
                trackPlayController.startPlay(true);
            }
        });
        ImageButton trPlayC = (ImageButton) activity.findViewById(R.id.tr_play_pause);
        trPlayC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trackPlayController.stopPlay();
                enableActiveButtons(true);
            }
        });
        trPlayBack = (ImageButton) activity.findViewById(R.id.tr_play_back);
        trPlayBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enableActiveButtons(false);
                trackPlayController.startPlay(false);
            }
        });

        trPlayPosStart = activity.findViewById(R.id.tr_pos_start);
        trPlayPosStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackPlayController.goToStartPos();
            }
        });
        trPlayPosEnd = (ImageButton) activity.findViewById(R.id.tr_pos_end);
        trPlayPosEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackPlayController.goToEndPos();
            }
        });
        ImageButton trPlayConf = (ImageButton) activity.findViewById(R.id.tr_play_exit);
        trPlayConf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback is stopped before the bar is hidden, so it does not keep running with
                // no controls shown.
                trackPlayController.stopPlay();
                trkPlayBtns.setVisibility(View.INVISIBLE);
                TrackPlayManager.this.menuManager.setEnabled(true);
            }
        });
        return true;
    }

    /**
     * Pause and exit are left out here on purpose, so they stay usable while the others are
     * disabled.
     */
    private void enableActiveButtons(boolean isEnabled) {
        trPlayB.setEnabled(isEnabled);
        trPlayBack.setEnabled(isEnabled);
        trPlayPosStart.setEnabled(isEnabled);
        trPlayPosEnd.setEnabled(isEnabled);
    }

    /**
     * Called when the observed object is changed.
     *
     * @param o   the observable object.
     * @param arg an argument passed to the {@code notifyObservers}
     */
    @Override
    public void update(Observable o, Object arg) {
        // Any notification re-enables the buttons, whatever its argument; posting runs the change
        // on the handler's thread, whichever thread notified.
        handler.post(new Runnable() {
            @Override
            public void run() {
                enableActiveButtons(true);
            }
        });
    }
}
