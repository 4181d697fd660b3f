/*
 * Makes sure the application folder holds a usable online_maps.xml before the tile sources are
 * built. The bundled asset is copied when the file is missing, or when its parsed version is 0.
 * Otherwise the existing file is left as it is. If any step throws IOException, a toast is shown
 * and TileSourceFactory.initTileSources is not called.
 */
package org.normelia;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.normelia.providers.MapSourcesParser;
import org.normelia.providers.TileSourceFactory;
import org.normelia.util.FilePaths;
import org.normelia.util.StreamUtils;

/**
 * Init activity context.
 *
 */

public class InitAppContext {

    public static final String ONLINE_MAPS_XML = "online_maps.xml";

    /**
     * Activity context (needed to retrieve resources).
     */
    private Activity context;

    public InitAppContext(Activity context) {
        // Kept only to open assets and show the error toast.
        this.context = context;
    }

    public void initContext() {
        initMapSources();
    }

    /**
     * Init Map sources provider from the xml description file.
     */
    private void initMapSources() {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        // Target copy in the application folder, which takes precedence over the asset whenever it
        // has a nonzero version.
        File onlineMapsFile = new File(FilePaths.getAppDir(), ONLINE_MAPS_XML);
        try {
            /* copy resource to the application folder if the file does not exist or its version is 0 */
            inputStream = context.getAssets().open( ONLINE_MAPS_XML );
            if (!onlineMapsFile.exists()) {
                outputStream = new FileOutputStream( onlineMapsFile );
                StreamUtils.copy( inputStream, outputStream, null );
            } else {
                // The existing file is parsed only to read its version. Any version other than 0
                // keeps the file unchanged.
                MapSourcesParser mapSourcesParser = new MapSourcesParser( onlineMapsFile );
                mapSourcesParser.parseMapSources();
                if( mapSourcesParser.getVersion() == 0) {
                    onlineMapsFile.delete();
                    outputStream = new FileOutputStream( onlineMapsFile );
                    StreamUtils.copy( inputStream, outputStream, null );
                }
            }
        } catch (IOException e) {
            Toast.makeText( context, R.string.error_cannot_init_map_sources, Toast.LENGTH_LONG ).show();
            // Returning here skips tile source initialisation; the finally block still runs.
            return;
        } finally {
            // The output stream is still null when nothing was copied.
            StreamUtils.closeStream( inputStream );
            StreamUtils.closeStream( outputStream );
        }
        TileSourceFactory.initTileSources();
    }
}
