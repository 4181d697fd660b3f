/*
 * Runs PrepElevFileTask for three points and checks the progress dialog messages the tasks show.
 * For each point the test first creates the .hgt file that ElevFileCecker names in the SRTM
 * directory. It then starts the task and polls isFinished every 10 ms for up to 500 rounds, about
 * five seconds, before asserting that the task ended.
 */
package org.normelia.executors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapRenderContext;
import org.normelia.prefs.Preferences;
import org.normelia.util.ElevFileCecker;
import org.normelia.util.FilePaths;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrepElevFileTaskTest {

	/**
	 * The task names the SRTM archive of the point in its progress message; a present .hgt
	 * file ends it before any download.
	 */
	@Test
	public void archiveNamesFollowTheFourDegreeBandsIncludingSixtyToSixtyEight() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Preferences.init(activity);
		FilePaths.initInstance(activity);
		File srtm = FilePaths.getSrtmDir();
		srtm.mkdirs();
		MapRenderContext renderContext = new MapRenderContext(activity, null);

		float[][] lonLat = {{6.5f, 45.5f}, {10.5f, 61.5f}, {10.5f, 65.5f}};
		for (float[] ll : lonLat) {
			GPoint pt = new GPoint(ll[0], ll[1]);
			new File(srtm, ElevFileCecker.getElevFileName(pt) + ".hgt").createNewFile();
			PrepElevFileTask task = new PrepElevFileTask(pt, renderContext);
			task.startTask();
			for (int i = 0; i < 500 && !task.isFinished(); i++) {
				Thread.sleep(10);
			}
			assertTrue(task.isFinished());
		}
		// Idling the main looper runs the dialog work the tasks posted, so every progress dialog
		// is in the shown list before the messages are collected.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			messages.add(String.valueOf(shadowOf((ProgressDialog) d).getMessage()));
		}
		String all = messages.toString();
		// The three tags are matched anywhere in the joined text of all messages, so their order
		// does not matter.
		assertTrue(all, all.contains("<L32>"));
		assertTrue(all, all.contains("<P32>"));
		assertTrue(all, all.contains("<Q32>"));
	}
}
