/*
 * Reuses the shared map control panel to adjust map brightness and contrast, with a checkbox that
 * turns on light-position control and a button that restores defaults. Both sliders divide their
 * progress by FACTOR and write the result to Preferences, then request a render, so changes show
 * live. Confirm turns off light control and saves the model's light position, brightness and
 * contrast. Cancel turns off light control, resets the preference caches and re-renders without
 * saving. Defaults writes the default values, commits them and moves both sliders.
 */
package org.normelia.views.controllers;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.objects.MapModel;
import org.normelia.prefs.Preferences;
import org.normelia.views.NormeLiaView;

public class MapBrightnessController {

	/**
	 * Scale between slider progress and value: a brightness of 0.7 maps to progress 105.
	 */
	private static final int FACTOR = 150;
	/**
	 * Panel and checkbox background alpha out of 255. ElevationProjController uses it too, so the
	 * panel looks the same in both.
	 */
	public static final int ALPHA = 150;
	private LinearLayout brightPanel;
	private SeekBar brightBar;
	private NormeLiaView mapView;
	private Preferences prefs = Preferences.getInstance();
	private float mapBrightness = prefs.getMapBrightness();
	private float mapContrast = Preferences.getInstance().getMapContrast();
	private SeekBar contrastBar;
	private MapModel mapModel;

	public MapBrightnessController(final NormeLiaActivity act) {
		TextView ctrlTxt = (TextView)act.findViewById(R.id.textView1);
		ctrlTxt.setText(R.string.map_contrast);
		ctrlTxt = (TextView)act.findViewById(R.id.textView2);
		ctrlTxt.setText(R.string.map_brightness);
		brightPanel = (LinearLayout)act.findViewById(R.id.brightCtrl);
		brightBar = (SeekBar)act.findViewById(R.id.lightBar);
		ImageButton buttonConfirm = (ImageButton)act.findViewById(R.id.b_confirm);
		brightPanel.bringToFront();
		brightPanel.requestLayout();
		mapView = act.getMapView();
		mapModel = mapView.getMapController().getMapModel();
		// Saves the light position as three floats (x, y, z) and stores brightness under
		// "mapBrightness1". The contrast bar's listener stays attached; only the brightness
		// listener is cleared.
		buttonConfirm.setOnClickListener(v-> {
					brightBar.setOnSeekBarChangeListener(null);
					mapModel.setLightControlFlag(false);
					prefs.startSaveSession();
					prefs.putFloat(Preferences.PREFS_LIGHT_POS_X, mapModel.getLightPos()[0]);
					prefs.putFloat(Preferences.PREFS_LIGHT_POS_Y, mapModel.getLightPos()[1]);
					prefs.putFloat(Preferences.PREFS_LIGHT_POS_Z, mapModel.getLightPos()[2]);
					prefs.putFloat("mapBrightness1", mapBrightness);
					prefs.putFloat("mapContrast", mapContrast);
					prefs.commit();
                    prefs.resetCaches();
					brightPanel.setVisibility(View.INVISIBLE);
				});

		ImageButton buttonCancel = (ImageButton)act.findViewById(R.id.b_cancel);
		// No preferences are written. Clearing the caches before rendering discards the live
		// slider values.
		buttonCancel.setOnClickListener(v->  {
					brightBar.setOnSeekBarChangeListener(null);
					mapModel.setLightControlFlag(false);
					prefs.resetCaches();
					brightPanel.setVisibility(View.INVISIBLE);
					mapView.requestRender();
				});

		final CheckBox b_shading = (CheckBox) act.findViewById(R.id.b_shading);
		b_shading.setVisibility(View.VISIBLE);
		// While checked, the model's light control flag is on. The toast explains how to use it.
		b_shading.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mapModel.setLightControlFlag(isChecked);
            if (isChecked) {
                Toast.makeText(act, R.string.msg_shading_control, Toast.LENGTH_LONG).show();
            }
        });
		b_shading.getBackground().setAlpha(ALPHA);
		
		// Max 160 gives brightness from 0 up to 160 / 150, about 1.07.
		brightBar.setMax(FACTOR+10);
		brightBar.setProgress((int)(mapBrightness*FACTOR));
		brightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mapBrightness = ((float)brightBar.getProgress())/FACTOR;
				prefs.setMapBrightness(mapBrightness);
				mapView.requestRender();
			}
		});
		// The shared panel shows this bar here, though ElevationProjController hides it.
		contrastBar = (SeekBar)act.findViewById(R.id.contrastBar);
		contrastBar.setVisibility(View.VISIBLE);
		// Max 250 gives contrast from 0 up to 250 / 150, about 1.67. The progress is set before
		// this class's listener is attached.
		contrastBar.setMax(FACTOR+100);
		contrastBar.setProgress((int)(mapContrast*FACTOR));
		contrastBar.setOnSeekBarChangeListener(null);
		contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mapContrast = ((float)contrastBar.getProgress())/FACTOR;
				prefs.setMapContrast(mapContrast);
				Log.d("mbc", "mapContrast="+mapContrast);
				mapView.requestRender();
			}
		});
		
		brightPanel.setBackgroundColor(Color.BLACK);
		brightPanel.getBackground().setAlpha(ALPHA);
		brightPanel.setVisibility(View.VISIBLE);
		
		ImageButton b_defaults = (ImageButton) act.findViewById(R.id.b_defaults);
		b_defaults.setVisibility(View.VISIBLE);
		// Turns off light control and unchecks the shading box, then writes and commits the
		// default light position, brightness and contrast.
		b_defaults.setOnClickListener(v-> {
					mapModel.setLightControlFlag(false);
					b_shading.setChecked(false);
					prefs.startSaveSession();
					prefs.putFloat(Preferences.PREFS_LIGHT_POS_X, Preferences.PREFS_LIGHT_POS_X_DEF);
					prefs.putFloat(Preferences.PREFS_LIGHT_POS_Y, Preferences.PREFS_LIGHT_POS_Y_DEF);
					prefs.putFloat(Preferences.PREFS_LIGHT_POS_Z, Preferences.PREFS_LIGHT_POS_Z_DEF);
					prefs.putFloat("mapBrightness1", Preferences.PREFS_MAP_BRIGHTNESS_DEFAULT);
					prefs.putFloat("mapContrast", Preferences.PREFS_MAP_CONTRAST_DEFAULT);
					prefs.commit();
                    prefs.resetCaches();
					// If the values differ, these calls fire the slider listeners: 105 / 150 sets
					// brightness 0.7 and 180 / 150 sets contrast 1.2 in Preferences and in this
					// controller's fields.
					brightBar.setProgress(105);
					contrastBar.setProgress(180);
					mapView.requestRender();
					Toast.makeText(act, R.string.default_settings, Toast.LENGTH_LONG).show();
				});
	}
}
