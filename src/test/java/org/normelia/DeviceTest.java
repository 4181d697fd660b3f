/*
 * Adds shadow accelerometer, magnetometer and barometer sensors before the app starts, then drives
 * the main screen through its menu and checks the map model's perspective and the toasts after
 * each step. Place search is tried first with no picker and then with a registered one, whose
 * result centres the map. The orientation entries are fed a location broadcast and then compass
 * readings. Last, the pressure stat is chosen in settings and the barometer's reading is looked
 * for in the stats text; send waits out the compass animation after each reading.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapPerspective;
import org.normelia.prefs.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 26, 20 and the pressure stat (4) on a device with a place picker, a compass and a
 * barometer.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

  @Test
  public void placeSearchViewModesAndPressure() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    ShadowSensorManager sm = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
    Sensor acc = sensor(sm, Sensor.TYPE_ACCELEROMETER);
    Sensor mag = sensor(sm, Sensor.TYPE_MAGNETIC_FIELD);
    Sensor baro = sensor(sm, Sensor.TYPE_PRESSURE);
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      NormeLiaActivity main = app.activity;

      // place search: refused without a picker; the picked place centres the map
      app.select(R.id.menu_search_place);
      // No activity resolves the picker intent yet, so the entry only shows this toast.
      assertEquals(main.getString(R.string.play_services_not_av), ShadowToast.getTextOfLatestToast());
      ResolveInfo picker = new ResolveInfo();
      picker.activityInfo = new ActivityInfo();
      picker.activityInfo.packageName = "places";
      picker.activityInfo.name = "places.Picker";
      // Registering a resolver for the picker intent makes the second selection start it for a
      // result.
      shadowOf(main.getPackageManager()).addResolveInfoForIntent(
          new Intent("com.google.android.gms.location.places.ui.PICK_PLACE"), picker);
      app.select(R.id.menu_search_place);
      IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
      assertEquals(NormeLiaActivity.REQUEST_PLACE_AUTOCOMPLETE, started.requestCode);
      // The result carries the place as latitude and longitude extras, and waitLoaded lets the map
      // settle on it before the position is read.
      shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
          new Intent().putExtra("latitude", 45.9).putExtra("longitude", 11.8));
      app.waitLoaded();
      GPoint pos = main.getMapView().getModel().getCurrentPos();
      assertEquals(45.9, pos.getLatitude(), 1e-3);
      assertEquals(11.8, pos.getLongitude(), 1e-3);

      // view modes
      IMapPerspective persp = main.getMapView().getModel().getMapPersp();
      assertTrue(app.menu().findItem(R.id.menu_view_mode).isVisible());
      app.select(R.id.menu_no_incl);
      assertEquals(-1.5706964f, persp.getmA(), 1e-6);
      assertEquals(main.getString(R.string.map_with_no_inclination), ShadowToast.getTextOfLatestToast());

      app.select(R.id.menu_bearing_gps);
      assertEquals("bearing", Preferences.getInstance().getMapOrientation());
      LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("location").putExtra("longitude", 11.8)
          .putExtra("latitude", 45.9).putExtra("altitude", 300.0).putExtra("speed", 1f).putExtra("bearing", 90f));
      app.waitLoaded();
      // A bearing of 90 degrees gives mB = -π/2: mB is the bearing in radians with its sign
      // reversed.
      assertEquals("heading east", -Math.PI / 2, persp.getmB(), 1e-4);

      app.select(R.id.menu_north);
      assertEquals("north_up", Preferences.getInstance().getMapOrientation());
      assertEquals(0, persp.getmB(), 0);
      assertEquals(main.getString(R.string.default_o), ShadowToast.getTextOfLatestToast());

      // compass: the phone's top points east (magnetic north along -x), the map turns as for the GPS
      app.select(R.id.menu_bearing_compass);
      assertEquals(main.getString(R.string.start_bearing), ShadowToast.getTextOfLatestToast());
      // Gravity along +z means the phone lies flat, face up.
      send(sm, acc, 0, 0, 9.81f);
      send(sm, mag, -20, 0, -40);
      assertEquals(-Math.PI / 2, persp.getmB(), 1e-4);
      // then south-west: the turn crosses +-180 degrees ("mB1")
      send(sm, mag, 14.142f, -14.142f, -40);
      // 14.142 is 20/√2, so the horizontal field keeps the strength 20 of the first reading; the
      // wider tolerance covers that rounding.
      assertEquals(3 * Math.PI / 4, persp.getmB(), 1e-3);

      // pressure: the stat can be chosen only with a barometer, and then shows its readings
      SettingsActivity s = SettingsTest.openSettings(app);
      // The entry is enabled because a barometer sensor was added before the app started.
      assertTrue(s.findPreference("statPressure").isEnabled());
      SettingsTest.click(s, "statPressure");
      SettingsTest.back(app, s);
      send(sm, baro, 1013.25f);
      String stats = SettingsTest.statsText(main);
      // 1013.25 hPa, one standard atmosphere, shows as 760 mmHg.
      assertTrue(stats, stats.contains(" P: 760 mmH"));
    } finally {
      app.stop();
    }
  }

  private static Sensor sensor(ShadowSensorManager sm, int type) {
    Sensor s = ShadowSensor.newInstance(type);
    // addSensor makes the sensor manager report this sensor for its type.
    sm.addSensor(s);
    return s;
  }

  /** A reading, and the time the compass animation (2 s) needs. */
  private static void send(ShadowSensorManager sm, Sensor sensor, float... values) {
    sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    // Advancing the main looper by 2.5 s runs the whole 2 s animation, so mB holds its final value
    // when it is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
  }
}
