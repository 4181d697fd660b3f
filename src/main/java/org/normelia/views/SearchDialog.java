package org.normelia.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.UnknownPoiCategoryException;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;
import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.objects.GPoint;
import org.normelia.objects.MFCategory;
import org.normelia.objects.MFPoi;

/**
 * Searches the POI file of the current mapsforge map (<map>.poi beside <map>.map) by a part of
 * the name and an optional category. The results are listed by label; choosing one makes it the
 * selected POI and calls doOnOk.
 */
public class SearchDialog {

	/**
	 * At most this many POIs, the nearest to the map centre, are read per search.
	 */
	private static final int MAX_RESULTS = 100;

	private NormeLiaActivity activity;
	private MFPoi selectedPoi;

	public SearchDialog(NormeLiaActivity activity) {
		this.activity = activity;
	}

	public void doOnOk() {
	}

	/**
	 * null until a result is chosen.
	 */
	public MFPoi getSelectedPoi() {
		return selectedPoi;
	}

	public void show() {
		final File poiFile = getPoiFile();
		if (!poiFile.isFile()) {
			Toast.makeText(activity, R.string.no_poi_found, Toast.LENGTH_LONG).show();
			return;
		}
		final EditText text = new EditText(activity);
		text.setSingleLine(true);
		text.setHint(R.string.poi_name);
		final Spinner categories = new Spinner(activity);
		ArrayAdapter<MFCategory> adapter = new ArrayAdapter<MFCategory>(activity,
				android.R.layout.simple_spinner_item, loadCategories(poiFile));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categories.setAdapter(adapter);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(categories);

		new AlertDialog.Builder(activity)
				.setView(layout)
				.setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MFCategory category = (MFCategory) categories.getSelectedItem();
						showResults(search(poiFile, text.getText().toString().trim(), category));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * For a mapsforge map, the map surface's map dir is the .map file itself.
	 */
	private File getPoiFile() {
		String mapPath = activity.getMapView().getModel().getMapDir().getPath();
		return new File(mapPath.substring(0, mapPath.lastIndexOf('.')) + ".poi");
	}

	/**
	 * The first entry ("<empty>") means no category filter.
	 */
	private List<MFCategory> loadCategories(File poiFile) {
		List<MFCategory> list = new ArrayList<MFCategory>();
		list.add(new MFCategory(null));
		PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(poiFile.getPath());
		try {
			for (PoiCategory c : pm.getCategoryManager().getRootCategory().deepChildren()) {
				list.add(new MFCategory(c));
			}
		} catch (UnknownPoiCategoryException e) {
			// no categories in the file: only the empty choice is offered
		} finally {
			pm.close();
		}
		return list;
	}

	/**
	 * POIs whose name contains text, in the chosen category and its sub-categories, sorted by
	 * label; POIs with the same label are listed once.
	 */
	private List<MFPoi> search(File poiFile, String text, MFCategory category) {
		PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(poiFile.getPath());
		try {
			PoiCategoryFilter filter = null;
			if (category != null && category.getCategory() != null) {
				filter = new WhitelistPoiCategoryFilter();
				filter.addCategory(category.getCategory());
			}
			BoundingBox bounds = pm.getPoiFileInfo().bounds;
			if (bounds == null) {
				bounds = new BoundingBox(-90, -180, 90, 180);
			}
			GPoint pos = activity.getMapView().getModel().getCurrentPos();
			LatLong orderBy = new LatLong(pos.getLatitude(), pos.getLongitude());
			List<Tag> patterns = Collections.singletonList(new Tag("name", "%" + text + "%"));
			TreeSet<MFPoi> found = new TreeSet<MFPoi>();
			for (PointOfInterest poi : pm.findInRect(bounds, filter, patterns, orderBy, MAX_RESULTS, false)) {
				found.add(new MFPoi(poi));
			}
			return new ArrayList<MFPoi>(found);
		} finally {
			pm.close();
		}
	}

	private void showResults(final List<MFPoi> pois) {
		if (pois.isEmpty()) {
			Toast.makeText(activity, R.string.no_poi_found, Toast.LENGTH_LONG).show();
			return;
		}
		String[] labels = new String[pois.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = pois.get(i).toString();
		}
		new AlertDialog.Builder(activity)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedPoi = pois.get(which);
						doOnOk();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
