package org.normelia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.NormeLiaActivity;
import org.normelia.R;
import org.normelia.SettingsActivity;
import org.normelia.prefs.Preferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest {
	private NormeLiaActivity activity;
	private Menu menu;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(NormeLiaActivity.class).setup().get();
		menu = new PopupMenu(activity, activity.getMapView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
	}

	@Test
	public void onlineMapShowsDownloadMapAndHidesMapsForgeEntries() {
		assertTrue(activity.getMapView().getModel().isOnlineMode());
		assertTrue(menu.findItem(R.id.menu_download_map).isVisible());
		assertFalse(menu.findItem(R.id.menu_render_theme).isVisible());
		assertFalse(menu.findItem(R.id.menu_search_poi).isVisible());
	}

	@Test
	public void settingsStoresPrefsAndOpensSettingsForRequest14() {
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));

		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(NormeLiaActivity.REQUEST_SETTINGS, started.requestCode);
		// without the snapshot every stored key would count as changed
		assertFalse(Preferences.getInstance().prefChanged("appDirPath"));
	}
}
