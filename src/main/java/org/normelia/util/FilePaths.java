/*
 * Holds a single instance that picks the app's storage root and derives fixed subfolders from it
 * for maps, tracks, SRTM data, imports, render themes and geo names. initInstance must run before
 * any static getter or checkMainDirs, since they read instance directly. The root comes from the
 * appDirPath preference, seeded with a default and reset to it when the stored path is not
 * writable. checkAppPath later checks a changed preference against the root captured at
 * construction.
 */
package org.normelia.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import java.io.File;

import org.normelia.R;
import org.normelia.prefs.Preferences;
import org.normelia.views.MsgDialog;

public class FilePaths {

	private static final String MAPS_DIR = "maps";
	private static final String TRACKS_DIR = "tracks";
	private static final String SRTM_DIR = "srtm";
	private static final String IMP_DIR = "imports";
	private static final String MAP_STYLES_DIR = "render_themes";

	public static final String MAIN_FOLDER = "normelia";

	private static FilePaths instance;

	private File mapsDir;
	private File tracksDir;
	private File srtmDir;
	private File cacheDir;
	private File importsDir;
	private File mapStylesDir;
	private File geoNamesDir;

	private String defaultAppPath;

	private String appPath;
	private String oldAppPath;
	public static final String GEO_NAMES = "geo_names";
	public static final String LIVE_MAP = "Live Map";


	private FilePaths(Context context) {
		// init file paths

		boolean sdMountet = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		String externalStorage = System.getenv("EXTERNAL_STORAGE");
		File externalDir = new File(externalStorage, MAIN_FOLDER);
		// External storage is used only when it is mounted, the normelia folder exists or can be
		// created and is writable, and write permission is granted. Otherwise the app's internal
		// files directory is the default. checkValidDir may create the folder as a side effect.
		if(!sdMountet || !checkValidDir(externalDir) || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			defaultAppPath = context.getFilesDir().getAbsolutePath();
		}
		else{
			defaultAppPath = externalDir.getAbsolutePath();
		}

		appPath = Preferences.getInstance().getString("appDirPath", null);

		SharedPreferences shp =  PreferenceManager.getDefaultSharedPreferences(context);
		// A missing or blank stored path is replaced by the default, and the read that follows
		// also falls back to the default if nothing is found.
		if (appPath == null || "".equals(appPath.trim())) {
			SharedPreferences.Editor ed = shp.edit();
			ed.putString("appDirPath", defaultAppPath);
			ed.commit();
		}
		appPath = Preferences.getInstance().getString("appDirPath", defaultAppPath);

		//check if app path can be written
		if (!new File(appPath).canWrite()) {
			//use default app path
			SharedPreferences.Editor ed = shp.edit();
			ed.putString("appDirPath", defaultAppPath);
			ed.commit();
			appPath = defaultAppPath;
		}

		// This snapshot is what checkAppPath compares against to detect a changed setting.
		oldAppPath = appPath;

		cacheDir = context.getCacheDir();
		mapsDir = new File(appPath, MAPS_DIR);
		tracksDir = new File(appPath, TRACKS_DIR);
		srtmDir = new File(appPath, SRTM_DIR);
		importsDir = new File(appPath, IMP_DIR);
		mapStylesDir = new File(appPath, MAP_STYLES_DIR);
		geoNamesDir= new File(appPath, GEO_NAMES);
	}

	/**
	 * The subfolder fields are not rebuilt here, so they keep the old root until initInstance runs
	 * again. An unusable new path makes the preference go back to the old one.
	 */
	public void checkAppPath(Context context) {
		String newAppDir = Preferences.getInstance().getString("appDirPath", defaultAppPath);

		// check if value changed
		if (newAppDir.equals(oldAppPath)) {
			return;
		}

		File dir = new File(newAppDir);
		if ((dir.exists() || dir.mkdirs()) && dir.canWrite()) {
			MsgDialog.showDialog(context, context.getString(R.string.new_app_path_msg));

		}
		else {
			Preferences.getInstance().startSaveSession();
			Preferences.getInstance().putString("appDirPath", oldAppPath);
			Preferences.getInstance().commit();


			MsgDialog.showDialog(context, context.getString(R.string.invalid_app_path_msg));
		}
	}

	public boolean checkValidDir(File dirName) {
		File dir = dirName;
		return (dir.exists() || dir.mkdirs()) && dir.canWrite();
	}

	/**
	 * Creates each missing subfolder, and mkdirs failures are not reported.
	 */
	public static void checkMainDirs() {
		if (!instance.mapsDir.exists()) {
			instance.mapsDir.mkdirs();
		}
		if (!instance.tracksDir.exists()) {
			instance.tracksDir.mkdirs();
		}
		if (!instance.srtmDir.exists()) {
			instance.srtmDir.mkdirs();
		}
		if (!instance.importsDir.exists()) {
			instance.importsDir.mkdirs();
		}
		if (!instance.mapStylesDir.exists()) {
			instance.mapStylesDir.mkdirs();
		}
		if (!instance.geoNamesDir.exists()) {
			instance.geoNamesDir.mkdirs();
		}
	}

	public static void initInstance(Context context) {
		instance = new FilePaths(context);
	}

	public static FilePaths getInstance() {
		return instance;
	}

	public static File getMapsDir() {
		return instance.mapsDir;
	}

	public static File getTrackDir() {
		return instance.tracksDir;
	}

	public static File getSrtmDir() {
		return instance.srtmDir;
	}

	public static File getCacheDir() {
		return instance.cacheDir;
	}


	public static File getImportsDir() {
		return instance.importsDir;
	}

	public static File getMapStylesDir() {
		return instance.mapStylesDir;
	}

	public static File getGeoNamesDir() {
		return instance.geoNamesDir;
	}

	public static File getAppDir() {
		if (instance.appPath == null) {
			return null;
		}
		return new File(instance.appPath);
	}

}
