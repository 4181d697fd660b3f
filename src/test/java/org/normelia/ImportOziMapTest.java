package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.maps.util.MapLoaderTest;
import org.normelia.objects.GPoint;
import org.normelia.objects.LoadedTiles;
import org.normelia.objects.MapSurface;
import org.normelia.util.FilePaths;
import org.normelia.util.TileSystem;
import org.normelia.util.filechooser.FileChooserDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job: an Ozi map imported from imports/ is cut into levels 1-3 and shown where its calibration puts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportOziMapTest {

  /** Waits for the import thread to enable the start button again. */
  private static void waitImport(ImportOziMapActivity ozi) throws InterruptedException {
    ozi.startImportMap(null);
    for (int i = 0; i < 600 && !ozi.findViewById(R.id.startImpBtn).isEnabled(); i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    ShadowLooper.idleMainLooper();
  }

  /** The next activity started for a result, past the storage permission request (101). */
  static IntentForResult nextStarted(AppRun app) {
    IntentForResult started;
    do {
      started = shadowOf(app.activity).getNextStartedActivityForResult();
    } while (started.requestCode == 101);
    return started;
  }

  /** The tiles of all levels in a map's folder. */
  private static long tiles(File ozimaps) throws IOException {
    try (Stream<Path> files = Files.walk(ozimaps.toPath())) {
      return files.filter(f -> f.toString().endsWith(".png.tile")).count();
    }
  }

  @Test
  public void chosenOziMapIsCutIntoLevelsAndShownByItsCalibration() throws Exception {
    // start outside the calibrated area: loading the map centres on it
    AppRun app = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:46.5,12.5")));
    try {
      File imports = FilePaths.getImportsDir();
      try (FileOutputStream os = new FileOutputStream(new File(imports, "TestMap.png"))) {
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
      }
      File mapFile = MapLoaderTest.writeMap(imports, MapLoaderTest.CORNERS);
      app.select(R.id.menu_import_ozi);
      Intent started = nextStarted(app).intent;
      assertEquals(ImportOziMapActivity.class.getName(), started.getComponent().getClassName());
      ImportOziMapActivity ozi = Robolectric.buildActivity(ImportOziMapActivity.class, started).setup().get();

      // a typed .map that can't be read gives its message
      TextView path = ozi.findViewById(R.id.oziPath);
      path.setText(new File(imports, "missing.map").getPath());
      waitImport(ozi);
      String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
      assertTrue(msg, msg.contains("missing.map"));

      // the file chooser offers the .map of imports/
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      ozi.selectOziMap(null);
      ShadowLooper.idleMainLooper();
      FileChooserDialog chooser = (FileChooserDialog) ozi.getSupportFragmentManager().getFragments().get(0);
      RecyclerView rv = chooser.getDialog().findViewById(R.id.items_recyclerview);
      rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      rv.layout(0, 0, 480, 800);
      assertEquals(1, rv.getChildCount());
      rv.getChildAt(0).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals(mapFile.getPath(), path.getText().toString());
      waitImport(ozi);

      // 600x400 px: level 1 has 3x2 tiles, levels 2 and 3 (decoded at 1/2, 1/3) 2x1 and 1x1; edge
      // tiles are padded to 256 px. Decoded here on the main thread before the map's loader
      // threads: Robolectric's native runtime sets up its JNI class references on first use.
      File ozimaps = new File(FilePaths.getMapsDir(), "TestMap/Ozi");
      assertTrue(new File(FilePaths.getMapsDir(), "TestMap/TestMap.map").exists());
      for (String tile : new String[] {"1/2/1", "1/1/1", "2/1/0", "3/0/0"}) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(ozimaps, tile + ".png.tile").getPath(), o);
        assertEquals(tile, 256, o.outWidth);
        assertEquals(tile, 256, o.outHeight);
      }
      assertEquals(6 + 2 + 1, tiles(ozimaps));
      assertEquals("Import finished.", ShadowToast.getTextOfLatestToast());

      // a scan that ends on tile edges (512x384 px): 2x2, 1x1 and 1x1 tiles, no empty edge ones
      try (FileOutputStream os = new FileOutputStream(new File(imports, "EdgeMap.png"))) {
        Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
      }
      File edgeMap = new File(imports, "EdgeMap.map");
      Files.write(edgeMap.toPath(), new String(Files.readAllBytes(mapFile.toPath()))
          .replace("TestMap", "EdgeMap").replace("600,400", "512,384").getBytes());
      path.setText(edgeMap.getPath());
      ShadowToast.reset();
      waitImport(ozi);
      assertEquals("Import finished.", ShadowToast.getTextOfLatestToast());
      assertEquals(4 + 1 + 1, tiles(new File(FilePaths.getMapsDir(), "EdgeMap/Ozi")));

      app.select(R.id.menu_maps_offline);
      IntentForResult list = nextStarted(app);
      assertEquals(NormeLiaActivity.REQUEST_LOAD_OFF_MAP, list.requestCode);
      shadowOf(app.activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("selItem", "TestMap"));
      app.waitLoaded();
      MapSurface surface = app.renderer.getMapSurface();
      assertEquals("OZI", TileSystem.getType());
      assertEquals(1, surface.getZoomLevel());
      GPoint pos = surface.getCurrentPos();
      assertTrue(pos.toString(), pos.getLatitude() > 45.8 && pos.getLatitude() < 45 + 50 / 60.0
          && pos.getLongitude() > 11.75 && pos.getLongitude() < 11 + 49 / 60.0);
      // the map's six level-1 tiles lie in the grid and are loaded
      assertEquals(6, LoadedTiles.count(surface));
    } finally {
      app.stop();
    }
  }
}
