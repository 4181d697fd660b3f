/*
 * Imports an Ozi-style calibrated map: it loads the map file through MapLoader, copies it into a
 * folder named by the map title under the maps directory, and cuts the map image into PNG tiles at
 * three levels, stored as Ozi/<level>/<column>/<row>.png.tile. run is meant for a worker thread.
 * Observers receive first an Integer step count, then one "INCREMENT_PROGRESS" per counted step,
 * and "FINISH" from run's finally block. stopLoading, called from another thread, sets a flag that
 * the tiling loop reads after each full tile. Failures are shown through MsgDialog, and an
 * EMException ends the import.
 */
package org.normelia.imports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

import org.normelia.R;
import org.normelia.maps.util.Map;
import org.normelia.maps.util.MapLoader;
import org.normelia.util.EMException;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.util.StreamUtils;
import org.normelia.util.TileSystem;
import org.normelia.views.MsgDialog;

public class OziMapImporter extends Observable implements Runnable {
	private Context context;
	private String oziMapPath;
	/**
	 * Volatile so that a write made by stopLoading on another thread is seen by the tiling loop on
	 * the worker thread.
	 */
	private volatile boolean stopLoading;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the importer, so
	 * showMessage's toast runs on that thread, which must have a Looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Both the tile size in source pixels and the sample size equal base size times level, for
	 * levels 1 to NR_LEVELS.
	 */
	private static final int NR_LEVELS = 3;

	public OziMapImporter(Context context, String oziMapPath) {
		this.context = context;
		this.oziMapPath = oziMapPath;
	}

	public void run() {
		try {
			File mapFile = new File(oziMapPath);
			try {
				importOziMap(mapFile);
			} catch (EMException e) {
				MsgDialog.showDialog(context, e.getMessage());
				return;
			}
			// the final counted step (getNrSteps), for an import that was not stopped
			if (!stopLoading) {
				notifyObservers("INCREMENT_PROGRESS");
			}
		} finally {
			// Sent from finally, so observers get FINISH after an EMException, a stop or a runtime
			// exception as well.
			notifyObservers("FINISH");
		}
	}

	public void stopLoading() {
		stopLoading = true;
	}

