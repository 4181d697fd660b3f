/*
 * Main map screen: on creation it builds the OpenGL map view, map model, sensors, controller,
 * renderer and menus. It then starts loading the map surface, centred on a location from the
 * launching intent's URI when one parses. Setup halts early when no app directory exists or the
 * model fails to build, so later hooks check for null before touching sensors, model or menus;
 * once storage permission is granted, setup runs again. Child screens report back through
 * onActivityResult, which branches on request code and mostly resets caches, triggers a redraw and
 * calls requestRender. Exit saves the view state to preferences, deletes the cache folder and ends
 * the process.
 */
package org.normelia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.List;

import org.normelia.executors.ImportDataTask;
import org.normelia.executors.TaskQueue;
import org.normelia.executors.TaskQueueManager;
import org.normelia.objects.GPoint;
import org.normelia.objects.GeoLoc;
import org.normelia.objects.MapModel;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapSurface;
import org.normelia.prefs.Preferences;
import org.normelia.providers.IMapTileLoader;
import org.normelia.providers.ITileSource;
import org.normelia.providers.MapTileProvider;
import org.normelia.providers.MapsForgeTileLoader;
import org.normelia.providers.NetworkAvailability;
import org.normelia.providers.OnlineTileSourceBase;
import org.normelia.providers.TileSourceFactory;
import org.normelia.sensors.SensorsManager;
import org.normelia.tracking.MapObjCache;
import org.normelia.tracking.TrackDatabase;
import org.normelia.util.Convertor;
import org.normelia.util.EMException;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.views.NormeLiaView;
import org.normelia.views.MenuManager;
import org.normelia.views.MsgDialog;
import org.normelia.views.SubMenuManager;
import org.normelia.views.controllers.ElevationProjController;
import org.normelia.views.controllers.MapController;
import org.normelia.views.statistics.StatContentFactory;
import org.normelia.views.statistics.StatGroup;
import org.normelia.views.statistics.StatisticsContext;

/** 
 * Entry point android activity
 */
public class NormeLiaActivity extends PrepareInitContextActivity {

  /**
   * Request codes for child activities; onActivityResult tells results apart by these values.
   */
  public static final int REQUEST_LOAD_TRACKS = 10;
  public static final int REQUEST_ADD_POI = 11;
  public static final int REQUEST_DW_ELV = 12;
  public static final int REQUEST_DW_MAP = 13;
  public static final int REQUEST_SETTINGS = 14;
  public static final int REQUEST_LOAD_OFF_MAP = 15;
  public static final int REQUEST_LOAD_ONL_MAP = 16;
  public static final int REQUEST_CH_RENDER_THEME = 17;
  public static final int REQUEST_SHOW_GEO_NAMES = 18;
  public static final int REQUEST_PLACE_AUTOCOMPLETE = 19;
  public static final int REQUEST_IMPORT_DATA = 20;

  /**
   * Set only when initAppContext completes; savePrefs reads the map surface from it.
   */
  private IMapSurfaceRenderer renderer;
  private NormeLiaView mapView;
  private MenuManager menuManager;
  private SubMenuManager upMenuManager;
  private MapController mapController;
  private SensorsManager sensorsManager;

  private MapModel mapModel;
  private MapRenderContext renderContext;
  private Preferences prefs;

  /**
   * Holds 0 or 1; a second back press within 5 seconds exits. Reset from another thread.
   */
  private volatile byte exitCounter = 0;
  /**
   * Created on the UI thread in initAppContext and given to MapModel.
   */
  private Handler handler;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept for the result handling below, which checks and clears changed preferences.
    prefs = Preferences.init(this);

