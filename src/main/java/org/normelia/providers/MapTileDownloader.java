/*
 * Downloads single map tiles over HTTP for online tile sources, stores each one through a
 * TileWriter on the map directory and decodes it to a Bitmap. loadTile checks that the source is
 * online and a network is available, then calls download up to three times. download reads the
 * whole response into memory, saves it and decodes the same bytes. The level range and start
 * position come from the map directory through Helper.
 */
package org.normelia.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.normelia.objects.GPoint;
import org.normelia.objects.MapTile;
import org.normelia.util.Helper;
import org.normelia.util.StreamUtils;

public class MapTileDownloader implements IMapTileLoader {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG_LOG = MapTileDownloader.class.getSimpleName();
    /**
     * Connect and read timeout in milliseconds, applied to each attempt separately.
     */
    public static final int TIMEOUT = 2000;

    // ===========================================================
    // Fields
    // ===========================================================

    private IFilesystemCache filesystemCache;

    private INetworkAvailability networkAvailability;
    private OnlineTileSourceBase tileSource;

    // ===========================================================
    // Constructors
    // ===========================================================

    MapTileDownloader(Context context, ITileSource tileSource, File mapDir) {
        // Only online sources can be downloaded; any other source leaves tileSource null, and
        // loadTile then returns null for every tile.
        if (tileSource instanceof OnlineTileSourceBase) {
            this.tileSource = (OnlineTileSourceBase) tileSource;
        }
        this.networkAvailability = new NetworkAvailability(context);
        this.filesystemCache = new TileWriter(mapDir);
        ((TileWriter) this.filesystemCache).setTileDir(mapDir);

    }

    @Override
    public Bitmap loadTile(MapTile tile) {
        if (tileSource == null) {
            return null;
        }
        if (!networkAvailability.isNetworkAvailable()) {
            Log.d(TAG_LOG, "Skipping " + tile + " due to NetworkAvailabliltyCheck.");
            return null;
        }
        // Up to three attempts are made, and the first one that returns a bitmap ends the retries.
        Bitmap bitmap = download(tile, TIMEOUT);
        if (bitmap == null) {
            Log.d(TAG_LOG, "try download " + tile + " again");
            // try again
            bitmap = download(tile, TIMEOUT);
            if (bitmap == null) {
                // last try
                Log.d(TAG_LOG, "try download again");
                bitmap = download(tile, TIMEOUT);
            } else {
                Log.d(TAG_LOG, "Maptile download " + tile + " failed.");
            }
        }
        return bitmap;
    }

    private Bitmap download(MapTile tile, int timeout) {
        InputStream tileIs = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        ByteArrayOutputStream dataStream = null;

        String tileURLString = tileSource.getTileURLString(tile);
        Log.d(TAG_LOG, "Downloading Maptile from url: " + tileURLString);
        try {
            // An empty URL means the tile cannot be fetched, so null is returned without opening a
            // connection.
            if (TextUtils.isEmpty(tileURLString))
                return null;
            URLConnection c = new URL(tileURLString).openConnection();

            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();

            in = new BufferedInputStream(c.getInputStream(), 1024);
            dataStream = new ByteArrayOutputStream(1024);

            out = new BufferedOutputStream(dataStream, 1024);
            StreamUtils.copy(in, out, null);
            out.flush();
            // Holding the body as a byte array lets the same data be both saved and decoded
            // without a second download.
            final byte[] data = dataStream.toByteArray();

            tileIs = new ByteArrayInputStream(data);

            Log.d(TAG_LOG, "save file: " + tileURLString);
            filesystemCache.saveFile(tileSource, tile, tileIs);
            // reset moves the ByteArrayInputStream back to its start, since saveFile may have read
            // it to the end; without it getDrawable could see no data.
            tileIs.reset();

            return tileSource.getDrawable(tileIs);
        } catch (final Throwable e) {
            // Any Throwable, errors included, is logged and the attempt returns null, so loadTile
            // can try again.
            Log.e(TAG_LOG, "Error downloading MapTile: " + tile, e);
        } finally {
            // Each stream is closed only if it was created, so a failure before its creation
            // causes no null access.
            if (out != null) {
                StreamUtils.closeStream(out);
            }
            if (dataStream != null) {
                StreamUtils.closeStream(dataStream);
            }
            if (in != null) {
                StreamUtils.closeStream(in);
            }

            if (tileIs != null) {
                StreamUtils.closeStream(tileIs);
            }
        }
        return null;
    }

    @Override
    public void close() {
    }

    /**
     * Downloading keeps no pending state, so this loader always reports itself complete.
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getFirstLevel(File mapDir) {
        return Helper.getFirstLevel(mapDir);
    }

    @Override
    public int getLastLevel(File mapDir) {
        return Helper.getLastLevel(mapDir);
    }

    @Override
    public GPoint getStartPosition(File mapDir) {
        return Helper.getMiddleMapPoint(mapDir);
    }
}
