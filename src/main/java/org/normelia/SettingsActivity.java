package org.normelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.normelia.prefs.Preferences;
import org.normelia.sensors.SensorsManager;

/**
 * Activity for configuring settings/preferences.
 * It retrieves the settings layout specified in res/xml/preferences.xml
 */
public class SettingsActivity extends PreferenceActivity {
	
	// settings key for map elevation exaggeration
	public static final String MAP_ELEVATION_EXAGGERATION = "mapElevationExaggeration";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before the preference XML is inflated.
		Preferences.init(this);
        addPreferencesFromResource(R.xml.preferences);
        
        // disable GUI elements that depend on a sensor that is not available
        SensorsManager sensorsManager = new SensorsManager(this, null);
        // The key "statPressure" must exist in the preference XML, because the lookup result is
        // used without a null check.
        super.getPreferenceScreen()
        	.findPreference("statPressure")
        	.setEnabled(sensorsManager.getSensorPressure().isAvailable());
        
        super.getPreferenceScreen()
    	.findPreference(MAP_ELEVATION_EXAGGERATION)
    	.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	// The caller only sees the extra's key, whose value is empty. It can only tell that
        	// this item was clicked by checking that the key is present.
        	public boolean onPreferenceClick(Preference preference) {
        		Intent result = new Intent();	
				result.putExtra(MAP_ELEVATION_EXAGGERATION, "");	
				setResult(Activity.RESULT_OK, result);
		    	// Finishing here returns straight to the caller. Returning true marks the click as
		    	// handled.
		    	finish();
				return true;
			}
        	
        });
	}

}
