/*
 * Copies the bundled OAM.zip asset into the map styles folder, unzips it there and deletes the
 * copy, all on an AsyncTask background thread. onPreExecute creates and shows the progress dialog
 * on the UI thread and onPostExecute dismisses it, so the dialog field is set before any dismiss.
 */
package org.normelia.executors;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.normelia.objects.MapRenderContext;
import org.normelia.util.FilePaths;
import org.normelia.util.ProgressDialogH;
import org.normelia.util.StreamUtils;

/**
 * This task takes prepared render themes archive from assets directory and unzips it into the
 * {@link FilePaths#getMapStylesDir()} folder.
 *
 */
public class PrepMFRenderThemesTask extends AsyncTask
{
    private static final String TAG_LOG = "PrepMFRenderThemesTask";
    private ProgressDialogH progressDialog;
    private MapRenderContext renderContext;

    public PrepMFRenderThemesTask(MapRenderContext renderContext)
    {
        this.renderContext = renderContext;
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialogH(renderContext);
        progressDialog.show("Preparing the default render themes for map. Please wait.", false);
    }

    @Override
    protected void onPostExecute(Object o)
    {
        progressDialog.dismiss();
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {
        InputStream asset = null;
        FileOutputStream streamTo = null;

        try
        {
            asset = renderContext.getContext().getAssets().open("OAM.zip");

            // unzipComp takes a File, so the asset stream is first written to oam.zip in the
            // target folder.
            File fileTo = new File(FilePaths.getMapStylesDir(), "oam.zip");
            streamTo = new FileOutputStream(fileTo);
            StreamUtils.copy(asset, streamTo, null);
            StreamUtils.unzipComp(fileTo);
            fileTo.delete();

        } catch (IOException ioe)
        {
            // Failures are only logged. doInBackground still returns normally, so onPostExecute
            // closes the dialog.
            Log.e(TAG_LOG, "Got error trying to open OSM.zip", ioe);

        } finally
        {
            // Both streams are closed here whether or not the copy succeeded.
            StreamUtils.closeStream(asset);
            StreamUtils.closeStream(streamTo);
        }

        return null;
    }

}
