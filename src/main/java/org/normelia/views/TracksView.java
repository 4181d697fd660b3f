/*
 * Builds a screen listing every KML and GPX file in the track directory, each with its track and
 * POI names, and lets the user pick which objects to load. initView adds a header row per file (a
 * checkbox and the bold file name), then one indented row per track and per POI, then a thin
 * separator. A click on a header checkbox copies its state to that file's object checkboxes.
 * loadObjects reads the rows back by position and groups the checked names under the name of the
 * nearest file header above them. It then hands them to a TrackLoader on a new thread and observes
 * it, so update can show or hide the title progress bar and close the activity.
 */
package org.normelia.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.normelia.LoadTracksActivity;
import org.normelia.R;
import org.normelia.TitleProgressBar;
import org.normelia.tracking.TrackParser;
import org.normelia.util.FilePaths;
import org.normelia.util.Helper;

public class TracksView implements Observer{
	
	/**
	 * State strings passed as the update data; update ignores any other value.
	 */
	public static final String FINISH_ACTIVITY = "FA";
	public static final String PROGRESS_VISIBLE = "PV";
	public static final String PROGRESS_INVISIBLE = "PNV";
	
	private LinearLayout layout;
	/**
	 * Maps each file header checkbox to its track and POI checkboxes, in the order they were
	 * added; the header click listener reads this map.
	 */
	private Map<CheckBox, List<CheckBox>> checkBoxes = new HashMap<CheckBox, List<CheckBox>>();
	private TitleProgressBar titleProgressBar;
	private LoadTracksActivity activity;
		
	public TracksView(LoadTracksActivity activity) {
		this.activity = activity;
	}

