/*
 * Imports a file picked through the Storage Access Framework on a worker thread. The worker copies
 * the content URI into the imports folder and guesses the file's kind from its name or from its
 * zip entries. It then copies the file into the folder for that kind, unpacks zip archives there
 * and re-renders the map. Toasts report each step, and the unknown-type, I/O-failure and success
 * paths end in endTask.
 */
package org.normelia.executors;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.normelia.R;
import org.normelia.objects.MapRenderContext;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.util.StreamUtils;
import org.normelia.util.gui.ProgressDialogBar;

/**
 * Task to import map data into NormeLia. Uses 'Storage Access Framework'
 * to import the selected file. A copy of the file is made into imports folder
 * which after its type is guessed will be used in later renderings of the map.
 * 
 */
public class ImportDataTask extends AbstractTask implements ITask {
	
	private static final String TAG_LOG = "ImportDataTask";
	
	/**
	 * Type tokens returned by getTypeForName and mapped to folders by getTargetFolderByType;
	 * ELEVATE_MAP_STYLE serves as both a file name and a token.
	 */
	private static final String ROOT = "ROOT";
	private static final String MAP_DATA = "MAP_DATA";
	private static final String ELEVATION_DATA = "ELEV_DATA";
	private static final String TRACK_DATA = "TRACK_DATA";
	private static final String ELEVATE_MAP_STYLE = "Elevate.zip";
	
	private Runnable task;
	private MapRenderContext renderContext;
	private ProgressDialogBar progressDialog;
	
	public ImportDataTask(MapRenderContext mapRenderContext, Uri uri) {
		super();
		
		this.renderContext = mapRenderContext;
		super.taskName = this.getClass().getSimpleName();
		
		// Without a usable context, neither the dialog nor the worker is created, and task stays
		// null.
		if (! Helper.checkContext(mapRenderContext))
			return;
		
		progressDialog = new ProgressDialogBar(mapRenderContext.getContext());
		progressDialog.setStyle(ProgressDialog.STYLE_SPINNER);
		
		task = () -> {
			Log.d(TAG_LOG, "started task " + taskName);
			// A stopped task or a canceled dialog returns here before endTask, so observers are
			// not notified and the dialog is not dismissed.
			if (isFinished) return;
			if (progressDialog != null && progressDialog.isCanceled()) return;
			
			// copy the selected file inside a folder called imports
			ContentResolver cr = renderContext.getContext().getContentResolver();
			String displayName = queryName(cr, uri);
			File fileImported = new File(FilePaths.getImportsDir(), displayName);	
			try (InputStream ins = cr.openInputStream(uri)) {
				String msg = renderContext.getContext().getString(R.string.lbl_prog_import1);
				progressDialog.show(msg + displayName);
				StreamUtils.copy((FileInputStream) ins, fileImported);

				// now try to detect the kind of model (type of file)
				String type = getFileType(fileImported);
				// A null type means neither the name nor any archive entry was recognised; a
				// warning toast names the file and the task ends.
				if (type == null) {
					msg = renderContext.getContext().getString(R.string.msg_warn_import1);
					displayMessage(msg + displayName);
					endTask();
					return;
				}

				// find the corresponding folder where the file must be unzipped
				File targetFolder = getTargetFolderByType(type);
				File targetFile = new File(targetFolder, displayName);

				// copy the file into the target folder
				StreamUtils.copy(fileImported, targetFile);
				// Only names ending in .zip are unpacked, elevation archives by unzipRaw and the
				// rest by unzipComp, and the archive copy is then deleted; a non-zip file stays in
				// its target folder.
				if (isZipFile(targetFile)) {
					if (ELEVATION_DATA.equals(type)) {
						StreamUtils.unzipRaw(targetFile);
					} else {
						StreamUtils.unzipComp(targetFile);
					}

					// prepare the render themes when no theme file exists yet
					if (MAP_DATA.equals(type) && !Helper.existAFileWithExt(FilePaths.getMapStylesDir(), "xml")) {
						(new PrepMFRenderThemesTask(renderContext)).execute();
					}

					targetFile.delete();
				}
				fileImported.delete();
			} catch (IOException ioe) {
				String msg = renderContext.getContext().getString(R.string.lbl_warn_import2);
				// An I/O failure while copying or unzipping ends the task with a toast that
				// carries the exception message.
				displayMessage(msg + displayName + ". Cause: " + ioe.getMessage());
				endTask();
				return;
			}
			// Rendering runs synchronously on this worker thread after the context is checked
			// again, and the success toast follows it.
			if (!Helper.checkContext(renderContext)) { endTask(); return; }
			(new RenderMapTask(renderContext, progressDialog)).run();
			String msg = renderContext.getContext().getString(R.string.lbl_warn_import3);
			displayMessage(msg);
			endTask();
		};
	}

