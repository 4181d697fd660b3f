/*
 * Owns the map activity's options menu. createOptionsMenu inflates it and keeps the Menu. Until
 * then hideIllegalMenuOptions and setEnabled return at once. The visibility of the entries is
 * worked out again from the map model and the location handler on every call. menuItemSelected
 * turns each item id into a call on the sub-managers, the map view, its controller or the model.
 * It returns true for every id it handles.
 */
package org.normelia.views;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.location.places.ui.PlacePicker;

import org.normelia.LocationSrvHandler;
import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.SettingsActivity;
import org.normelia.executors.PrepGeoNamesDataTask;
import org.normelia.executors.RenderMapTask;
import org.normelia.executors.TaskQueue;
import org.normelia.objects.MapModel;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapSurface;
import org.normelia.prefs.Preferences;
import org.normelia.providers.MapElevDownloader;
import org.normelia.providers.MapTileProvider;
import org.normelia.providers.MapsForgeTileLoader;
import org.normelia.util.EMException;
import org.normelia.util.Helper;
import org.normelia.util.gui.ProgressDialogBar;
import org.normelia.views.controllers.MapController;

/**
 * The options menu: builds it, hides the entries that do not apply to the loaded map or to the
 * location service state, and runs the selected entry.
 */
public class MenuManager {
	private NormeLiaActivity activity;
	private NormeLiaView mapView;
	private MapModel mapModel;
	/**
	 * Both sub-managers are created in the constructor and are given this manager as an argument.
	 */
	private SubMenuManager subMenuManager;
	private TrackPlayManager trackPlayManager;
	/**
	 * Null until createOptionsMenu has run.
	 */
	private Menu menu;

	/**
	 * Must be built after setContentView, because the sub-managers look up their button bars.
	 */
	public MenuManager(NormeLiaActivity activity, NormeLiaView mapView, MapModel mapModel) {
		this.activity = activity;
		this.mapView = mapView;
		this.mapModel = mapModel;
		subMenuManager = new SubMenuManager(activity, this);
		trackPlayManager = new TrackPlayManager(activity, mapModel, this);
	}

