/*
 * Checks that the GPS menu entries start and stop location updates, that a simulated fix moves and
 * turns the map, and that the fix's values reach the stats panel. The first test turns GPS bearing
 * on before GPS, sends one fix and reads the map surface, the stats rows and the persisted service
 * state. It then turns GPS off and checks that the state goes back to 0 and the menu entries swap
 * back. The second test spaces fixes with the main looper's clock to check the average speed in
 * km/h. It then switches the unit to mph and checks that the average counts again from the next
 * fix.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.normelia.RecordTrackTest.assertToast;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapSurface;
import org.normelia.prefs.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Job 1: GPS on/off from the menu reaches LocationService (state persisted, entries swapped); its
 * fixes move the map, turn it when GPS bearing is chosen and fill the stats panel.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

  /**
   * Returns the texts of the stats panel's rows in screen order; it casts every child of the group
   * to TextView, so any other kind of child would throw ClassCastException.
   */
  static List<String> stats(NormeLiaActivity a) {
    LinearLayout group = a.findViewById(R.id.stats_group);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < group.getChildCount(); i++) {
      texts.add(((TextView) group.getChildAt(i)).getText().toString());
    }
    return texts;
  }

  @Test
  public void gpsOnMovesTurnsTheMapAndFillsTheStatsPanel() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    // Registers a magnetic field sensor with the shadow sensor manager before start, so the app
    // starts on a device that reports one.
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    // Writes the stat switches into the app's default preferences file with commit, which writes
    // synchronously, so they are in place before the activity reads them at start.
    ctx.getSharedPreferences("org.normelia_preferences", 0).edit()
        .putBoolean("statAltGps", true).putBoolean("statCrtSpeed", true).putBoolean("statAvSpeed", true).putBoolean("statGpsCoord", true)
        .commit();
    AppRun app = RecordTrackTest.startWithGps();
    try {
      assertTrue(app.menu().findItem(R.id.menu_view_mode).isVisible());
      app.select(R.id.menu_bearing_gps);
      // Choosing the GPS bearing entry is stored as the orientation value "bearing".
      assertEquals("bearing", Preferences.getInstance().getMapOrientation());

      app.select(R.id.menu_gps_on);
      assertToast(R.string.loc_upd_initiated, "");
      // While updates run, the menu shows the off entry in place of the on entry.
      assertTrue(app.menu().findItem(R.id.menu_gps_off).isVisible());

      LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLongitude(11.79);
      fix.setLatitude(45.84);
      fix.setAltitude(321);
      fix.setAccuracy(5);
      fix.setSpeed(2.5f);
      fix.setBearing(90);
      // The shadow location manager hands this fix to the listeners registered for the GPS
      // provider.
      shadowOf(lm).simulateLocation(fix);
      app.waitLoaded();

      MapSurface surface = app.renderer.getMapSurface();
      GPoint pos = surface.getCurrentPos();
      assertEquals(45.84, pos.getLatitude(), 0.001);
      assertEquals(11.79, pos.getLongitude(), 0.001);
      // GPS bearing: east (90°) turns the map by -π/2
      assertEquals(-Math.PI / 2, surface.getMapPersp().getmB(), 1e-4);
      // The speed row is 2.5 m/s × 3.6 = 9 km/h; with a single fix the length and the average are
      // still 0.
      assertEquals(Arrays.asList(" Alt: 0 m ", " Ag: 321 m ", " L: 0 km ", " S: 9 km/h ", " A: 0 km/h", " 3D ",
          " Lg: 11.79", " Lt: 45.84"), stats(app.activity));
      assertEquals(1, Preferences.getInstance().getStateLocService());

      app.select(R.id.menu_gps_off);
      assertToast(R.string.loc_upd_stopped, "");
      assertEquals(0, Preferences.getInstance().getStateLocService());
      assertTrue(app.menu().findItem(R.id.menu_gps_on).isVisible());
    } finally {
      app.stop();
    }
  }

  @Test
  public void averageSpeedIsTheDistanceSinceTheFirstFixOverItsTime() throws Exception {
    // Only the average speed row is switched on for this test.
    RuntimeEnvironment.getApplication().getSharedPreferences("org.normelia_preferences", 0).edit()
        .putBoolean("statAvSpeed", true).commit();
    AppRun app = RecordTrackTest.startWithGps();
    try {
      app.select(R.id.menu_gps_on);
      RecordTrackTest.fixes(app, 0, 1);
      // A first fix alone has no elapsed time yet, so the average shows 0.
      assertTrue(stats(app.activity).contains(" A: 0 km/h"));
      // fixes about 77.7 m and 10 s apart: 155.4 m in 20 s
      for (int i = 1; i < 3; i++) {
        // Advancing the main looper clock by 10 s before each next fix makes the elapsed time 20 s
        // over the three fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        RecordTrackTest.fixes(app, i, i + 1);
      }
      // 155.4 m / 20 s = 7.77 m/s, and 7.77 × 3.6 = 27.97 km/h.
      assertTrue(stats(app.activity).toString(), stats(app.activity).contains(" A: 27.97 km/h"));

      SettingsActivity s = SettingsTest.openSettings(app);
      SettingsTest.choose(s, "speedUm", "mph");
      SettingsTest.back(app, s);
      // Returning from settings shows the average at 0 in the new unit, and the next fix still
      // gives 0, so the average is measured again from fix 3.
      assertTrue(stats(app.activity).contains(" A: 0 mph"));
      RecordTrackTest.fixes(app, 3, 4);
      assertTrue(stats(app.activity).contains(" A: 0 mph"));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      RecordTrackTest.fixes(app, 4, 5);
      // 77.7 m in 5 s
      assertTrue(stats(app.activity).toString(), stats(app.activity).contains(" A: 34.76 mph"));
    } finally {
      app.stop();
    }
  }
}
