/*
 * Reuses the shared map control panel as a slider for elevation exaggeration, hiding the contrast
 * bar and shading button and clearing the first label. Each slider move writes the new factor to
 * Preferences and rebuilds every map tile's model, so the change shows live. Confirm saves the
 * factor under "mapElevationFactor", commits it, detaches the slider listener and hides the panel.
 * Cancel detaches the listener, resets the preference caches and rebuilds the tiles again before
 * hiding the panel.
 */
package org.normelia.views.controllers;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.objects.MapTileSrf;
import org.normelia.prefs.Preferences;
import org.normelia.views.NormeLiaView;

public class ElevationProjController {

	/**
	 * Slider progress is the factor times 10: 1.5 becomes 15, and the max of 35 allows factors up
	 * to 3.5.
	 */
	private static final int FACTOR = 10;
	private LinearLayout ctrlPanel;
	private SeekBar ctrlBar;
	private ImageButton buttonConfirm;
	private NormeLiaView mapsView;
	private float mapElevationFactor = Preferences.getInstance().getMapElevationFactor();
	private SeekBar contrastBar;
	private Preferences prefs = Preferences.getInstance();


	public ElevationProjController(final NormeLiaActivity act) {
		TextView ctrlTxt = (TextView)act.findViewById(R.id.textView1);
		ctrlTxt.setText("");
		ctrlTxt = (TextView)act.findViewById(R.id.textView2);
		ctrlTxt.setText(R.string.lbl_elevation_exaggeration);
		ctrlPanel = (LinearLayout)act.findViewById(R.id.brightCtrl);
		ctrlBar = (SeekBar)act.findViewById(R.id.lightBar);
		ctrlPanel.bringToFront();
		ctrlPanel.requestLayout();
		buttonConfirm = (ImageButton)act.findViewById(R.id.b_confirm);
		mapsView = act.getMapView();
		// Saves and commits the factor, then clears the cached preferences. Removing the listener
		// stops later bar changes from rebuilding tiles after the panel closes.
		buttonConfirm.setOnClickListener(v -> {
					prefs.startSaveSession();
					prefs.putFloat("mapElevationFactor", mapElevationFactor);
					prefs.commit();
                    prefs.resetCaches();
					ctrlBar.setOnSeekBarChangeListener(null);
					ctrlPanel.setVisibility(View.INVISIBLE);
				});

		ImageButton buttonCancel = (ImageButton)act.findViewById(R.id.b_cancel);
		// Nothing is saved. The caches are reset and the tiles reloaded before the render request.
		buttonCancel.setOnClickListener(v -> {
		            ctrlBar.setOnSeekBarChangeListener(null);
					prefs.resetCaches();
					ctrlPanel.setVisibility(View.INVISIBLE);
					for ( MapTileSrf mapTileSrf : mapsView.getModel().getMapTiles()) {
						mapTileSrf.loadModel(true);
					}
					mapsView.requestRender();
				});
		
		ctrlBar.setMax(35);
		// The cast truncates, so 1.25 gives 12. The progress is set before the listener is
		// attached, so opening the panel doesn't rebuild the tiles.
		ctrlBar.setProgress((int)(mapElevationFactor*FACTOR));
		ctrlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 7 gives 0.7. Each step reloads every tile in the model, so dragging
				// costs one rebuild per progress change.
				mapElevationFactor = ((float)ctrlBar.getProgress())/FACTOR;
                prefs.setMapElevationFactor(mapElevationFactor);
				for ( MapTileSrf mapTileSrf : mapsView.getModel().getMapTiles()) {
					mapTileSrf.loadModel(true);
				}
				mapsView.requestRender();
			}
		});
		// These widgets belong to MapBrightnessController's use of the same panel and are hidden
		// here.
		contrastBar = (SeekBar)act.findViewById(R.id.contrastBar);
		contrastBar.setVisibility(View.INVISIBLE);
		
		Button b_shading = (Button) act.findViewById(R.id.b_shading);
		b_shading.setVisibility(View.INVISIBLE);
		
		ctrlPanel.setBackgroundColor(Color.BLACK);
		ctrlPanel.getBackground().setAlpha(MapBrightnessController.ALPHA);
		
		ctrlPanel.setVisibility(View.VISIBLE);	
	}
}
