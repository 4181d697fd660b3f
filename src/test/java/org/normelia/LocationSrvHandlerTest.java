package org.normelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
