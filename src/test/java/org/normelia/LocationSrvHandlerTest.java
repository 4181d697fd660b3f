/*
 * Checks that LocationSrvHandler keeps a request made before the service connection and sends it
 * once the connection is made. Setup turns on Robolectric's binding of real services and grants
 * both location permissions before the app starts. Teardown clears the property again.
 */
package org.normelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSrvHandlerTest {
	private AppRun app;

	@Before
	public void setUp() throws Exception {
		// bindService then creates the real LocationService and delivers its binder
		System.setProperty("robolectric.bindRealServices", "true");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app = AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.bindRealServices");
		app.stop();
	}

	@Test
	public void requestsMadeBeforeTheConnectionAreSentOnConnect() {
		LocationSrvHandler handler = new LocationSrvHandler(app.activity);
		// Updates are requested before binding, so no connection exists yet when the request is
		// made.
		handler.startLocationUpdates();
		handler.bindService();
		// Idling the main looper delivers the service connection, when the request is sent.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(handler.isLocationEnabled());
		handler.unbindService();
	}
}
