/*
 * Drives the map source menu entries through the same path each time. An entry starts a list or
 * download activity for a result; the test builds that activity from the started intent, answers
 * it and forwards its result to the main activity. choose does this for single-choice lists, and
 * nextStarted skips the storage permission request. The tests cover switching online source,
 * downloading an area and opening it offline, opening a tile folder map after a map file that
 * fails, and searching POIs. openArea builds a small mapsforge map and its POI database before
 * launch and opens that map, so POI search has data to query.
 */
package org.normelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.poi.storage.DbConstants;
import org.normelia.objects.GPoint;
import org.normelia.objects.LoadedTiles;
import org.normelia.objects.MapSurface;
import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Online sources, offline tile folders and mapsforge maps, POI search and downloading a map area,
 * each driven from the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSourcesTest {

  @Test
  public void onlineSourceReloadsItsTilesWithTheZoomClampedToItsRange() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      MapSurface s = app.renderer.getMapSurface();
      // The app starts at zoom level 14.
      assertEquals(14, s.getZoomLevel());
      app.select(R.id.menu_maps_online);
      choose(app, NormeLiaActivity.REQUEST_LOAD_ONL_MAP, new String[] {"Local", "Local Topo"}, "Local Topo");
      app.waitLoaded();

      assertEquals("Local Topo", s.getTileSourceName());
      // After switching to Local Topo the zoom is 12, with 36 tiles loaded and six entries in the
      // source's level-12 cache folder.
      assertEquals(12, s.getZoomLevel());
      assertEquals(36, LoadedTiles.count(s));
      assertEquals(6, new File(FilePaths.getCacheDir(), "Live Map/Local Topo/12").list().length);
    } finally {
      app.stop();
    }
  }

  @Test
  public void downloadedAreaIsFetchedFromTheServerAndShownOffline() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo network = cm.getActiveNetworkInfo();
      shadowOf(cm).setActiveNetworkInfo(null);
      app.select(R.id.menu_download_map);
      // Without a network the entry shows a toast and starts no activity, so nextStarted returns
      // null.
      assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
      assertNull(nextStarted(app));
      shadowOf(cm).setActiveNetworkInfo(network);

      app.select(R.id.menu_download_map);
      IntentForResult req = nextStarted(app);
      assertEquals(NormeLiaActivity.REQUEST_DW_MAP, req.requestCode);
      // the surface travels as a Parcelable, as between processes
      Parcel p = Parcel.obtain();
      // Writing the intent to a parcel and reading it back from position 0 makes its extras go
      // through the same marshalling as across processes.
      req.intent.writeToParcel(p, 0);
      p.setDataPosition(0);
      DownloadMapActivity dwl = Robolectric.buildActivity(DownloadMapActivity.class,
          Intent.CREATOR.createFromParcel(p)).setup().get();
      LinearLayout levels = dwl.findViewById(R.id.levels);
      // Four levels from the current zoom 14 up to 17 are offered.
      assertEquals(4, levels.getChildCount());
      for (int i = 0; i < 4; i++) {
        CheckBox cb = (CheckBox) levels.getChildAt(i);
        assertTrue(cb.getText().toString().endsWith(" " + (14 + i)));
        assertEquals(i < 3, cb.isChecked()); // the fourth level is offered unchecked
      }
      ((CheckBox) levels.getChildAt(1)).setChecked(false);
      ((CheckBox) levels.getChildAt(2)).setChecked(false);

      // Only level 14 is left checked; pressing start before a name is entered only shows a toast.
      dwl.startDownloadMap(null);
      assertEquals("Enter a map name.", ShadowToast.getTextOfLatestToast());
      EditText name = dwl.findViewById(R.id.mapNameFld);
      name.setText("Area");
      dwl.startDownloadMap(null);
      // Polls for up to 300 × 100 ms = 30 s, idling the main looper so the finished toast can
      // appear.
      for (int i = 0; i < 300 && !"Download finished.".equals(ShadowToast.getTextOfLatestToast()); i++) {
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
      }
      assertEquals(6, new File(FilePaths.getMapsDir(), "Area/Local/14").list().length);

      // A second start with the same name asks before replacing the existing map.
      dwl.startDownloadMap(null);
      assertEquals("A map with this name exists. Replace it?",
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

      dwl.goToMap(null);
      // Hands the download screen's result and intent to the main activity, which opens the
      // downloaded map offline.
      shadowOf(app.activity).receiveResult(req.intent, shadowOf(dwl).getResultCode(), shadowOf(dwl).getResultIntent());
      app.waitLoaded();
      MapSurface s = app.renderer.getMapSurface();
      assertEquals("Area", s.getMapDir().getName());
      assertFalse(s.isOnlineMode());
      assertEquals(36, LoadedTiles.count(s));
    } finally {
      app.stop();
    }
  }

  @Test
  public void tileFolderMapIsCentredOnItsRange() throws Exception {
    // prepare before launch lets the tile folders and the bad map file exist when the app starts.
    AppRun app = AppRun.prepare();
    try {
      File maps = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps");
      // tiles 13/4350-4352/2900-2902, around 46.5 N 11.2 E, away from the start position
      Bitmap png = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
      // A 3 × 3 block of tiles at level 13, columns 4350–4352 and rows 2900–2902.
      for (int x = 4350; x <= 4352; x++) {
        File col = new File(maps, "Valley/Topo/13/" + x);
        col.mkdirs();
        for (int y = 2900; y <= 2902; y++) {
          try (FileOutputStream out = new FileOutputStream(new File(col, y + ".png.tile"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
          }
        }
      }
      // A map file whose contents are not a map, used to check the refusal message.
      Files.write(new File(maps, "bad.map").toPath(), "not a map".getBytes());
      app.launch(new Intent(Intent.ACTION_MAIN));

      app.select(R.id.menu_maps_offline);
      choose(app, NormeLiaActivity.REQUEST_LOAD_OFF_MAP, new String[] {"Valley", "bad.map"}, "bad.map");
      assertEquals("bad.map is not a valid map.",
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
      // the online map, its source and menu stay, and are what exit saves for the next start
      MapSurface s = app.renderer.getMapSurface();
      // The failed load leaves online mode, the source and the download entry as they were.
      assertTrue(s.isOnlineMode());
      assertEquals("Local", s.getTileSourceName());
      assertTrue(app.menu().findItem(R.id.menu_download_map).isVisible());
      app.activity.savePrefs();
      // Saving preferences stores the online map name, so the failed map is not what the next
      // start opens.
      assertEquals("Live Map", Preferences.getInstance().getString("mapName", null));

      app.select(R.id.menu_maps_offline);
      choose(app, NormeLiaActivity.REQUEST_LOAD_OFF_MAP, new String[] {"Valley", "bad.map"}, "Valley");
      app.waitLoaded();
      assertFalse(s.isOnlineMode());
      assertEquals(13, s.getZoomLevel());
      // The folder map opens at its only level, 13, with nine tiles loaded.
      assertEquals(9, LoadedTiles.count(s));
      // the middle of the range: the tiles widened by one tile on each side
      GPoint pos = s.getCurrentPos();
      // Widening rows 2900–2902 by one gives 2899–2903, whose southern edge is the northern edge
      // of row 2904; the centre is the midpoint of those edge latitudes.
      assertEquals((MercatorProjection.tileYToLatitude(2899, (byte) 13)
          + MercatorProjection.tileYToLatitude(2904, (byte) 13)) / 2, pos.getLatitude(), 1e-4);
      // Columns 4350–4352 widen to 4349–4353, ending at the western edge of column 4354; the
      // centre is the midpoint of those edge longitudes.
      assertEquals((MercatorProjection.tileXToLongitude(4349, (byte) 13)
          + MercatorProjection.tileXToLongitude(4354, (byte) 13)) / 2, pos.getLongitude(), 1e-4);
      // The download entry is hidden while an offline map is shown.
      assertFalse(app.menu().findItem(R.id.menu_download_map).isVisible());
    } finally {
      app.stop();
    }
  }

  @Test
  public void poiSearchMovesTheMapToTheChosenPoint() throws Exception {
    AppRun app = openArea();
    try {
      assertTrue(app.menu().findItem(R.id.menu_search_poi).isVisible());
      AlertDialog results = searchPoi(app, "Mill");
      // The search for Mill finds two of the three POIs; the second lists its other tag in
      // parentheses after its name.
      assertArrayEquals(new CharSequence[] {"Mill", "Old Mill (amenity=cafe)"}, shadowOf(results).getItems());
      shadowOf(results).clickOnItem(1);
      app.waitLoaded();
      GPoint pos = app.renderer.getMapSurface().getCurrentPos();
      // Choosing item 1 moves the map to Old Mill's point, 46.49 N 11.31 E.
      assertEquals(46.49, pos.getLatitude(), 1e-4);
      assertEquals(11.31, pos.getLongitude(), 1e-4);

      // A search with no match shows no result list, only a toast.
      assertNull(searchPoi(app, "Castle"));
      assertEquals(app.activity.getString(R.string.no_poi_found), ShadowToast.getTextOfLatestToast());
    } finally {
      app.stop();
    }
  }

  /** Types text into the search dialog, presses search and returns the result list (null: none shown). */
  private static AlertDialog searchPoi(AppRun app, String text) {
    app.select(R.id.menu_search_poi);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
    // If the latest dialog is still the search dialog, no result list opened, and the method
    // returns null.
    return results == dialog ? null : results;
  }

  /** Starts the app with maps/area.map and area.poi (46.48-46.52 N, 11.30-11.36 E) and opens that map. */
  static AppRun openArea() throws Exception {
    AppRun app = AppRun.prepare();
    File maps = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps");
    maps.mkdirs();
    writeMapFile(new File(maps, "area.map"), 46.48, 11.30, 46.52, 11.36);
    // The POI database sits beside the map with the same base name; the schema comes from
    // mapsforge's own create statements.
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(maps, "area.poi"), null);
    for (String sql : new String[] {DbConstants.CREATE_CATEGORIES_STATEMENT, DbConstants.CREATE_DATA_STATEMENT,
        DbConstants.CREATE_CATEGORY_MAP_STATEMENT, DbConstants.CREATE_INDEX_STATEMENT,
        DbConstants.CREATE_METADATA_STATEMENT}) {
      db.execSQL(sql);
    }
    // Category 0 Amenities has category 1 root as parent; the root has none.
    db.execSQL("INSERT INTO poi_categories VALUES (0, 'Amenities', 1), (1, 'root', NULL)");
    db.execSQL("INSERT INTO metadata VALUES ('bounds', '46.48,11.30,46.52,11.36')");
    // Each POI is an id, a latitude, a longitude and its tags, with tags separated by a carriage
    // return.
    Object[][] pois = {{1, 46.51, 11.34, "name=Mill"}, {2, 46.49, 11.31, "name=Old Mill\ramenity=cafe"},
        {3, 46.50, 11.32, "name=Church"}};
    for (Object[] poi : pois) {
      // Each POI goes into the spatial index, the tag data and the category map, always under
      // category 0.
      db.execSQL("INSERT INTO poi_index VALUES (?, ?, ?)", new Object[] {poi[0], poi[1], poi[2]});
      db.execSQL("INSERT INTO poi_data VALUES (?, ?)", new Object[] {poi[0], poi[3]});
      db.execSQL("INSERT INTO poi_category_map VALUES (?, 0)", new Object[] {poi[0]});
    }
    // The database is closed before launch so the app opens a completed file.
    db.close();
    app.launch(new Intent(Intent.ACTION_MAIN));
    app.select(R.id.menu_maps_offline);
    // Opening area.map through the offline list leaves the app on that map before it is returned.
    choose(app, NormeLiaActivity.REQUEST_LOAD_OFF_MAP, new String[] {"area.map"}, "area.map");
    app.waitLoaded();
    return app;
  }

  /** The next activity started for a result, past the storage permission request (101). */
  private static IntentForResult nextStarted(AppRun app) {
    // Loops past permission requests with code 101; returns null when nothing else was started.
    IntentForResult req;
    do {
      req = shadowOf(app.activity).getNextStartedActivityForResult();
    } while (req != null && req.requestCode == 101);
    return req;
  }

  /** Checks the list a menu entry opened and answers it by choosing item, as ListSgSelItemsActivity does. */
  static void choose(AppRun app, int request, String[] items, String item) {
    // Fails when the entry started another request or offered other items.
    IntentForResult req = nextStarted(app);
    assertEquals(request, req.requestCode);
    assertArrayEquals(items, req.intent.getStringArrayExtra("listItems"));
    ListSgSelItemsActivity list = Robolectric.buildActivity(ListSgSelItemsActivity.class, req.intent).setup().get();
    // The click uses the item's index in items; an item not in the list gives index -1.
    int pos = Arrays.asList(items).indexOf(item);
    list.getListView().performItemClick(null, pos, pos);
    // Forwards the list's result to the main activity, then idles so the choice is acted on.
    shadowOf(app.activity).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    ShadowLooper.idleMainLooper();
  }

  /**
   * A mapsforge map file (format 3) over the box: one sub-file, base zoom 14 for levels 0-21,
   * whose tiles are all empty (every index entry points at the end of the sub-file).
   */
  private static void writeMapFile(File f, double minLat, double minLon, double maxLat, double maxLon)
      throws IOException {
    // Tile columns at zoom 14 across the box, counting both end tiles.
    long cols = MercatorProjection.longitudeToTileX(maxLon, (byte) 14) - MercatorProjection.longitudeToTileX(minLon, (byte) 14) + 1;
    // Tile Y grows southward, so the southern latitude gives the larger row number.
    long rows = MercatorProjection.latitudeToTileY(minLat, (byte) 14) - MercatorProjection.latitudeToTileY(maxLat, (byte) 14) + 1;
    // Each tile has a 5-byte index entry: one byte and one int.
    int index = (int) (cols * rows * 5);
    try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
      // The 20-byte magic text is followed by a 4-byte header length, so the header ends at 20 + 4
      // + 72 = 96.
      d.writeBytes("mapsforge binary OSM");
      d.writeInt(72); // rest of the header
      d.writeInt(3); // format version
      // The file ends right after the index, at 96 + index bytes.
      d.writeLong(96 + index); // file size
      d.writeLong(System.currentTimeMillis());
      for (double v : new double[] {minLat, minLon, maxLat, maxLon}) {
        // Box corners are stored as integer microdegrees, for example 46.48 as 46480000.
        d.writeInt((int) Math.round(v * 1e6));
      }
      d.writeShort(256); // tile size
      // Length of the projection name that follows, "Mercator" being 8 characters.
      d.writeByte(8);
      d.writeBytes("Mercator");
      d.writeByte(0); // no optional fields
      // Four zero bytes: a zero POI tag count and a zero way tag count, two bytes each.
      d.writeInt(0); // no POI tags, no way tags
      // The first byte is the number of zoom intervals, here 1.
      d.write(new byte[] {1, 14, 0, 21}); // one zoom interval: base, min, max
      // The sub-file starts directly after the 96-byte header.
      d.writeLong(96); // sub-file start
      d.writeLong(index); // sub-file size
      for (int i = 0; i < index / 5; i++) {
        d.writeByte(0);
        // Every entry points at offset index, the end of the sub-file, so every tile holds no
        // data.
        d.writeInt(index);
      }
    }
  }
}
