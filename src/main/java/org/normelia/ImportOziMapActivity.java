/*
 * Lets the user pick an Ozi .map file and start or stop its import. onCreate sets up preferences,
 * file paths and the layout, then prepares a file-chooser builder limited to .map files that opens
 * in the imports folder. Choosing a file only writes its path into the view's text field. The
 * import is started, stopped and cancelled on leaving the screen through ImportOziMapView.
 */
package org.normelia;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;
import org.normelia.util.filechooser.ExternalStorageNotAvailableException;
import org.normelia.util.filechooser.FileChooserDialog;
import org.normelia.views.ImportOziMapView;

/**
 * Activity that implements the selection and map import task for Ozi maps.
 *
 */

public class ImportOziMapActivity extends AppCompatActivity {

    /**
     * Kept so that each selectOziMap call builds a new dialog with the same settings.
     */
    private FileChooserDialog.Builder builder;
    private ImportOziMapView impOziMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences and FilePaths are set up before the chooser is configured, since
        // getImportsDir is read below.
        Preferences.init( this );
        FilePaths.initInstance( this );
        setContentView( R.layout.imp_ozi_map );

        impOziMapView = new ImportOziMapView( this );

        FileChooserDialog.ChooserListener cl = new FileChooserDialog.ChooserListener() {
            @Override
            public void onSelect(String path) {
                // Only fills the text field; startImportMap must be called separately.
                impOziMapView.getOziMapPath().setText( path );
            }
        };
        builder = new FileChooserDialog.Builder( FileChooserDialog.ChooserType.FILE_CHOOSER, cl )
                .setTitle( getString( R.string.sel_ozi_map ) )
                .setFileFormats( new String[] { ".map" } )
                .setInitialDirectory( FilePaths.getImportsDir() )
                .setDirectoryIcon( R.drawable.ic_file)
                .setPreviousDirectoryButtonIcon( R.drawable.ic_prev_dir );
    }

    public void selectOziMap(View view) {
        try {
            // If external storage is unavailable, the exception is swallowed and the tap does
            // nothing visible.
            builder.build().show( getSupportFragmentManager(), null);
        } catch (ExternalStorageNotAvailableException e) {
            /* ignore */
        }
    }

    public void startImportMap(View view) {
        impOziMapView.startImportMap();
    }

    public void stopImportMap(View view) {
        impOziMapView.stopImportMap();
    }

    @Override
    protected void onStop() {
        /* cancel import when leaving the activity */
        impOziMapView.stopImportMap();
        // The import is stopped before the superclass handles onStop.
        super.onStop();
    }
}
