package org.normelia.executors;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.normelia.R;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapRenderContext;
import org.normelia.util.ElevFileCecker;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.util.StreamUtils;
import org.normelia.util.gui.ProgressDialogBar;
import org.normelia.views.MsgDialog;

/**
 * This class is responsible to download needed elevation file.
 *
 */
public class PrepElevFileTask extends AbstractTask implements ITask
{
    private static final String TAG_LOG = "PrepElevFileTask";
    private ProgressDialogBar progressDialog;
    private Runnable task;
    private MapRenderContext renderContext;
    private GPoint point;

    public PrepElevFileTask(GPoint point, MapRenderContext renderContext)
    {
        this.renderContext = renderContext;
        this.point = point;
        taskName = getClass().getSimpleName();

        if (!Helper.checkContext(renderContext))
        {
            return;
        }

        progressDialog = new ProgressDialogBar(renderContext.getContext());
        progressDialog.setStyle(ProgressDialog.STYLE_SPINNER);

        task = () -> {
            if (!isFinished && (progressDialog == null || !progressDialog.isCanceled()))
            {
                String worldArea = getWorldArea(point);
                progressDialog.show(renderContext.getContext().getString(R.string.downloading_bunch_elev)
                                             + "<" + worldArea + ">" + renderContext.getContext().getString(R.string.please_wait));

                if (!Helper.checkContext(renderContext))
                {
                    isFinished = true;
                    notifyObservers();
                    return;
                }

                Log.d(TAG_LOG, "started task " + taskName);
                try
                {
                    prepareElevFile();

                } catch (MalformedURLException mue)
                {
                    Log.e(TAG_LOG, "Got: ", mue);
                    return;

                } catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    MsgDialog.showDialog(renderContext.getContext(), renderContext.getContext().getString(R.string.downlodElevFile)
                            + " <" + worldArea + ".zip>");
                    return;

                } finally
                {
                    isFinished = true;
                    Log.d(TAG_LOG, "finished task " + taskName);
                    notifyObservers();

                    progressDialog.dismiss();
                }
            }
        };
    }

    /**
     * Prepare elevation file.</br> Elevation file has format <code>xxxx.hgt</code>. If it is
     * missing, the archive containing it is downloaded and unzipped into the SRTM folder.
     *
     * @throws IOException .
     */
    private void prepareElevFile() throws IOException
    {
        // get elevation file name
        String elevFileName = ElevFileCecker.getElevFileName(point) + ".hgt";
        File localFile = new File(FilePaths.getSrtmDir(), elevFileName);
        if (localFile.exists())
        {
            return;
        }

        // get name of the archive which contains localFile
        String worldArea = getWorldArea(point);
        if (worldArea == null)
        {
            // means can't find a correct archive file on server
            renderContext.getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(renderContext.getContext(), renderContext.getContext().getString(R.string.cannot_find_elev_file_on_server) + worldArea, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // remote URL
        String elevFileURL = getURL(worldArea);
        // archive file name
        String elevFileZipName = worldArea + ".zip";
        // local copy of the downloaded archive, to be unzipped
        File localArchiveCopied = new File(FilePaths.getSrtmDir(), elevFileZipName);
        Log.d(TAG_LOG, "Prepare downloading the archive containing the elevation data " + worldArea);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(elevFileURL));
        request.setTitle("Downloading SRTM data");
        request.setDescription("Downloading SRTM file " + worldArea);
        // save the file in the "Downloads" folder of external storage
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, elevFileZipName);

        DownloadManagerEM downloadManager = new DownloadManagerEM(renderContext, request, elevFileZipName, progressDialog);

        // wait up to 60 seconds for the download to complete
        int cnt = 0;
        while (!downloadManager.isComplete())
        {
            try
            {
                Thread.sleep(1000);
                cnt++;
                if (cnt >= 60)
                {
                    break;
                }
            } catch (InterruptedException ie)
            {
                // keep waiting
            }

        }
        if (downloadManager.getStatus() == DownloadManager.STATUS_FAILED)
        {
            // can't download elevation file
            renderContext.getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(renderContext.getContext(), renderContext.getContext().getString(R.string.downlodElevFile) + " <" + elevFileZipName + ">", Toast.LENGTH_LONG).show();
                }
            });
        }

        if (downloadManager.getStatus() == DownloadManager.STATUS_SUCCESSFUL || (downloadManager.getDownloadedFile() != null && downloadManager.getDownloadedFile().exists()))
        {
            File rawGZipedFile = downloadManager.getDownloadedFile();
            if (rawGZipedFile == null)
            {
                // can't download elevation file
                renderContext.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(renderContext.getContext(), renderContext.getContext().getString(R.string.downlodElevFile) + " <" + elevFileZipName + ">", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            // copy downloaded file into elevation file
            StreamUtils.copy(rawGZipedFile, localArchiveCopied);

            // remove downloaded file
            rawGZipedFile.delete();

            // unzip localArchiveCopied
            StreamUtils.unzipRaw(localArchiveCopied);

            // remove localArchiveCopied
            localArchiveCopied.delete();
        }


        downloadManager.remove();
    }

    /**
     * @param point .
     * @return the Archive file containing elevation data.
     */
    private String getWorldArea(GPoint point)
    {
        String worldAreaPrefix = getWorldAreaPrefix(point);
        if (worldAreaPrefix == null)
        {
            return null;
        }

        String worldAreaSuffix = getWorldAreaSuffix(point);
        if (worldAreaSuffix == null)
        {
            return null;
        }

        return worldAreaPrefix + worldAreaSuffix;
    }

    /**
     * Finds a prefix of the archive for the given point. </br> The World Map is divided into
     * chunks of 6 deg of longitude and 4 deg of latitude; the prefix is defined by the latitude
     * band, with southern bands prefixed by "S".
     *
     * @param point
     * @return String with prefix defined by latitudes for the given point.
     */
    private String getWorldAreaPrefix(GPoint point)
    {
        if (point.getLatitude() >= 0 && point.getLatitude() < 4)
            return "A";
        if (point.getLatitude() >= 4 && point.getLatitude() < 8)
            return "B";
        if (point.getLatitude() >= 8 && point.getLatitude() < 12)
            return "C";
        if (point.getLatitude() >= 12 && point.getLatitude() < 16)
            return "D";
        if (point.getLatitude() >= 16 && point.getLatitude() < 20)
            return "E";
        if (point.getLatitude() >= 20 && point.getLatitude() < 24)
            return "F";
        if (point.getLatitude() >= 24 && point.getLatitude() < 28)
            return "G";
        if (point.getLatitude() >= 28 && point.getLatitude() < 32)
            return "H";
        if (point.getLatitude() >= 32 && point.getLatitude() < 36)
            return "I";
        if (point.getLatitude() >= 36 && point.getLatitude() < 40)
            return "J";
        if (point.getLatitude() >= 40 && point.getLatitude() < 44)
            return "K";
        if (point.getLatitude() >= 44 && point.getLatitude() < 48)
            return "L";
        if (point.getLatitude() >= 48 && point.getLatitude() < 52)
            return "M";
        if (point.getLatitude() >= 52 && point.getLatitude() < 56)
            return "N";
        if (point.getLatitude() >= 56 && point.getLatitude() < 60)
            return "O";
        if (point.getLatitude() >= 60 && point.getLatitude() < 64)
            return "P";
        if (point.getLatitude() >= 64 && point.getLatitude() < 68)
            return "Q";
        if (point.getLatitude() >= 68 && point.getLatitude() < 72)
            return "R";
        if (point.getLatitude() >= 72 && point.getLatitude() < 76)
            return "S";
        if (point.getLatitude() >= 76 && point.getLatitude() < 80)
            return "T";
        if (point.getLatitude() >= 80 && point.getLatitude() < 84)
            return "U";

        if (point.getLatitude() >= -64 && point.getLatitude() < -60)
            return "SP";
        if (point.getLatitude() >= -60 && point.getLatitude() < -56)
            return "SO";
        if (point.getLatitude() >= -56 && point.getLatitude() < -52)
            return "SN";
        if (point.getLatitude() >= -52 && point.getLatitude() < -48)
            return "SM";
        if (point.getLatitude() >= -48 && point.getLatitude() < -44)
            return "SL";
        if (point.getLatitude() >= -44 && point.getLatitude() < -40)
            return "SK";
        if (point.getLatitude() >= -40 && point.getLatitude() < -36)
            return "SJ";
        if (point.getLatitude() >= -36 && point.getLatitude() < -32)
            return "SI";
        if (point.getLatitude() >= -32 && point.getLatitude() < -28)
            return "SH";
        if (point.getLatitude() >= -28 && point.getLatitude() < -24)
            return "SG";
        if (point.getLatitude() >= -24 && point.getLatitude() < -20)
            return "SF";
        if (point.getLatitude() >= -20 && point.getLatitude() < -16)
            return "SE";
        if (point.getLatitude() >= -16 && point.getLatitude() < -12)
            return "SD";
        if (point.getLatitude() >= -12 && point.getLatitude() < -8)
            return "SC";
        if (point.getLatitude() >= -8 && point.getLatitude() < -4)
            return "SB";
        if (point.getLatitude() >= -4 && point.getLatitude() < 0)
            return "SA";

        return null;
    }

    /**
     * Finds a suffix of the archive for the given point. </br> The World Map is divided into
     * chunks of 6 deg of longitude and 4 deg of latitude; the suffix is the number of the
     * 6 deg longitude zone.
     * See info in {@link PrepElevFileTask#getWorldAreaPrefix(GPoint)}
     *
     * @param point .
     * @return String with suffix defined by longitudes for the given point.
     */
    private String getWorldAreaSuffix(GPoint point)
    {
        if (point.getLongitude() > 0)
        {
            return String.valueOf((int) (point.getLongitude() / 6) + 31);
        } else
        {
            return String.valueOf((int) (point.getLongitude() / 6) + 30);
        }
    }

    /**
     * Composes URL for downloading the zipped SRTM file
     *
     * @param worldArea .
     * @return .
     */
    private static String getURL(String worldArea)
    {
        return "http://www.viewfinderpanoramas.org/dem3/" + worldArea + ".zip";
    }

    /**
     * To start downloading of the archive file in a new thread.
     */
    @Override
    public void startTask()
    {
        if (running)
        {
            return;
        }

        running = true;
        new Thread(task).start();
    }
}