    initAppContext();
  }

  private void initAppContext() {

    MsgDialog.initInstance();

    //init
    FilePaths.initInstance(this);
    FilePaths.checkMainDirs();
    // Returning here leaves the view, model, sensors and menus null; onPause, onResume,
    // onBackPressed, exit, onDestroy and the menu-building hooks test for that.
    if (FilePaths.getAppDir() == null) {
      return;
    }

    //init db
    MapObjCache.initInstance(this);

    //init program queue
    TaskQueueManager.initQueue();

    //init messaging handler
    handler = new Handler();

    //load view
    setContentView(R.layout.main);

    //init app context
    InitAppContext initAppContext = new InitAppContext(this);
    initAppContext.initContext();

    //init map view
    mapView = findViewById(R.id.mapview);
    mapView.checkFullScreen();

    //init stat panel and progress bar
    StatisticsContext.getInstance().setActivity(this);
    StatGroup statGroup = new StatGroup(this, StatContentFactory.getPrefStatNames());
    mapView.setStatGroup(statGroup);
    TitleProgressBar progressBar = new TitleProgressBar(this);
    mapView.setProgressBar(progressBar);

    // GLSurfaceView needs the client version and EGL config chooser set before setRenderer, which
    // is called further down.
    mapView.setEGLContextClientVersion(2);
    // Keep-screen-on follows the stored preference, default off, and is updated again from the
    // settings result.
    mapView.setKeepScreenOn(prefs.getBoolean("keepScreenOn", false));
    mapView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);  // RGBA 8888, 16-bit depth

    //create render context
    renderContext = new MapRenderContext(this, mapView);

    //init model
    try {
      // A failing model shows its message and stops setup, so sensors, controller, renderer and
      // menus stay null.
      mapModel = new MapModel(handler, renderContext);
    } catch (EMException e) {
      MsgDialog.showDialog(this, e.getMessage());
      return;
    }

    //init sensors
    sensorsManager = new SensorsManager(this, mapModel.getMapSurface());

    //init controller
    mapController = new MapController(mapView, mapModel, sensorsManager);
    mapView.setMapController(mapController);
    mapController.startLocationService();

    //init renderer
    renderer = new MapSurfaceRendererES(this, renderContext, mapModel);
    mapView.setRenderer(renderer);
    // Frames are drawn only on request, which is why redraws elsewhere are followed by
    // requestRender.
    mapView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    //set/hide labels
    setOSMLabels();

    //cleanup stat panel
    StatisticsContext.getInstance().resetStats();
    StatisticsContext.getInstance().setElevation(0);

    //init menu
    menuManager = new MenuManager(this, mapView, mapModel);

    //start load map surface
    mapModel.getMapSurface().clearCache(true);

    //check intent if has google map coordinates
    Intent intent = getIntent();
    // A launching URI such as a geo link is parsed into a location; a zoom level of 0 means none
    // was given, so the current zoom is kept.
    if (intent.getData() != null) {
      String geoQuery = intent.getData().toString();
      Log.d("geo", "query = " + geoQuery);

      GeoLoc geoLoc = Convertor.parseGeoLocation(geoQuery);

      if (geoLoc != null) {
        if (geoLoc.zoomLevel != 0) {
          renderContext.setZoomLevel(geoLoc.zoomLevel);
        }

        GPoint newPeakPos = new GPoint(geoLoc.longitude, geoLoc.latitude);
        // Screen coordinates are computed at the zoom just set, so the zoom must be applied first.
        newPeakPos.setCoords(renderContext.getZoomLevel());

        mapModel.getMapSurface().triggerLoadMapSurface(newPeakPos, true);
      } else {
        // An unparseable URI loads the surface exactly as when no URI was given.
        mapModel.getMapSurface().triggerLoadMapSurface(null, true);
      }
    } else {
      mapModel.getMapSurface().triggerLoadMapSurface(null, true);
    }

    //check network connection
    boolean isOnline = "Live Map".equals(prefs.getString("mapName", "Live Map"));
    // An unset mapName defaults to Live Map, so a first start counts as online and warns when
    // there is no network.
    NetworkAvailability checker = new NetworkAvailability(this);
    if (isOnline && !checker.isNetworkAvailable()) {
      Toast.makeText(this, R.string.internet_conn_not_av, Toast.LENGTH_LONG).show();
    }
  }

  private void setOSMLabels() {

    TextView tv = findViewById(R.id.cpr_label1);
    // Attribution link, made clickable by Linkify.
    tv.setText("http://www.openstreetmap.org/copyright");
    Linkify.addLinks(tv, Linkify.WEB_URLS);
  }

  @Override
  protected void onPause() {

    // After a failed setup there are no sensors to unregister, but super.onPause must still run.
    if (sensorsManager == null) {
      super.onPause();

      return;
    }

    sensorsManager.unregisterCompass();
    sensorsManager.unregisterPressureSensor();

    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (sensorsManager == null) {
      return;
    }

    // The compass is registered only when the device has one and the render context has it
    // enabled; pressure likewise needs the statistics preference.
    if (sensorsManager.getSensorCompass().isAvailable() && renderContext != null && renderContext.isCompassEnabled()) {
      sensorsManager.registerCompass();
    }
    if (sensorsManager.getSensorPressure().isAvailable() && Preferences.getInstance().isStatPressure()) {
      sensorsManager.registerPressureSensor();
    }
  }

  @Override
  public void onBackPressed() {

    if (exitCounter == 1) {
      exit();
    } else {

      exitCounter++;
      Toast.makeText(this, R.string.click_again_to_exit, Toast.LENGTH_LONG).show();

      // The thread clears the counter after 5000 ms, closing the double-press window; an
      // interrupted sleep leaves it at 1.
      new Thread() {
        @Override
        public void run() {
          try {
            sleep(5000);
            exitCounter = 0;
          } catch (InterruptedException e) {
          }
        }
      }.start();
    }

    // The compass reference and stop check are reset before it is registered again, so the heading
    // starts fresh. Without a model (failed init) there are no sensors.
    if (sensorsManager != null && sensorsManager.getSensorCompass().isAvailable() && renderContext.isCompassEnabled()) {
      sensorsManager.getSensorCompass().resetRefValue();
      sensorsManager.getSensorCompass().resetStopCheckTemp();
      sensorsManager.registerCompass();
    }
  }

  //exit elevation maps
  public void exit() {
    Log.d("EA", "exit NormeLia");

    // The process ends at System.exit, so location, prefs and cache must be handled before it;
    // onDestroy is not relied on here. After a failed init there is no controller to stop.
    if (sensorsManager != null) {
      // Location updates are stopped and the view state saved only when setup reached the sensors.
      mapView.getMapController().stopLocationService();
      savePrefs();
    }

    // Runs even after a failed setup, since it needs only the activity.
    deleteAppCache();

    System.exit(0);
  }

  /**
   * Errors are logged and swallowed, so exit still reaches System.exit.
   */
  private void deleteAppCache() {
    try {
      File dir = getCacheDir();
      if (dir != null && dir.isDirectory()) {
        Helper.deleteRecursive(dir);
      }
    } catch (Exception e) {
      Log.e("EM", "Got: ", e);
    }
  }

  @Override
  protected void onDestroy() {
    Log.d("EM", "destroy NormeLia activity");

    // Null when setup stopped before the model was built.
    if (mapModel != null) {
      mapModel.clearAll();
    }

    super.onDestroy();
  }

  public void savePrefs() {
    // Any missing piece aborts before startSaveSession, so nothing is written in part.
    if (mapView.getModel() == null) {
      return;
    }

    MapTileProvider tileProvider = mapView.getModel().getTileProvider();
    ITileSource tileSource = tileProvider != null ? tileProvider.getTileSource() : null;
    if (renderer == null || renderer.getMapSurface() == null || tileProvider == null || tileSource == null) {
      return;
    }

    //get prefs instance
    Preferences prefs = Preferences.getInstance();
    prefs.startSaveSession();

    //save current location
    GPoint cp = renderer.getMapSurface().getCurrentPos();
    Log.d("EA", "current location: " + cp);
    // Stored as integer microdegrees: latitude 48.1234567 gives 48123456.7, truncated to 48123456.
    prefs.putInt("latitudeCenter", (int) (cp.getLatitude() * 1E6));
    prefs.putInt("longitudeCenter", (int) (cp.getLongitude() * 1E6));

    //save map name and tile source
    prefs.putString("tileSource", tileSource.name());
    // The map folder name; initAppContext compares it with Live Map to decide whether the map is
    // online.
    prefs.putString("mapName", mapView.getModel().getMapDir().getName());

    //save zoom level
    prefs.putInt("zoomLevel", mapView.getModel().getZoomLevel());

    //save gps location state
    prefs.putInt("stateLocSrv", 0);

    // commit ends the session opened by startSaveSession.
    prefs.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (menu == null) {
      return false;
    }
    if (menuManager == null) {
      return false;
    }

    //create menu
    menuManager.createOptionsMenu(menu);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // menuManager is built after sensorsManager, so a non-null menuManager means sensorsManager is
    // set for the compass check below.
    if (menuManager == null) {
      return false;
    }

    //if compass is not available
    if (!sensorsManager.getSensorCompass().isAvailable()) {
      // The view mode item is hidden on devices without a compass.
      MenuItem menuMap = menu.findItem(R.id.menu_view_mode);
      if (menuMap != null) {
        menuMap.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    try {
      // An EMException from a menu action becomes a dialog, and the item counts as not handled.
      return menuManager.menuItemSelected(item);
    } catch (EMException e) {
      MsgDialog.showDialog(this, e.getMessage());
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The finally block clears stored preference snapshots whichever branch runs, even after an
    // EMException or an early return.
    try {
      if (requestCode == REQUEST_SETTINGS) {
        //clear saved preferences
        prefs.resetCaches();

        //reload stat panel configuration
        mapView.getStatGroup().setConfig(StatContentFactory.getPrefStatNames());
        StatisticsContext.getInstance().reDraw();

        //if working dir has changed
        FilePaths.getInstance().checkAppPath(this);

        //refresh stat panel
        StatisticsContext.getInstance().resetStats();

        //set elevation exaggeration factor
        if (data != null && data.getExtras() != null && data.getExtras().get("mapElevationExaggeration") != null) {

          // Changing exaggeration returns at once: the later branches are skipped, but the finally
          // block still runs.
          new ElevationProjController(this);
          return;
        }
        //check if map needs to be extended to full screen
        mapView.checkFullScreen();
      }

      //refresh screen if needed
      if (requestCode == REQUEST_SETTINGS && (prefs.prefChanged("mapRez") ||
              prefs.prefChanged("internalShader") ||
              prefs.prefChanged("mapWidth") ||
              prefs.prefChanged("labelsFontSize") ||
              prefs.prefChanged("labelsDisplayingMode") ||
              prefs.prefChanged("mfLabelFontSize") ||
              prefs.prefChanged(Preferences.PREFS_FLIGHT_MODE) ||
              prefs.prefChanged(Preferences.PREFS_TRACK_STYLE) ||
              prefs.prefChanged(Preferences.PREFS_ALT_ADJUST)) && mapView.getModel() != null) {
        // Branches are exclusive: once a settings result matches here, the keepScreenOn and track
        // colour branches further down are not reached for the same result.
        mapView.getModel().resetMapWidthNr();
        mapView.getModel().triggRedraw(false);
        mapView.requestRender();

      } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_LOAD_TRACKS) {

        //loading tracks
        MapObjCache.getInstance().resetCache();
        // The object cache is emptied first so the redraw reloads tracks.
        mapView.getModel().triggRedraw(TrackDatabase.getInstance().loadPointForPosOnMap());

        mapView.requestRender();

      } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SHOW_GEO_NAMES) {

        //loading geo names
        MapObjCache.getInstance().resetCache();
        mapView.getModel().triggRedraw(false);

        mapView.requestRender();

      } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DW_ELV && mapView.getModel() != null) {

        // A finished elevation download only triggers a redraw; no requestRender follows here.
        mapView.getModel().triggRedraw(false);

      } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DW_MAP && mapView.getModel() != null) {

        //set map has been downloaded and is ready to load
        String mapName = (String) data.getExtras().get(DownloadMapActivity.DWL_MAP_NAME);
        // The name comes from DownloadMapActivity's extra and is resolved under the maps folder.
        File newMapDir = new File(FilePaths.getMapsDir(), mapName);
        // If this returns null, loadMap throws EMException and the message is shown as a dialog.
        ITileSource tileSource = Helper.getTileSource(newMapDir);

        loadMap(newMapDir, tileSource, false);

      } else if (requestCode == REQUEST_SETTINGS && prefs.prefChanged("keepScreenOn")) {
        //check if keep screen on preference has been changed
        boolean keepScreenOn = prefs.getBoolean("keepScreenOn", false);
        mapView.setKeepScreenOn(keepScreenOn);

      } else if (requestCode == REQUEST_LOAD_OFF_MAP) {
        //set new offline map source
        if (data != null) {
          // Handled whatever the result code; only a result carrying data loads a map.
          String fileName = (String) data.getExtras().get("selItem");
          File newMapDir = new File(FilePaths.getMapsDir(), fileName);
          ITileSource tileSource = Helper.getTileSource(newMapDir);

          loadMap(newMapDir, tileSource, false);
          menuManager.hideIllegalMenuOptions();
        }
      } else if (requestCode == REQUEST_SETTINGS && (
              prefs.prefChanged("trackColor") || prefs.prefChanged("trackThickness"))) {
        //refresh track attributes
        final MapSurface model = mapView.getModel();
        // Track attributes are updated on a background thread; the model is captured as final for
        // the task.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            model.updateTrackAttributes();
            return null;
          }
        }.execute();

      } else if (requestCode == REQUEST_LOAD_ONL_MAP) {
        //set new online map source
        if (data != null) {

          String fileName = (String) data.getExtras().get("selItem");
          // Every online source shares the Live Map folder under the cache folder, matching the
          // name initAppContext treats as online.
          File newMapDir = new File(FilePaths.getCacheDir(), "Live Map");
          // The picked item is a tile source name looked up in TileSourceFactory.
          ITileSource tileSource = TileSourceFactory.getTileSource(fileName);
          loadMap(newMapDir, tileSource, true);
          menuManager.hideIllegalMenuOptions();
        }
      } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CH_RENDER_THEME) {

        if (data != null) {
          IMapTileLoader tileLoader = mapView.getModel().getTileProvider().getTileLoader();
          // Themes apply only to a MapsForge tile loader; for other loaders the result is ignored.
          if (tileLoader instanceof MapsForgeTileLoader) {
            MapsForgeTileLoader tl = (MapsForgeTileLoader) tileLoader;

            //set new render theme
            String themeName = (String) data.getExtras().get("selItem");
            if (themeName != null) {

              //re-initialize tile loader
              prefs.startSaveSession();
              // The theme is saved before the loader is reinitialised with it.
              prefs.putString("renderTheme", themeName);
              prefs.commit();

              // The loader is rebuilt with the new theme, and the map is redrawn so tiles pick it
              // up.
              tl.initializeMapsForge(themeName);

              //redraw map
              mapView.getModel().triggRedraw(false);
              mapView.requestRender();
            }
          }
        }

      } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PLACE_AUTOCOMPLETE) {
        final Place place = PlacePicker.getPlace(this, data);
        if (place != null) {

          LatLng ll = place.getLatLng();
          // GPoint takes longitude first, then latitude, with altitude 0.
          GPoint autoPoint = new GPoint((float) ll.longitude, (float) ll.latitude, 0f);

          mapView.getModel().triggRedraw(autoPoint);
          mapView.requestRender();
        }
      } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMPORT_DATA) {
        if (data != null) {
          if (data != null) {
            Uri fileUri = data.getData();

            // Import runs through a fresh task queue holding just this task.
            TaskQueue taskQueue = new TaskQueue();
            taskQueue.addTask(new ImportDataTask(renderContext, fileUri));
            taskQueue.startTask();
          }
        }
      }
    } catch (EMException e) {
      MsgDialog.showDialog(this, e.getMessage());
    } finally {
      //in case any exception occurs
      prefs.clearStoredPrefs();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // 101 is the storage permission request. On grant, the app directory is set to "normelia" on
    // external storage and setup runs again.
    if (requestCode == REQUEST_WRITE_STORAGE) {
      // An empty result array means the request was cancelled; only a grant continues setup.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        //now continue with init application

        //save modification to prefs
        prefs.startSaveSession();

        File appDir = new File(Environment.getExternalStorageDirectory(), "normelia");
        prefs.putString("appDirPath", appDir.getAbsolutePath());
        prefs.commit();

        //now init program
        initAppContext();
      }
    }
  }

  //load new map
  public void loadMap(File newMapDir, ITileSource newTileSource, boolean isOnline) throws EMException {

    //loading map is not possible
    if (newTileSource == null) {
      // loadMap throws before changing anything when no tile source is known.
      throw new EMException(getString(R.string.unknown_map_struct));
    }

    NetworkAvailability checker = new NetworkAvailability(this);

    //get same peak position as previous
    GPoint cPos = mapView.getModel().getCurrentPos();

    // The current position is read before the switch so the same spot is shown on the new map.
    if (isOnline) {
      int zoom = mapView.getModel().getZoomLevel();
      ITileSource oldTiles = mapView.getModel().getTileSource();

      // Zoom is clamped to the new source's range: zoom 18 with a maximum of 16 becomes 16, and
      // zoom 2 with a minimum of 3 becomes 3.
      if (zoom > newTileSource.getMaximumZoomLevel()) {
        zoom = newTileSource.getMaximumZoomLevel();
      }

      if (zoom < newTileSource.getMinimumZoomLevel()) {
        zoom = newTileSource.getMinimumZoomLevel();
      }

      //switching from an offline (ozi) map to an online map uses a fixed zoom level
      if (newTileSource != null && oldTiles != null && "Ozi".equals(oldTiles.name())
              && newTileSource instanceof OnlineTileSourceBase) {
        // This fixed value replaces the clamped zoom.
        zoom = 14;
      }
      mapView.getModel().setMapSource(newMapDir, newTileSource, zoom, isOnline);

    } else {
      int zoom = mapView.getModel().getZoomLevel();
      // Offline sources keep the current zoom unchanged.
      mapView.getModel().setMapSource(newMapDir, newTileSource, zoom, isOnline);
    }
    mapView.getModel().clearCache(true);

    if (isOnline) {
      mapView.getModel().triggerLoadMapSurface(cPos, true);
    } else {
      // Offline maps cover a limited range: the old position is kept when it lies inside,
      // otherwise the range's middle point is loaded.
      List<GPoint> mapRange = Helper.getMapRange(newMapDir);
      if (Helper.isPointInMapRange(cPos, mapRange)) {
        mapView.getModel().triggerLoadMapSurface(cPos, true);
      } else {
        mapView.getModel().triggerLoadMapSurface(Helper.getMiddlePoint(mapRange), true);
      }
    }

    // Checked after the switch, so the online map is set even when only a warning follows.
    if (isOnline && !checker.isNetworkAvailable()) {
      Toast.makeText(this, getString(R.string.i_conn_not_av), Toast.LENGTH_LONG).show();
    }
  }

  public NormeLiaView getMapView() {
    return mapView;
  }

  public SensorsManager getSensorsManager() {
    return sensorsManager;
  }
}
