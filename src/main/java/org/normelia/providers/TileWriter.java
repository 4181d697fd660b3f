/*
 * Writes a downloaded tile stream to a file under a settable tile directory. saveFile maps the
 * tile to its source's relative file name plus ".tile", creates missing parent directories, then
 * hands the copy to StreamUtils; setTileDir changes the target only for later saves.
 */
package org.normelia.providers;

import android.util.Log;

import java.io.File;
import java.io.InputStream;

import org.normelia.objects.MapTile;
import org.normelia.util.StreamUtils;

/**
 * TileWriter is a helper class for storing downloaded tile images in the filesystem.
 * 
 */
public class TileWriter implements IFilesystemCache {

    // ===========================================================
    // Constants
    // ===========================================================
	private static final String TAG_LOG = "TileWriter";

    // ===========================================================
    // Fields
    // ===========================================================

    private File tileDir;

    // ===========================================================
    // Constructors
    // ===========================================================
	public TileWriter(File tileDir) {
		this.tileDir = tileDir;
	}

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean saveFile(final ITileSource pTileSource, final MapTile pTile,
                            final InputStream aSource) {
    	boolean saveOk = true;

        // A relative name r gives the file tileDir/r.tile, so the tile source decides the
        // directory layout below tileDir.
        final File outFile = new File(tileDir, pTileSource.getTileRelativeFilenameString(pTile) + ".tile");

        final File parent = outFile.getParentFile();
        // Directories are created only when missing, and a failed creation returns false before
        // any byte is read from the stream.
        if (!parent.exists()) {
        	if (!createFolderAndCheckIfExists(parent))
        		return false;
        }

        // The result is whatever StreamUtils reports for the copy.
        saveOk = StreamUtils.saveFile(outFile, aSource, null);

        return saveOk;
    }
	
	/**
	 * Create a (sub) directory inside the cache directory.
	 * 
	 * @param folder
	 */
	private boolean createFolderAndCheckIfExists(File folder) {
		// mkdirs also creates any missing ancestor directories; a false return is logged at debug
		// level and stops the save.
		if (folder.mkdirs())
			return true;
		else {
			Log.d(TAG_LOG, "Failed to create " + folder);
			return false;
		}
	}

    // ===========================================================
    // Methods
    // ===========================================================
    public void setTileDir(File tileDir) {
        this.tileDir = tileDir;
    }
}
