/*
 * Downloads a country's GeoNames archive on an AsyncTask, has GeoNamesParser read it, then deletes
 * the file, with one progress dialog shown for both stages. The constructor builds the AsyncTask
 * only when the render context passes its check; startTask runs it and stopTask cancels it.
 * onPreExecute sets the archive name that doInBackground and prepareGeoFile read later, and the
 * AsyncTask callback order makes sure it is set first. Every path through doInBackground after the
 * first check sets isFinished and notifies observers, so a queue waiting on this task moves on.
 */
package org.normelia.executors;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.normelia.objects.MapRenderContext;
import org.normelia.providers.geonames.GeoNamesParser;
import org.normelia.util.EMException;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.util.StreamUtils;
import org.normelia.util.gui.ProgressDialogBar;
import org.normelia.views.MsgDialog;

/**
 * This class is responsible to download needed GeoNames archive.
 *
 */
public class PrepGeoNamesDataTask extends AbstractTask implements ITask
{
    private static final String TAG_LOG = "PrepGeoNamesDataTask";
    private ProgressDialogBar progressDialog;
    private AsyncTask<Void, Void, Void> task;
    private MapRenderContext renderContext;
    private String geoCountryFileName;
    private String countryCode;

    public PrepGeoNamesDataTask(String countryCode, MapRenderContext renderContext)
    {
        this.countryCode = countryCode;
        this.renderContext = renderContext;
        taskName = getClass().getSimpleName();

        if (!Helper.checkContext(renderContext))
        {
            return;
        }

        progressDialog = new ProgressDialogBar(renderContext.getContext());

        task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                // This runs on the UI thread before doInBackground. Country code "DE" gives
                // "DE.zip", which is used both for the download URL and for the local file name.
                geoCountryFileName = PrepGeoNamesDataTask.this.countryCode + ".zip";
                progressDialog.show("Downloading geo-names file <" + geoCountryFileName + ">. Please wait.");
            }

            @Override
            protected void onPostExecute(Void widthHeights)
            {
                progressDialog.dismiss();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                // A task that has already finished does nothing and does not notify its observers
                // a second time.
                if (isFinished)
                {
                    return null;
                }

                // This is set when stopTask cancelled the task before the background work began.
                // The task still ends as finished, so its observers are told.
                if (isCancelled())
                {
                    isFinished = true;
                    notifyObservers();
                    return null;
                }

                if (!Helper.checkContext(renderContext))
                {
                    isFinished = true;
                    notifyObservers();
                    return null;
                }

                Log.d(TAG_LOG, "started task " + taskName);
                // The finally block also runs after the returns in the catch blocks, so the
                // finished state and the notification happen on success and on failure alike.
                try
                {
                    String geoNamesFullURL = getFileURL(geoCountryFileName);
                    prepareGeoFile(geoNamesFullURL);

                } catch (MalformedURLException mue)
                {
                    Log.e(TAG_LOG, "Got: ", mue);
                    return null;

                } catch (EMException mue)
                {
                    Log.e(TAG_LOG, "Got: ", mue);
                    // the user is told, and the archive of the failed try is removed
                    MsgDialog.showDialog(renderContext.getContext(), mue.getMessage());
                    new File(FilePaths.getGeoNamesDir(), geoCountryFileName).delete();
                    return null;
                } finally
                {
                    isFinished = true;
                    Log.d(TAG_LOG, "finished task " + taskName);
                    notifyObservers();
                }
                return null;
            }
        };
    }

    /**
     * Prepare Geo-names files.
     */
    private void prepareGeoFile(String geoNamesFullURL) throws MalformedURLException, EMException
    {
        File tempGeoFile = new File(FilePaths.getGeoNamesDir(), geoCountryFileName);
        URL url = new URL(geoNamesFullURL);

        // The download and the parser both get this dialog, so the maximum is twice the archive
        // length; a 500-byte archive gives a maximum of 1000.
        progressDialog.setMax(2 * StreamUtils.getContentLength(url));

        StreamUtils.downloadFile(url, tempGeoFile, progressDialog);

        GeoNamesParser geoParser = new GeoNamesParser(tempGeoFile);
        // The temp file is deleted only after parsing returns. If the download or the parsing
        // throws EMException, the catch in doInBackground removes the file instead.
        geoParser.parseAndTransferGeoData(renderContext.getContext(), progressDialog);
        //finally remove temp geo names file
        tempGeoFile.delete();
    }

    private String getFileURL(String geoCountryFileName)
    {
        return "http://download.geonames.org/export/dump/" + geoCountryFileName;
    }

    @Override
    public void stopTask()
    {
        // cancel(true) lets doInBackground see isCancelled, and it may interrupt a download that
        // is already running.
        super.stopTask();
        // no task when the render context failed its check at construction
        if (task != null)
        {
            task.cancel(true);
        }
    }

    /**
     * To start Geonames data parsing in a running thread.
     */
    @Override
    public void startTask()
    {
        // An AsyncTask can be executed only once, so the running flag blocks a second execute.
        if (running)
        {
            return;
        }

        running = true;
        // Without a task (render context unusable at construction) the task ends at once, so a
        // queue goes on.
        if (task == null)
        {
            isFinished = true;
            notifyObservers();
            return;
        }
        task.execute();
    }
}
