/*
 * Checks the import menu entry end to end: a file chosen through the system document picker is
 * copied into the folder its kind belongs to, and the map is then redrawn. Each import goes
 * through importFile, which presses the entry and its dialog and stands in for the document
 * provider with a shadow content resolver. It then delivers the picker's result and waits for the
 * finished toast. file builds the inputs in a temporary folder, plain or as a one-entry zip. The
 * test first checks that the entry is refused without a network. It then imports six files and
 * checks where each one ends up. Last, it waits until the imported elevation shows as relief in
 * the map's mesh.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.normelia.util.FilePaths;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job: files chosen in the system file picker land in their folders and the map is redrawn. */
@RunWith(RobolectricTestRunner.class)
public class ImportDataTest {

  /**
   * JUnit gives each test a fresh temporary folder and deletes it afterwards, so the files built
   * here do not outlive the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The import entry, its dialog's import button, the picker's answer f, then the import's end. */
  private static void importFile(AppRun app, File f) throws Exception {
    app.select(R.id.menu_import_data);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted on the main looper, so the picker request exists before it is
    // read.
    ShadowLooper.idleMainLooper();
    // Skips a storage permission request (code 101) if one was started first.
    IntentForResult picker = ImportOziMapTest.nextStarted(app);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals(20, picker.requestCode);
    // the document provider's part: a display name and the file's stream
    Uri uri = Uri.parse("content://org.example.documents/document/" + f.getName().hashCode());
    ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
    // The cursor answers a query for the display name: that column is 0, any other column is -1,
    // and getString returns the file name for every column.
    resolver.setCursor(uri, new BaseCursor() {
      @Override public int getColumnIndex(String column) {
        return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
      }
      @Override public boolean moveToFirst() {
        return true;
      }
      @Override public String getString(int column) {
        return f.getName();
      }
      @Override public void close() {
      }
    });
    // The content resolver gives this stream to the app when it opens the URI, so the app reads
    // the bytes of f.
    resolver.registerInputStream(uri, new FileInputStream(f));
    // Clearing the toasts makes the loop below wait for this import's finished message, not one
    // left over from an earlier import.
    ShadowToast.reset();
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    String done = app.activity.getString(R.string.lbl_warn_import3);
    // Polls for up to 300 × 100 ms = 30 s. The main looper is idled on each pass so that what the
    // import thread posts can show its toast.
    for (int i = 0; i < 300 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    // The file name is the failure message, so a timeout shows which import did not finish.
    assertEquals(f.getName(), done, ShadowToast.getTextOfLatestToast());
    app.waitLoaded();
  }

  /** A file named name holding text, or a zip holding one entry of that text when entry is given. */
  private File file(String name, String entry, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    try (OutputStream out = entry == null ? new FileOutputStream(f) : new ZipOutputStream(new FileOutputStream(f))) {
      if (entry != null) {
        ((ZipOutputStream) out).putNextEntry(new ZipEntry(entry));
      }
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return f;
  }

  @Test
  public void importedFilesLandInTheirFoldersAndTheMapIsRedrawn() throws Exception {
    AppRun app = AppRun.start(new Intent(Intent.ACTION_MAIN));
    try {
      // refused without network, even for local files
      ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo network = cm.getActiveNetworkInfo();
      shadowOf(cm).setActiveNetworkInfo(null);
      app.select(R.id.menu_import_data);
      // With no active network the entry only shows a toast and opens no dialog.
      assertEquals(app.activity.getString(R.string.i_conn_not_av), ShadowToast.getTextOfLatestToast());
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      shadowOf(cm).setActiveNetworkInfo(network);

      File hgt = new File(tmp.getRoot(), "N45E011.hgt");
      try (FileOutputStream out = new FileOutputStream(hgt)) {
        ElevationTest.writeHgt(out);
      }
      // One file of each kind: a track, a mapsforge map, the online maps list, an elevation file,
      // and two zips, one of tiles and one of elevation.
      File[] files = {file("walk.gpx", null, "<gpx/>"), file("area.map", null, "map"),
          file("online_maps.xml", null, "<maps version=\"2\"/>"), hgt,
          file("tiles.zip", "Imported/Local/14/8727/5838.png.tile", "png"),
          file("dem.zip", "dem3/N46E011.hgt", "hgt")};
      for (File f : files) {
        importFile(app, f);
      }

      assertTrue(new File(FilePaths.getTrackDir(), "walk.gpx").exists());
      assertTrue(new File(FilePaths.getMapsDir(), "area.map").exists());
      assertEquals("<maps version=\"2\"/>", new String(Files.readAllBytes(new File(FilePaths.getAppDir(), "online_maps.xml").toPath()), StandardCharsets.UTF_8));
      // The copied elevation file must keep the full length of the file written above.
      assertEquals(2884802, new File(FilePaths.getSrtmDir(), "N45E011.hgt").length());
      // a zip of tiles keeps its paths under maps/, one of elevation is unpacked flat into srtm/
      assertTrue(new File(FilePaths.getMapsDir(), "Imported/Local/14/8727/5838.png.tile").exists());
      assertFalse(new File(FilePaths.getMapsDir(), "tiles.zip").exists());
      assertTrue(new File(FilePaths.getSrtmDir(), "N46E011.hgt").exists());
      assertFalse(new File(FilePaths.getSrtmDir(), "dem.zip").exists());
      // redrawn: the imported heights of the position are in the map's mesh
      for (int i = 0; i < 100 && ElevationTest.relief(app.renderer.getMapSurface()) == 0; i++) {
        Thread.sleep(100);
        app.waitLoaded();
      }
      assertTrue(ElevationTest.relief(app.renderer.getMapSurface()) > 10);
    } finally {
      app.stop();
    }
  }
}