	public void createOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.main_menu, menu);
		this.menu = menu;
		hideIllegalMenuOptions();
	}

	/**
	 * Download map only online; render theme and POI search only with a MapsForge map; start or
	 * stop recording and GPS on or off by the location service's last reported state.
	 */
	public void hideIllegalMenuOptions() {
		if (menu == null) {
			return;
		}
		MapSurface surface = mapModel.getMapSurface();
		MapTileProvider tileProvider = surface.getTileProvider();
		// A surface with no tile provider counts as not MapsForge, so theme and POI search are
		// hidden.
		boolean isMapsForge = tileProvider != null && tileProvider.getTileLoader() instanceof MapsForgeTileLoader;
		setVisible(R.id.menu_download_map, surface.isOnlineMode());
		setVisible(R.id.menu_render_theme, isMapsForge);
		setVisible(R.id.menu_search_poi, isMapsForge);

		// Recording and location state are only read here, so this method must run again after
		// either changes for the start/stop and on/off pairs to stay in step.
		LocationSrvHandler locationHandler = mapView.getController().getLocationHandler();
		boolean recording = locationHandler.isTrackRecording();
		// Each pair is set to opposite values, so exactly one entry of the pair is visible at a
		// time.
		setVisible(R.id.menu_start_rec, !recording);
		setVisible(R.id.menu_stop_rec, recording);
		boolean locationEnabled = locationHandler.isLocationEnabled();
		setVisible(R.id.menu_gps_on, !locationEnabled);
		setVisible(R.id.menu_gps_off, locationEnabled);
	}

	private void setVisible(int id, boolean visible) {
		// findItem returns null for an id missing from the inflated menu. That case is skipped
		// instead of failing.
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	/**
	 * Disables every entry while the track builder or the play bar is shown.
	 */
	public void setEnabled(boolean enabled) {
		if (menu == null) {
			return;
		}
		// menu.size and getItem cover only top-level items. Items inside submenus keep their own
		// enabled state.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setEnabled(enabled);
		}
	}

	/**
	 * Returns false for entries not handled here, e.g. the view-mode entry that opens its
	 * submenu.
	 */
	public boolean menuItemSelected(MenuItem item) throws EMException {
		MapController mapController = mapView.getController();
		MapRenderContext renderContext = mapModel.getRenderContext();

		switch (item.getItemId()) {
		case R.id.menu_settings:
			// The stored copy lets onActivityResult tell which preferences changed.
			Preferences.getInstance().storePrefs();
			// The activity recognises the returning settings screen by REQUEST_SETTINGS.
			activity.startActivityForResult(new Intent(activity, SettingsActivity.class), NormeLiaActivity.REQUEST_SETTINGS);
			return true;
		case R.id.menu_maps_offline:
			subMenuManager.showMapsOffline();
			return true;
		case R.id.menu_maps_online:
			subMenuManager.showMapsOnline();
			return true;
		case R.id.menu_render_theme:
			subMenuManager.showRenderThemes();
			return true;
		case R.id.menu_download_map:
			subMenuManager.showSaveMapAreaActivity();
			return true;
		case R.id.menu_import_data:
			subMenuManager.importData();
			return true;
		case R.id.menu_import_ozi:
			subMenuManager.showImpOziMapActivity();
			return true;
		case R.id.menu_load_tracks:
			subMenuManager.showLoadTracksActivity();
			return true;
		case R.id.menu_play_track:
			// The menu is disabled only when showButtons reports true. A false return leaves every
			// entry usable.
			if (trackPlayManager.showButtons()) {
				setEnabled(false);
			}
			return true;
		case R.id.menu_build_track:
			subMenuManager.initTrackBldBtns();
			return true;
		case R.id.menu_start_rec:
			subMenuManager.startTrackRec();
			return true;
		case R.id.menu_stop_rec:
			mapView.stopTrackRec();
			return true;
		case R.id.menu_save_rec:
			mapController.saveRecordedTracks(true);
			return true;
		case R.id.menu_add_poi:
			mapView.addPoi();
			return true;
		case R.id.menu_del_poi:
			mapView.deleteLastPoi();
			return true;
		case R.id.menu_clean_objs:
			subMenuManager.cleanMapObjects();
			return true;
		case R.id.menu_north:
			subMenuManager.showNorth();
			return true;
		case R.id.menu_bearing_gps:
			subMenuManager.mapBearing();
			return true;
		case R.id.menu_bearing_compass:
			subMenuManager.startBearing(true);
			return true;
		case R.id.menu_no_incl:
			subMenuManager.showMapNoInclination();
			return true;
		case R.id.menu_brightness:
			subMenuManager.brightnessController();
			return true;
		case R.id.menu_level_in:
			mapController.levelIn();
			return true;
		case R.id.menu_level_out:
			mapController.levelOut();
			return true;
		case R.id.menu_3d:
			// The renderer is chosen by the name strings "3D" and "2D".
			mapController.requestRenderer("3D");
			return true;
		case R.id.menu_2d:
			mapController.requestRenderer("2D");
			return true;
		case R.id.menu_touch_pan:
			// The touch mode codes 0, 1 and 2 belong to the pan, tilt and rotate entries.
			mapView.setRotate(0);
			return true;
		case R.id.menu_touch_tilt:
			mapView.setRotate(1);
			return true;
		case R.id.menu_touch_rotate:
			mapView.setRotate(2);
			return true;
		case R.id.menu_search_poi:
			subMenuManager.showSearchDialog();
			return true;
		case R.id.menu_search_place:
			// The place picker is started only when Play services are reported available.
			// Otherwise a toast is shown and nothing else happens. The activity receives the
			// picked place under REQUEST_PLACE_AUTOCOMPLETE.
			if (Helper.isGooglePlayServicesAvailability(activity)) {
				activity.startActivityForResult(new PlacePicker.IntentBuilder().build(activity), NormeLiaActivity.REQUEST_PLACE_AUTOCOMPLETE);
			} else {
				Toast.makeText(activity, R.string.play_services_not_av, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.menu_gps_on:
			// Without the permissions they are requested and the entry must be chosen again.
			if (Helper.checkPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION})) {
				mapController.getLocationHandler().startLocationUpdates();
			}
			return true;
		case R.id.menu_gps_off:
			// Turning location off goes through the same permission check as turning it on.
			if (Helper.checkPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION})) {
				mapController.getLocationHandler().stopLocationUpdates();
			}
			return true;
		case R.id.menu_dwl_elev:
			// An offline map gets the elevation files for its whole range, an online map those for
			// the current position.
			MapSurface surface = mapModel.getMapSurface();
			if (surface.isOnlineMode()) {
				// run is called directly on the calling thread, not started as a new thread.
				new MapElevDownloader(renderContext, surface.getCurrentPos()).run();
			} else {
				new MapElevDownloader(renderContext, surface.getMapDir()).run();
			}
			return true;
		case R.id.menu_geo_names:
			// The geo-names preparation is queued first and the map render second. The country
			// code comes from the preferences at the moment the entry is chosen.
			TaskQueue taskQueue = new TaskQueue();
			taskQueue.addTask(new PrepGeoNamesDataTask(Preferences.getInstance().getGeoCountryCode(), renderContext));
			taskQueue.addTask(new RenderMapTask(renderContext, new ProgressDialogBar(activity)));
			// Nothing in the queue runs until startTask is called.
			taskQueue.startTask();
			return true;
		case R.id.menu_exit:
			// The activity handles exit itself; this case still returns true.
			activity.exit();
			return true;
		default:
			return false;
		}
	}
}
