/*
 * Checks, under Robolectric, which options-menu entries the main activity shows while the map is
 * in online mode, and what choosing the settings entry starts. Before each test, setUp starts a
 * fresh app and takes the activity and its menu from it. After each test, tearDown stops that app
 * so no state carries into the next test.
 */
package org.normelia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.AppRun;
import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.SettingsActivity;
import org.normelia.prefs.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest {
	private AppRun app;
	private NormeLiaActivity activity;
	private Menu menu;

	@Before
	public void setUp() throws Exception {
		// The MAIN intent starts the app the way a launcher would; the menu is read right after,
		// so each test sees item visibility as it stood at start.
		app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		activity = app.activity;
		menu = app.menu();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void onlineMapShowsDownloadMapAndHidesMapsForgeEntries() {
		// This is the precondition the three visibility checks depend on.
		assertTrue(activity.getMapView().getModel().isOnlineMode());
		assertTrue(menu.findItem(R.id.menu_download_map).isVisible());
		assertFalse(menu.findItem(R.id.menu_render_theme).isVisible());
		assertFalse(menu.findItem(R.id.menu_search_poi).isVisible());
	}

	@Test
	public void settingsStoresPrefsAndOpensSettingsForRequest14() {
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));

		// Robolectric records activities started for result instead of launching them; this takes
		// the next recorded one.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(NormeLiaActivity.REQUEST_SETTINGS, started.requestCode);
		// without the snapshot every stored key would count as changed
		assertFalse(Preferences.getInstance().prefChanged("appDirPath"));
	}
}