	/**
	 * Must run before loadObjects, since it sets layout and titleProgressBar. Each call appends
	 * rows to the layout.
	 */
	public void initView() {
		File dir = FilePaths.getTrackDir();
		List<File> files = Helper.getFileList(dir, "kml");
		// KML files are listed before GPX files because the GPX list is appended after them.
		files.addAll(Helper.getFileList(dir, "gpx"));
		this.layout = (LinearLayout) activity.findViewById(R.id.tracks);
		titleProgressBar = new TitleProgressBar(activity);
		titleProgressBar.setVisible(false);
		for (final File file : files) {
			LinearLayout fileLayout = new LinearLayout(activity);
			fileLayout.setOrientation(LinearLayout.HORIZONTAL);
			fileLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// loadObjects uses this id to tell header rows apart from object rows; it reads the
			// file name from child index 1.
			fileLayout.setId(TRACK_FILE_LABEL);
			LinearLayout innerLayout;
			final CheckBox xmlFileCB;
			final List<CheckBox> trForFileCBs = new ArrayList<CheckBox>();
			xmlFileCB = new CheckBox(activity);
			xmlFileCB.setGravity(Gravity.CENTER_VERTICAL);
			xmlFileCB.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Pushes the header's state down to the object boxes only. Unchecking one
					// object later leaves the header checked.
					for (CheckBox checkBox: checkBoxes.get(xmlFileCB)) {
						checkBox.setChecked(xmlFileCB.isChecked());
					}	
				}
			});
			checkBoxes.put(xmlFileCB, trForFileCBs);
			fileLayout.addView(xmlFileCB);
			TextView txtFName = new TextView(activity);
			txtFName.setText(file.getName());
			txtFName.setTypeface(null, Typeface.BOLD_ITALIC);
			fileLayout.addView(txtFName);
			layout.addView(fileLayout);
			// Only object names are parsed here; the tracks themselves are loaded later by
			// TrackLoader.
			TrackParser gpxParser = new TrackParser(file);
			gpxParser.parseObjNames();
			Set<String> trackNames = gpxParser.getTrackNames();
			for (String trackName : trackNames) {
				innerLayout = new LinearLayout(activity);
				innerLayout.setOrientation(LinearLayout.HORIZONTAL);
				innerLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Children are added as inset text, checkbox, icon, name, and loadObjects relies
				// on the checkbox at index 1 and the name at index 3. Id 0 keeps the row from
				// matching TRACK_FILE_LABEL.
				innerLayout.setId(0);
				TextView txtInset = new TextView(activity);
				txtInset.setText("    ");
				innerLayout.addView(txtInset);
				CheckBox checkBox = new CheckBox(activity);
				checkBox.setId(TRACK_LABEL);
				checkBox.setGravity(Gravity.CENTER_VERTICAL);
				innerLayout.addView(checkBox);
				trForFileCBs.add(checkBox);
				ImageView trackIcon = new ImageView(activity);
				trackIcon.setBackgroundResource(R.drawable.ic_track);
				trackIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				innerLayout.addView(trackIcon);
				TextView objTxt = new TextView(activity);
				objTxt.setText(trackName);
				objTxt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				objTxt.setGravity(Gravity.CENTER_VERTICAL);
				innerLayout.addView(objTxt);
				layout.addView(innerLayout);
			}
			
			Set<String> poiNames = gpxParser.getPoiNames();
			for (String poiName : poiNames) {
				innerLayout = new LinearLayout(activity);
				innerLayout.setOrientation(LinearLayout.HORIZONTAL);
				TextView txtInset = new TextView(activity);
				txtInset.setText("    ");
				innerLayout.addView(txtInset);
				CheckBox checkBox = new CheckBox(activity);
				// POI checkboxes get id 0 instead of TRACK_LABEL; loadObjects tells no difference,
				// so checked POIs are collected like tracks.
				checkBox.setId(0);
				innerLayout.addView(checkBox);
				trForFileCBs.add(checkBox);
				ImageView poiIcon = new ImageView(activity);
				poiIcon.setBackgroundResource(R.drawable.ic_poi);
				poiIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				innerLayout.addView(poiIcon);
				TextView objTxt = new TextView(activity);
				objTxt.setText(poiName);
				objTxt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				innerLayout.addView(objTxt);
				layout.addView(innerLayout);
			}
			// The separator is a plain View, not a LinearLayout, so the selection scans skip it.
			View sep = new View(activity);
			sep.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
			sep.setBackgroundColor(Color.LTGRAY);
			layout.addView(sep);
		}
	}
	
	/**
	 * Collects the checked object names grouped by file and starts loading them in the background.
	 * It only shows a toast and returns if nothing suitable is checked.
	 */
	public void loadObjects() {
		boolean kmlSelection = isKmlSelection();
		boolean anySelection = isAnySelection();
		String filePath = null;
		// A header is checked but no object row is, for example a file with no tracks or POIs.
		// This gets its own message.
		if (kmlSelection && !anySelection) {
			Toast.makeText(activity, R.string.kml_file_selected, Toast.LENGTH_LONG).show();
			return;
		}
		if (!anySelection) {
			Toast.makeText(activity, R.string.no_obj_selected, Toast.LENGTH_LONG).show();
			return;
		}
		
		int chCount = layout.getChildCount();
		Map<String, List<String>> activeElements = new HashMap<String, List<String>>();
		List<String> objNames;
		for (int i = 0; i < chCount; i++) {
			View child = layout.getChildAt(i);
			// The header's text is the file name, not a full path. Object rows after it are filed
			// under it until the next header.
			if (child.getId() == TRACK_FILE_LABEL) {
				filePath = ((TextView) ((LinearLayout)child).getChildAt(1)).getText().toString();
			} else if (child instanceof LinearLayout) {
				LinearLayout ch = (LinearLayout) child;
				// Only object rows have a CheckBox at index 1; header rows hold the name TextView
				// there.
				if (ch.getChildAt(1) instanceof CheckBox &&  
						((CheckBox) ch.getChildAt(1)).isChecked()) {
					TextView txtName = (TextView)ch.getChildAt(3);
					String objName = (String)txtName.getText();
					objNames = activeElements.get(filePath);
					if (objNames == null) {
						objNames = new ArrayList<String>();
						activeElements.put(filePath, objNames);
					}
					objNames.add(objName);
				}
			} 
		}
		// Loading runs off the UI thread. The loader reports progress and completion through
		// update with the state constants.
		TrackLoader trackLoader = new TrackLoader(activity, activeElements);
		trackLoader.addObserver(this);
		Thread thread = new Thread(trackLoader);
		thread.start();
		return;
	}

	/**
	 * True if any track or POI row is checked. Header rows don't count because their index 1 child
	 * is a TextView.
	 */
	private boolean isAnySelection() {
		int chCount = layout.getChildCount();
		for (int i = 0; i < chCount; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof LinearLayout) {
				LinearLayout ch = (LinearLayout) child;
				if (ch.getChildAt(1) instanceof CheckBox &&  
					((CheckBox) ch.getChildAt(1)).isChecked()) {
					return true;
				} 
			}
		}
		return false;
	}
	
	/**
	 * True if any file header is checked. Only header rows put a CheckBox at index 0; object rows
	 * start with the inset TextView.
	 */
	private boolean isKmlSelection() {
		int chCount = layout.getChildCount();
		for (int i = 0; i < chCount; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof LinearLayout) {
				LinearLayout ch = (LinearLayout) child;
				if (ch.getChildAt(0) instanceof CheckBox &&  
						((CheckBox) ch.getChildAt(0)).isChecked()) {
					return true;
				} 
			}
		}
		return false;
	}

	// View ids marking file header rows and track check boxes
	private static final int TRACK_FILE_LABEL = 1;
	private static final int TRACK_LABEL = 2;

	/**
	 * The data must be a String, or the cast throws ClassCastException. FINISH_ACTIVITY returns
	 * RESULT_OK to the caller before finishing.
	 */
	public void update(Observable observable, Object data) {
		String state = (String) data;
		if (FINISH_ACTIVITY.equals(state)) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else if (PROGRESS_VISIBLE.equals(state)) {
			titleProgressBar.setVisible(true);
		} else if (PROGRESS_INVISIBLE.equals(state)) {
			titleProgressBar.setVisible(false);
		}
	}
}
