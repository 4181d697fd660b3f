/*
 * Carries out the map screen's sub-menu actions. It switches the map orientation and tilt, turns
 * compass-driven bearing on and off, and drives the on-screen track-building bar. It also launches
 * the picker, import and download activities, using request codes that NormeLiaActivity matches
 * when each result returns. State is shared through the map view's model and render context, the
 * Preferences singleton and the menu manager. The menu manager is disabled while the
 * track-building bar is shown and re-enabled when the track is saved or a cancel is confirmed.
 * Actions that need the network, a known map structure or files in the imports and map-style
 * directories check for them first, and report a failure with a toast or dialog instead of
 * launching.
 */
package org.normelia.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.normelia.DownloadMapActivity;
import org.normelia.NormeLiaActivity;
import org.normelia.ImportOziMapActivity;
import org.normelia.ListSgSelItemsActivity;
import org.normelia.LoadTracksActivity;
import org.normelia.R;
import org.normelia.executors.PrepMFRenderThemesTask;
import org.normelia.maps.util.MapUtil;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapPerspective;
import org.normelia.objects.MFPoi;
import org.normelia.objects.MapRenderContext;
import org.normelia.prefs.Preferences;
import org.normelia.providers.NetworkAvailability;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;
import org.normelia.views.controllers.MapBrightnessController;
import org.mapsforge.poi.storage.PointOfInterest;

/**
 * Implements the behaviour when a sub-menu element is selected.
 */
public class SubMenuManager {
	/**
	 * Intent extra key under which showSaveMapAreaActivity hands the whole current map model to
	 * the download activity.
	 */
	public static final String KEY_MAP_SURFACE = "MAP_SURFACE";
	/**
	 * Intent extra key carrying only the name of the current map directory, not its path, to the
	 * track-loading activity.
	 */
	public static final String MAP_DIR = "MAP_DIR";
	private NormeLiaActivity activity;
	private MenuManager menuManager;
	private NormeLiaView mapView;
	/**
	 * Track-building button bar, looked up once in initialize; it is visible only between
	 * initTrackBldBtns and a save or confirmed cancel.
	 */
	private LinearLayout trkBldBtns;
	private NetworkAvailability networkAvailability;
	private Preferences prefs = Preferences.getInstance();

	/**
	 * The map view is read from the activity once, here, so the activity must already have created
	 * it before this manager is built.
	 */
	public SubMenuManager(NormeLiaActivity activity, MenuManager menuManager) {
		this.activity = activity;
		this.menuManager = menuManager;
		this.mapView = activity.getMapView();
		initialize();
		networkAvailability = new NetworkAvailability(activity);
	}

	private void initialize() {
		trkBldBtns = activity.findViewById(R.id.build_trk_btns);
	}

	/**
	 * Compass bearing is turned off first without a toast. If no perspective exists, the method
	 * returns after that, and the saved orientation is left unchanged.
	 */
	public void showNorth() {
		if (mapView.getModel().getRenderContext().isCompassEnabled()) {
			stopBearing(false);
		}
		IMapPerspective mapPersp = mapView.getModel().getMapPersp();
		if (mapPersp == null)
			return;
		// The orientation is saved with a start-session, put, commit, reset-caches sequence;
		// mapBearing uses the same sequence with "bearing". The rotation is then zeroed at once
		// rather than waiting for the preference to be read.
		prefs.startSaveSession();
		prefs.putString("mapOrientationD", "north_up");
		prefs.commit();
		prefs.resetCaches();
		mapPersp.setmB(0);
		Toast.makeText(activity, activity.getString(R.string.default_o), Toast.LENGTH_LONG).show();
	}

