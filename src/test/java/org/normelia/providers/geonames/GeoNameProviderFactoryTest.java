package org.normelia.providers.geonames;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With no feature classes chosen there is no geo names provider (the pref "" reads as [""]). The
 * download, parse and display path is the end-to-end GeoNamesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoNameProviderFactoryTest {

	@Test
	public void noFeatureClassesGiveNoProvider() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Preferences.init(activity);
		FilePaths.initInstance(activity);
		Preferences prefs = Preferences.getInstance();
		prefs.startSaveSession();
		prefs.putString(Preferences.PREFS_GEO_COUNTRY_CODE, "ZZ");
		prefs.putString(Preferences.PREFS_GEO_FEATURE_CLASSES, "");
		prefs.commit();
		prefs.resetCaches();

		assertNull(GeoNameProviderFactory.getGeoNameProvider(activity));
	}
}
