package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.prefs.Preferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSrvHandlerTest {
	private NormeLiaActivity activity;

	@Before
	public void setUp() {
		// bindService then creates the real LocationService and delivers its binder
		System.setProperty("robolectric.bindRealServices", "true");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = Robolectric.buildActivity(NormeLiaActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.bindRealServices");
	}

	private Menu newMenu() {
		Menu menu = new PopupMenu(activity, activity.getMapView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void gpsOnAndOffFromTheMenuReachTheServiceAndSwapTheEntries() {
		LocationSrvHandler handler = activity.getMapView().getController().getLocationHandler();
		assertFalse(handler.isLocationEnabled());

		activity.onOptionsItemSelected(newMenu().findItem(R.id.menu_gps_on));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Preferences.getInstance().getStateLocService());
		assertTrue(handler.isLocationEnabled());
		Menu menu = newMenu();
		assertTrue(menu.findItem(R.id.menu_gps_off).isVisible());
		assertFalse(menu.findItem(R.id.menu_gps_on).isVisible());

		activity.onOptionsItemSelected(menu.findItem(R.id.menu_gps_off));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Preferences.getInstance().getStateLocService());
		assertFalse(handler.isLocationEnabled());
	}

	@Test
	public void requestsMadeBeforeTheConnectionAreSentOnConnect() {
		LocationSrvHandler handler = new LocationSrvHandler(activity);
		handler.startLocationUpdates();
		handler.bindService();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(handler.isLocationEnabled());
		handler.unbindService();
	}
}