	/**
	 * Ends the task on every path, success included. notifyObservers marks the change itself
	 * (AbstractTask), so the observers are notified.
	 */
	private void endTask() {
		isFinished = true;
		notifyObservers();
		progressDialog.dismiss();
	}

	private String queryName(final ContentResolver cr, final Uri uri) {
       // Reads DISPLAY_NAME from the first row and keeps only the last path segment, so for
       // example docs/alps.map gives alps.map.
       Cursor cursor = cr.query(uri, null, null, null, null);
       int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
       cursor.moveToFirst();
       String name = cursor.getString(columnIndex);
       cursor.close();
       return name == null ? null : new File(name).getName();
    }
	
	public void startTask() {
		if (super.running)
			return;
		// running is set before the thread starts, so later calls return without starting a second
		// worker.
		super.running = true;
		(new Thread(task)).start();
	}
	
	private void displayMessage(final String msg) {
		renderContext.getHandler().post(() -> Toast.makeText(renderContext.getContext(), msg, Toast.LENGTH_LONG).show());
	}
	
	/**
	 * If the file's own name is not recognised, the file is read as a zip. The first entry whose
	 * name matches wins, and the first non-directory entry containing .png yields MAP_DATA; for
	 * example, entries a/ then a/1.png give MAP_DATA. A file that cannot be opened as a zip gives
	 * a toast and null.
	 */
	private String getFileType(File targetFile) {
		// a simple strategy is to check bundle names
		String type = getTypeForName(targetFile.getName());
		if (type != null) {
			return type;
		}
		
		try (ZipFile zf = new ZipFile(targetFile)) {
			Enumeration<? extends ZipEntry> enumFiles = zf.entries();
			while (enumFiles.hasMoreElements()) {
				ZipEntry e = enumFiles.nextElement();
				type = getTypeForName(e.getName());
				if (type != null) {
					return type;
				} if (! e.isDirectory() && e.getName().contains(".png")) {
					return MAP_DATA;
				}
			}
			
		} catch(IOException ex) {
			displayMessage(renderContext.getContext().getString(R.string.lbl_warn_import4) + targetFile.getName());
			return null;
		}
		return null;
	}
	
	private String getTypeForName(String fileName) {
		// Fixed names must match exactly and suffixes are case-sensitive, so track.GPX returns
		// null; each match also posts a toast with the name.
		if (fileName.equals(ELEVATE_MAP_STYLE)) {
			displayMessage("Importing " + fileName);
			return ELEVATE_MAP_STYLE;
		} else if (fileName.equals("online_maps.xml")) {
			displayMessage("Importing " + fileName);
			return ROOT;
		} else if (fileName.endsWith(".map")) {
			displayMessage(renderContext.getContext().getString(R.string.lbl_warn_import5) + fileName);
			return MAP_DATA;
		} else if (fileName.endsWith(".kml") || fileName.endsWith(".gpx")) {
			displayMessage(renderContext.getContext().getString(R.string.lbl_warn_import6) + fileName);
			return TRACK_DATA;
		} else if (fileName.endsWith(".hgt")) {
			displayMessage(renderContext.getContext().getString(R.string.lbl_warn_import7) + fileName);
			return ELEVATION_DATA;
		} else {
			return null;
		}
	}
	
	private boolean isZipFile(File targetFile) {
		return targetFile.getName().endsWith(".zip");
	}
	
	/**
	 * Maps each of the five tokens to its folder; any other value gives null.
	 */
	private File getTargetFolderByType(String type) {
		if (ELEVATE_MAP_STYLE.equals(type)) {
			return FilePaths.getMapStylesDir();
		} else if (ELEVATION_DATA.equals(type)) {
			return FilePaths.getSrtmDir();
		} else if (TRACK_DATA.equals(type)) {
			return FilePaths.getTrackDir();
		} else if (MAP_DATA.equals(type)) {
			return FilePaths.getMapsDir();
		} else if (ROOT.equals(type)) {
			return FilePaths.getAppDir();
		}
		return null;
	}

}
