/*
 * Hosts a TracksView for loading tracks and hands the load action to it. The activity finishes as
 * soon as it is paused.
 */
package org.normelia;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;
import org.normelia.views.TracksView;

/**
 * Activity used to load tracks.
 *
 */

public class LoadTracksActivity extends AppCompatActivity {

    public static final String LOAD_TR_RESULT = null;
    private TracksView tracksView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        super.onCreate( savedInstanceState );

        Preferences.init( this );
        FilePaths.initInstance( this );
        setContentView( R.layout.tracks );

        tracksView = new TracksView( this );
        tracksView.initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen for any reason ends the activity, so returning to it means launching
        // it again.
        finish();
    }

    public void loadTracks(View view) {
        tracksView.loadObjects();
    }
}
