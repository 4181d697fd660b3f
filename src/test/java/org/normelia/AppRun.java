package org.normelia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.normelia.executors.SharedQueue;
import org.normelia.prefs.Preferences;
import org.normelia.stubs.StubServer;
import org.normelia.util.Helper;
import org.normelia.views.statistics.StatisticsContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a run: the stand-in server for the outside hosts, the online map sources
 * pointing at it, the launcher activity, the GL thread's callbacks (Robolectric's GL thread never
 * gets a surface) and the wait for the load queue. Used by the start class and the tests.
 */
public class AppRun {

  public final File serverRoot;
  public final StubServer server;
  public ActivityController<NormeLiaActivity> controller;
  public NormeLiaActivity activity;
  public MapSurfaceRendererES renderer;

  private AppRun() throws Exception {
    // a fresh start: Robolectric keeps the app's static singletons between the tests of a class,
    // and the preferences one would keep the previous test's context and folders
    Field instance = Preferences.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // and the previous screens' stats observers and location receivers would take this test's fixes
    StatisticsContext.getInstance().deleteObservers();
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);

    serverRoot = Files.createTempDirectory("normelia-hosts").toFile();
    server = StubServer.start(serverRoot, 0);
    // the elevation and geo names hosts are hard-coded: reach them through the proxy settings
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
  }

  /** Starts the server and writes <appDir>/online_maps.xml with two sources on it; no activity yet. */
  public static AppRun prepare() throws Exception {
    AppRun run = new AppRun();
    String url = "http://127.0.0.1:" + run.server.getPort();
    try (Writer w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "online_maps.xml"))) {
      w.write("<maps version=\"1\">\n"
          + "  <map name=\"Local\" minZoom=\"0\" maxZoom=\"18\" tileExt=\"png\">\n"
          + "    <url>" + url + "/local/{$z}/{$x}/{$y}.png</url>\n  </map>\n"
          + "  <map name=\"Local Topo\" minZoom=\"5\" maxZoom=\"12\" tileExt=\"png\">\n"
          + "    <url>" + url + "/topo/{$z}/{$x}/{$y}.png</url>\n  </map>\n"
          + "</maps>\n");
    }
    return run;
  }

  /** prepare() and launch(intent). */
  public static AppRun start(Intent intent) throws Exception {
    return prepare().launch(intent);
  }

  /** Starts the launcher activity, makes its GL surface and waits for the first load. */
  public AppRun launch(Intent intent) throws Exception {
    // Robolectric's native graphics set up their JNI class references on first use, and abort
    // the JVM when that is a loader thread: use them here first (no effect in legacy mode)
    File png = new File(serverRoot, "first.png");
    Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    BitmapFactory.decodeFile(png.getPath());
    bitmap.copyPixelsToBuffer(ByteBuffer.allocate(4));

    controller = Robolectric.buildActivity(NormeLiaActivity.class, intent).setup();
    activity = controller.get();
    renderer = (MapSurfaceRendererES) activity.getMapView().getRenderer();
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, 480, 800);
    renderer.onDrawFrame(null);
    return waitLoaded();
  }

  /** Runs the main looper and draws frames until the shared load queue has ended (60 s at most). */
  public AppRun waitLoaded() throws InterruptedException {
    ShadowLooper.idleMainLooper();
    for (int i = 0; i < 600 && SharedQueue.isRunning(); i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
      renderer.onDrawFrame(null);
    }
    ShadowLooper.idleMainLooper();
    renderer.onDrawFrame(null);
    return this;
  }

  /** The options menu as the action bar would build and prepare it. */
  public Menu menu() {
    Menu menu = new PopupMenu(activity, activity.getMapView()).getMenu();
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  /** Selects a menu entry as the user would. */
  public boolean select(int itemId) {
    boolean handled = activity.onOptionsItemSelected(menu().findItem(itemId));
    ShadowLooper.idleMainLooper();
    return handled;
  }

  public void stop() {
    server.stop();
    Helper.deleteRecursive(serverRoot);
  }
}
