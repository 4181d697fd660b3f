/*
 * Starts the app through AppRun and prints a plain-text picture of its screen: the visible menu
 * tree, the stats panel texts, and the map name, tile source, position, zoom and tile load count.
 * The geo system property, when set, turns the start into a geo: view intent. The app is stopped
 * in a finally block, so it stops even when a lookup throws; print walks submenus recursively.
 */
package org.normelia;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.LoadedTiles;
import org.normelia.objects.MapSurface;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app under Robolectric against the stand-in hosts and
 * prints what the screen holds. Optional: -Dgeo=45.83,11.77?z=13 starts it with a geo: intent.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void run() throws Exception {
    String geo = System.getProperty("geo");
    // An unset or empty property gives a plain main intent; otherwise the property is the part
    // after geo:, so 45.83,11.77?z=13 becomes the URI geo:45.83,11.77?z=13.
    Intent intent = geo == null || geo.isEmpty()
        ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geo));
    AppRun app = AppRun.start(intent);
    try {
      System.out.println("== menu");
      print(app.menu(), "  ");

      System.out.println("== stats panel");
      ViewGroup stats = app.activity.findViewById(R.id.stats_group);
      for (int i = 0; i < stats.getChildCount(); i++) {
        if (stats.getChildAt(i) instanceof TextView) {
          System.out.println("  " + ((TextView) stats.getChildAt(i)).getText());
        }
      }

      MapSurface surface = app.activity.getMapView().getModel();
      GPoint pos = surface.getCurrentPos();
      System.out.println("== map " + surface.getMapDir().getName() + ", source " + surface.getTileSource().name());
      System.out.println("  position " + pos.getLatitude() + ", " + pos.getLongitude() + ", zoom " + surface.getZoomLevel());
      System.out.println("  tiles loaded " + LoadedTiles.count(surface) + " of " + surface.getMapTiles().size());
    } finally {
      app.stop();
    }
  }

  private static void print(Menu menu, String indent) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Hidden items are skipped together with their submenus, disabled ones are still listed and
      // marked, and each submenu level indents two more spaces.
      if (item.isVisible()) {
        System.out.println(indent + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
        if (item.hasSubMenu()) {
          print(item.getSubMenu(), indent + "  ");
        }
      }
    }
  }
}