	private void importOziMap(File mapFile) throws EMException {
		Map map;
		try {
			map = MapLoader.load(mapFile);
		} catch (IOException e) {
			MsgDialog.showDialog(context, e.getLocalizedMessage());
			return;
		}
		if (map.loadError != null) {
			MsgDialog.showDialog(context, map.loadError.getLocalizedMessage());
			return;
		}
		// The total is announced before any work, so it has to match the number of increments sent
		// later; getNrSteps counts them.
		notifyObservers(getNrSteps(map.height, map.width));
		// copy the map file into the maps directory of this map title
		copyClbMapFile(map.title, mapFile);
		notifyObservers("INCREMENT_PROGRESS");
		String imgPath = map.imagePath;
		File imgFile = new File(imgPath);
		if (!imgFile.exists()) {
			// fall back to the file name inside the imports directory
			String relPath = imgPath.replace("\\", "/");
			File imgFile2 = new File(relPath);
			String fileName = imgFile2.getName();
			imgFile = new File(FilePaths.getImportsDir(), fileName);
			imgPath = imgFile.getPath();
			if (!imgFile.exists()) {
				throw new EMException(context
						.getString(R.string.img_file_not_found) + imgPath);
			}
		}

		// The extension test is case-sensitive and accepts only these four spellings; any other
		// image is converted by StreamUtils and the PNG copy is decoded instead.
		if (!imgPath.endsWith(".jpg") && !imgPath.endsWith(".JPG")
				&& !imgPath.endsWith(".PNG") && !imgPath.endsWith(".png")) {
			File pngImgFile;
			try {
				pngImgFile = StreamUtils.convertImgFileToPng(context,
						imgFile);
			} catch (IOException e) {
				MsgDialog.showDialog(context, e.getLocalizedMessage());
				return;
			}
			imgPath = pngImgFile.getPath();
		}
		BitmapRegionDecoder decoder;
		// The decoder reads the whole stream when it is made, so the stream is closed right after.
		try (InputStream bitmapIs = new BufferedInputStream(
					new FileInputStream(imgPath))) {
			decoder = BitmapRegionDecoder.newInstance(bitmapIs, false);
		} catch (FileNotFoundException e) {
			MsgDialog.showDialog(context, e.getLocalizedMessage());
			return;
		} catch (IOException e) {
			MsgDialog.showDialog(context, e.getLocalizedMessage());
			return;
		}
		int imgH = map.height;
		int imgW = map.width;
		// prepare the grid image
		Bitmap gridImg = Helper.loadBitmap(context, R.drawable.grid);
		for (int level = 1; level <= NR_LEVELS; level++) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = level;
			opt.inPurgeable = true;
			// Decoding a region tileSize source pixels wide with inSampleSize = level scales it
			// back down to the base tile size.
			int tileSize = TileSystem.getTileSize() * level;
			// This is the last column index. With width 1000 and tileSize 512, (999)/512 = 1, so
			// columns 0 and 1 are cut. With width 1024 it is also 1, and both columns are full.
			int nColumns = (map.width - 1) / tileSize;
			int nRows = (map.height - 1) / tileSize;
			// The <= bounds take in the partial row and column at the right and bottom edges, when
			// the image does not end on a tile edge.
			for (int row = 0; row <= nRows; row++) {
				for (int column = 0; column <= nColumns; column++) {
					int left = column * tileSize;
					int top = row * tileSize;
					int right = left + tileSize;
					int bottom = top + tileSize;
					// This is the bottom-right corner tile. It overhangs both edges, so the
					// decoded part gets padding on the right, at the bottom and in the corner.
					if (right > imgW && bottom > imgH) {
						// the best solution is to add another dummy sub tile from the grid image
						gridImg = getGridBitmap(gridImg, level, tileSize);
						// Padding is sized in decoded pixels (source pixels / level, rounded up), so
						// the decoded part plus padding makes one base-size tile.
						int dummyWidth = (right - imgW + level - 1) / level;
						if (dummyWidth > 0) {
							int dummyHeight = (bottom - imgH + level - 1) / level;
							if (dummyHeight > 0) {
								// The pieces are sized so that the decoded part and the right
								// strip share a height, and the bottom strip and the corner square
								// share a height. Both pairs come out as wide as one base tile.
								Rect rect = new Rect(left, top, imgW, imgH);
								Bitmap bitmap1 = decoder.decodeRegion(rect, opt);
								Bitmap dummyGridBitmap1 = Bitmap.createBitmap(gridImg, 0, 0, dummyWidth, bitmap1.getHeight());
								Bitmap dummyGridBitmap2 = Bitmap.createBitmap(gridImg, 0, 0, bitmap1.getWidth(), dummyHeight);
								Bitmap dummyGridBitmap3 = Bitmap.createBitmap(gridImg, 0, 0, dummyWidth, dummyHeight);
								Bitmap newBitmap = Helper.combineBitmaps(bitmap1, dummyGridBitmap1, true);
								Bitmap newBitmap2 = Helper.combineBitmaps(dummyGridBitmap2, dummyGridBitmap3, true);
								Bitmap result = Helper.combineBitmaps(newBitmap, newBitmap2, false);
								saveBitmap(result, map.title, level, column, row);
							}
						}
					}
					else if (right > imgW) {
						// the best solution is to add another dummy sub tile from the grid image
						gridImg = getGridBitmap(gridImg, level, tileSize);
						// Example with a base tile of 256 at level 2: tileSize is 512, imgW is
						// 1000 and column is 1, so right is 1024. dummyWidth is (24 + 1) / 2 = 12,
						// and the decoded 488 source pixels give 244, so 244 + 12 = 256.
						int dummyWidth = (right - imgW + level - 1) / level;
						if (dummyWidth > 0) {
							Rect rect = new Rect(left, top, imgW, bottom);
							Bitmap bitmap1 = decoder.decodeRegion(rect, opt);
							int dummyHeight = bitmap1.getHeight();
							Bitmap dummyGridBitmap = Bitmap.createBitmap(gridImg, 0, 0, dummyWidth, dummyHeight);
							Bitmap newBitmap = Helper.combineBitmaps(bitmap1, dummyGridBitmap, true);
							saveBitmap(newBitmap, map.title, level, column, row);
						}
					}
					else if (bottom > imgH) {
						// the best solution is to add another dummy sub tile from the grid image
						gridImg = getGridBitmap(gridImg, level, tileSize);
						int dummyHeight = (bottom - imgH + level - 1) / level;
						if (dummyHeight > 0) {
							Rect rect = new Rect(left, top, right, imgH);
							Bitmap bitmap1 = decoder.decodeRegion(rect, opt);
							int dummyWidth = bitmap1.getWidth();
							Bitmap dummyGridBitmap = Bitmap.createBitmap(gridImg, 0, 0, dummyWidth, dummyHeight);
							Bitmap newBitmap = Helper.combineBitmaps(bitmap1, dummyGridBitmap, false);
							saveBitmap(newBitmap, map.title, level, column, row);
						}
					}
					else {
						Rect rect = new Rect(left, top, right, bottom);
						Bitmap newBitmap = decoder.decodeRegion(rect, opt);
						saveBitmap(newBitmap, map.title, level, column, row);
						// Only full tiles send progress and test the stop flag, which matches
						// getNrSteps counting only tiles that fit whole inside the image.
						notifyObservers("INCREMENT_PROGRESS");
						// check if stopped; run sends FINISH
						if (stopLoading) {
							// The decoder holds native memory, so it is recycled on the early
							// return as well as at the end.
							decoder.recycle();
							return;
						}
					}
				}
			}
		}
		decoder.recycle();
		// The toast appears only when every level was tiled without a stop.
		showMessage(context.getString(R.string.imp_finished));
	}

	private void copyClbMapFile(String mapName, File mapFile)
			throws EMException {
		File mapsDirFile = getMapDir(mapName);
		checkDirExists(mapsDirFile);
		File mapFile2 = new File(mapsDirFile, mapFile.getName());
		Helper.copyFile(mapFile, mapFile2);
	}

	private int getNrSteps(int imgHeight, int imgWidth) {
		// The 2 covers the increment after copying the map file and the one run sends at the end.
		// Example with base 256 and a 1000×600 image: level 1 gives 3×2, level 2 gives 1×1 and
		// level 3 gives 1×0, so there are 2+6+1 = 9 steps.
		int steps = 2;
		for (int level = 1; level <= NR_LEVELS; level++) {
			int tileSize = TileSystem.getTileSize() * level;
			int nColumns = imgWidth / tileSize;
			int nRows = imgHeight / tileSize;
			steps += (nRows * nColumns);
		}
		return steps;
	}

	/**
	 * The caller stores the result back into gridImg, so at levels above 1 each call scales the
	 * previous bitmap to the current tileSize. Crops are always taken from its top-left corner.
	 */
	private Bitmap getGridBitmap(Bitmap gridBitmap, int level, int tileSize) {
		if (level > 1) {
			return Bitmap.createScaledBitmap(gridBitmap, tileSize, tileSize, false);
		}
		else {
			return gridBitmap;
		}
	}

	private File getMapDir(String mapName) throws EMException {
		File mapDir = new File(FilePaths.getMapsDir(), mapName);
		String basePath;
		String mapPath;
		try {
			// Canonical paths resolve "..", "." and links. A title such as "../x", or "." itself
			// (whose path equals basePath with no trailing separator), fails the prefix test.
			basePath = new File(FilePaths.getMapsDir(), ".").getCanonicalPath();
			mapPath = mapDir.getCanonicalPath();
		} catch (IOException e) {
			throw new EMException(e.getLocalizedMessage());
		}
		// The trailing separator keeps a sibling such as ".../maps2" from matching a base of
		// ".../maps".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!mapPath.startsWith(prefix)) {
			throw new EMException("Invalid map title: " + mapName);
		}
		return mapDir;
	}

	/**
	 * The directories are created from the parent down, because checkDirExists creates one level
	 * at a time.
	 */
	private void saveBitmap(Bitmap bitmap, String mapName, int level, int column, int row) throws EMException {
		File mapsDirFile = getMapDir(mapName);
		checkDirExists(mapsDirFile);
		File ozimapsFile = new File(mapsDirFile, "Ozi");
		checkDirExists(ozimapsFile);
		File levelFile = new File(ozimapsFile, Integer.toString(level));
		checkDirExists(levelFile);
		File tileDirFile = new File(levelFile, Integer.toString(column));
		checkDirExists(tileDirFile);
		File tileImgFile = new File(tileDirFile, Integer.toString(row) + ".png.tile");
		OutputStream os = null;
		try {
			os = new FileOutputStream(tileImgFile);
			// A false result from compress is reported as an EMException naming the tile.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
				throwNoSpaceExc(column, row);
			}
		} catch (FileNotFoundException e) {
			// When the file cannot be opened, os stays null and the finally block raises the
			// no-space error after this log.
			Log.d("OziMapImporter", "Got exception ", e);
		} finally {
			try {
				if (os != null) {
					os.flush();
					os.close();
				}
				else {
					throwNoSpaceExc(column, row);
				}
			} catch (IOException e) {
				throwNoSpaceExc(column, row);
			}
		}
	}

	private void throwNoSpaceExc(int column, int row) throws EMException {
		// The message joins the two resource strings around "column, row>. ".
		String msg = context.getString(R.string.cannot_save_tile) + column + ", " + row + ">. ";
		msg += context.getString(R.string.no_space_on_card);
		throw new EMException(msg);
	}

	private void checkDirExists(File dirFile) {
		if (!dirFile.exists()) {
			// mkdir creates only the last path element, so the parent has to exist already.
			dirFile.mkdir();
		}
	}

	private void showMessage(final String message) {
		// Posting moves the toast off the worker thread onto the Handler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Observable delivers only after setChanged (overriding hasChanged is not enough, the JDK
	 * tests its private flag), so every progress and finish notification marks the change first.
	 */
	@Override
	public boolean hasChanged() {
		return true;
	}

	@Override
	public void notifyObservers(Object arg) {
		// The base notifyObservers clears the flag after delivering, so it is set again before
		// every notification.
		setChanged();
		super.notifyObservers(arg);
	}

}