	public void showMapNoInclination() {
		IMapPerspective mapPersp = mapView.getModel().getMapPersp();
		if (mapPersp == null)
			return;
		// Only the tilt is changed here; rotation and the saved orientation preference stay as
		// they are.
		mapPersp.setmA(-1.5706964F);
		Toast.makeText(activity, activity.getString(R.string.map_with_no_inclination), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * The compass is stopped before GPS bearing is chosen, so the two are not both active. Unlike
	 * showNorth, the current rotation is not reset and a missing perspective does not matter.
	 */
	public void mapBearing() {
		if (mapView.getModel().getRenderContext().isCompassEnabled()) {
			stopBearing(false);
		}
		prefs.startSaveSession();
		prefs.putString("mapOrientationD", "bearing");
		prefs.commit();
		prefs.resetCaches();
		Toast.makeText(activity, activity.getString(R.string.bearing_gps), Toast.LENGTH_LONG).show();
	}

	public void showLoadTracksActivity() {
		Intent loadEventIntent = new Intent(activity, LoadTracksActivity.class);
		loadEventIntent.putExtra(MAP_DIR, mapView.getModel().getMapDir().getName());
		activity.startActivityForResult(loadEventIntent, NormeLiaActivity.REQUEST_LOAD_TRACKS);
	}

	public void cleanMapObjects() {
		mapView.getController().cleanMapObs();
	}

	public void startTrackRec() {
		this.mapView.startTrackRec();
	}

	/**
	 * Shows the semi-transparent bar, starts the builder and disables the menu. Each call
	 * re-attaches all four button listeners, and both exit paths, save and confirmed cancel, hide
	 * the bar and re-enable the menu.
	 */
	public void initTrackBldBtns() {
		trkBldBtns.setVisibility(View.VISIBLE);
		trkBldBtns.requestLayout();
		// An alpha of 150 out of 255 leaves the map partly visible behind the bar.
		trkBldBtns.getBackground().setAlpha(150);
		mapView.getController().initTrackBuilder();
		menuManager.setEnabled(false);

		ImageButton trBldConf = activity.findViewById(R.id.add_trk_point);
		trBldConf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().setNewRefPtForTrBld();
			}
		});
		ImageButton trBldBack = activity.findViewById(R.id.del_trk_point);
		trBldBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().delLastRefPtForTrBld();
			}
		});
		ImageButton trBldCancel = activity.findViewById(R.id.cancel_trk);
		trBldCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MapRenderContext renderCont = mapView.getModel().getRenderContext();
				Context context = renderCont.getContext();
				// Cancelling discards the track, so it runs only after the user confirms;
				// declining leaves the bar and the partial track in place.
				MsgDialog md = new MsgDialog(true) {

					@Override
					public void doOnClickOK() {
						clearTracks();
					}

					private void clearTracks() {
						trkBldBtns.setVisibility(View.INVISIBLE);
						mapView.getController().cancelTrackBuilding();
						// A render is requested so the map is redrawn once track building has been
						// cancelled.
						mapView.requestRender();
						menuManager.setEnabled(true);
					}
				};
				md.showCfDialog(context, context.getString(R.string.are_you_sure));
			}
		});
		ImageButton trBldSave = activity.findViewById(R.id.save_trk);
		trBldSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving needs no confirmation, and unlike cancel it does not request a render.
				trkBldBtns.setVisibility(View.INVISIBLE);
				mapView.getController().saveBuiltTrack();
				menuManager.setEnabled(true);
			}
		});
	}

	/**
	 * The brightness controller is offered only with the internal shader; otherwise a toast
	 * explains this and nothing is created. The controller is built for its side effects, and no
	 * reference to it is kept.
	 */
	public void brightnessController() {
		if (!Preferences.getInstance().isInternalShader()) {
			Toast.makeText(activity, R.string.feature_for_internal_shader, 2).show();
			return;
		}
		new MapBrightnessController(activity);
	}

	/**
	 * The offline and online pickers share ListSgSelItemsActivity and differ only in label, item
	 * list and request code; the request code is what routes the chosen item back to the activity.
	 */
	public void showMapsOffline() {
		Intent intent = new Intent(activity, ListSgSelItemsActivity.class);
		String[] listItems = MapUtil.getMapNames();
		intent.putExtra("label", activity.getResources().getString(R.string.maps_offline));
		intent.putExtra("listItems", listItems);
		activity.startActivityForResult(intent, NormeLiaActivity.REQUEST_LOAD_OFF_MAP);
	}

	public void showMapsOnline() {
		Intent intent = new Intent(activity, ListSgSelItemsActivity.class);
		String[] listItems = MapUtil.getMapSourceNames();
		intent.putExtra("label", activity.getResources().getString(R.string.maps_online));
		intent.putExtra("listItems", listItems);
		activity.startActivityForResult(intent, NormeLiaActivity.REQUEST_LOAD_ONL_MAP);
	}

	/**
	 * Checks run in this order: view present, network up, tile source known, both corner positions
	 * set. The first check that fails reports and returns. The map model goes into the intent as
	 * an extra, so it must be Serializable or Parcelable.
	 */
	public void showSaveMapAreaActivity() {
		if (mapView==null)
			return;
		if (!networkAvailability.isNetworkAvailable()) {
			Toast.makeText(activity, activity.getString(R.string.i_conn_not_av), Toast.LENGTH_LONG).show();
			return;
		}
		if (mapView.getModel().getTileSource() == null) {
			MsgDialog.showDialog(activity, activity.getString(R.string.unknown_map_strcture));
        	return;
        }
		if ((mapView.getModel().getLeftUpPos()==null)||
			(mapView.getModel().getRightDwPos()==null)) {
			Toast.makeText(activity, R.string.msgLoadValidMap, Toast.LENGTH_LONG).show();
        	return;
        }
		Intent intent = new Intent(activity, DownloadMapActivity.class);
		intent.putExtra(KEY_MAP_SURFACE, mapView.getModel());
		activity.startActivityForResult(intent, NormeLiaActivity.REQUEST_DW_MAP);
	}

	/**
	 * Builds a help text from string resources with web addresses placed between them, and shows
	 * it in a dialog. The dialog's Import button opens the system document picker through
	 * openFile, and Close only dismisses.
	 */
	public void importData() {
		if (mapView == null)
			return;
		if (!networkAvailability.isNetworkAvailable()) {
			Toast.makeText(activity, activity.getString(R.string.i_conn_not_av), Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		String msg = activity.getString(R.string.msg_import1) +
			activity.getString(R.string.msg_import2) +
			"https://www.openandromaps.org/downloads/europa\n" +
			activity.getString(R.string.msg_import3) +
			"https://mobac.sourceforge.io/\n" +
			activity.getString(R.string.msg_import4) +
			"http://www.viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm" +
			"\n" + activity.getString(R.string.msg_import5) +
			"\n\n" + activity.getString(R.string.msg_import6) +
			" '" + activity.getString(R.string.label_button_import) + "'\n" +
			activity.getString(R.string.msg_import7);

		TextView textView = new TextView(activity);
		textView.setText(msg);
		textView.setAutoLinkMask(-1);
		// Without LinkMovementMethod, the links that Linkify adds below would be shown but would
		// not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(textView, Linkify.WEB_URLS);
		alertDialogBuilder.setTitle(R.string.dlg_import_title);
		alertDialogBuilder.setView(textView);
		alertDialogBuilder.setPositiveButton(R.string.label_button_import, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				openFile();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.lbl_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		alertDialogBuilder.show();
	}

	private void openFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		activity.startActivityForResult(intent, NormeLiaActivity.REQUEST_IMPORT_DATA);
	}

	/**
	 * The imports directory must exist, be a directory and be readable before the import activity
	 * starts.
	 */
	public void showImpOziMapActivity() {
		File importsDir = FilePaths.getImportsDir();
		if ((importsDir == null) || !importsDir.isDirectory() || !importsDir.canRead()) {
			Toast.makeText(activity, R.string.invalid_import_dir, Toast.LENGTH_LONG).show();
			return;
		}
		Intent loadEventIntent = new Intent(activity, ImportOziMapActivity.class);
		activity.startActivityForResult(loadEventIntent, 10);
	}

	/**
	 * With no .xml file in the map-styles directory, the themes are prepared by a background task
	 * and no picker opens. Otherwise the picker opens with the saved theme preselected, defaulting
	 * to andromaps_cycle.xml.
	 */
	public void showRenderThemes() {
		if (!Helper.existAFileWithExt(FilePaths.getMapStylesDir(), "xml")) {
			new PrepMFRenderThemesTask(mapView.getModel().getRenderContext()).execute();
		} else {
			Intent intent = new Intent(activity, ListSgSelItemsActivity.class);
			String[] listItems = MapUtil.getRenderThemeNames();
			// A saved theme that is not in the list gives selIdx -1, which the picker receives as
			// is.
			int selIdx = getItemIndex(listItems, Preferences.getInstance().
					getString("renderTheme", "andromaps_cycle.xml"));
			intent.putExtra("label", activity.getResources().getString(R.string.render_theme));
			intent.putExtra("listItems", listItems);
			intent.putExtra("selItem", selIdx);
			activity.startActivityForResult(intent, NormeLiaActivity.REQUEST_CH_RENDER_THEME);
		}
	}

	/**
	 * Linear search by equals that returns the first matching index, or -1; for example {"a.xml",
	 * "b.xml"} with "b.xml" gives 1. str must not be null.
	 */
	private int getItemIndex(String[] listItems, String str) {
		for (int i = 0; i < listItems.length; i++) {
			if (str.equals(listItems[i]))
				return i;
		}
		return -1;
	}

	private void init3DPerspective() {
		mapView.setRotate(0);
	}

	/**
	 * Unregisters the compass and clears the flag without checking whether the compass was on.
	 */
	private void stopBearing(boolean toast) {
		MapRenderContext rc = mapView.getModel().getRenderContext();
		activity.getSensorsManager().unregisterCompass();
		rc.setCompassEnabled(false);
		if (toast){
			Toast.makeText(activity, activity.getResources().getString(R.string.stop_bearing),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns at once if the compass is already enabled, so repeated calls register the sensor
	 * only once.
	 */
	public void startBearing(final boolean toast) {
		MapRenderContext rc = mapView.getModel().getRenderContext();
		if (rc.isCompassEnabled())
			return;
		rc.setCompassEnabled(true);
		activity.getSensorsManager().registerCompass();
		if (toast){
			Toast.makeText(activity, activity.getResources().getString(R.string.start_bearing),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On OK with a selected POI, its position is passed to the model's redraw trigger and a render
	 * is requested; with no selection nothing changes.
	 */
	public void showSearchDialog() {
		new SearchDialog(activity) {
			@Override
			public void doOnOk() {
				MFPoi poi = getSelectedPoi();
				if (poi == null)
					return;
				PointOfInterest pi = poi.getPoi();
				// Longitude comes first, then latitude, each narrowed from double to float; the
				// third coordinate is set to negative infinity.
				GPoint pos = new GPoint((float) pi.getLongitude(), (float) pi.getLatitude(),
						Float.NEGATIVE_INFINITY);
				mapView.getModel().triggRedraw(pos);
				mapView.requestRender();
			}
		}.show();
	}
}
