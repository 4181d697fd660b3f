/*
 * A Robolectric test that drives the add-POI screen only through its buttons. A camera activity is
 * registered with the package manager shadow so the picture button's capture intent resolves. A
 * small JPEG is written to the path the intent asked for, and RESULT_OK is delivered as a camera
 * would. The test then checks the result intent's extras and that the photo file appears under
 * tracks/tracks_img.
 */
package org.normelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 32: the add-POI screen (started by nothing in this version) refuses an empty name and
 * returns the name and the photo taken.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPoiTest {

  @Test
  public void refusesAnEmptyNameAndReturnsNameAndPhoto() throws Exception {
    AddPoiActivity a = Robolectric.buildActivity(AddPoiActivity.class).setup().get();
    // the tracks folder the map screen makes at its start
    new File(a.getFilesDir(), "tracks").mkdir();
    // The name field is still blank at this point.
    button(a, R.string.btn_add_poi).performClick();
    assertEquals(a.getString(R.string.msg_cannot_be_empty), ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());

    // a camera app takes the photo, kept beside the tracks
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "camera";
    camera.activityInfo.name = "camera.Capture";
    // Without this entry the package manager shadow knows no activity for ACTION_IMAGE_CAPTURE.
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    button(a, R.string.btn_take_picture).performClick();
    IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
    // The screen names the photo file in EXTRA_OUTPUT, so the test writes exactly where the screen
    // expects to find it.
    File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    try (OutputStream out = new FileOutputStream(photo)) {
      // A 4×4 bitmap compressed at quality 90 gives a real, decodable JPEG file.
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // This hands RESULT_OK back for the capture intent, as if the camera had finished.
    shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);

    ((EditText) a.findViewById(R.id.name_text)).setText("Spring");
    button(a, R.string.btn_add_poi).performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    Intent result = shadowOf(a).getResultIntent();
    assertEquals("Spring", result.getStringExtra(AddPoiActivity.POI_NAME));
    assertEquals(photo.getName(), result.getStringExtra(AddPoiActivity.PICTURE_FILE_NAME));
    // The photo must end up under tracks/tracks_img in the app's files dir, keeping the same file
    // name.
    assertTrue(new File(a.getFilesDir(), "tracks/tracks_img/" + photo.getName()).exists());
  }

  private static Button button(Activity a, int text) {
    // The button bar is the fourth child (index 3) of the name field's parent, so this lookup
    // depends on that layout order.
    ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.name_text).getParent()).getChildAt(3);
    for (int i = 0; i < bar.getChildCount(); i++) {
      View v = bar.getChildAt(i);
      // Buttons are matched by their label text, so their order inside the bar does not matter.
      if (a.getString(text).equals(((Button) v).getText().toString())) {
        return (Button) v;
      }
    }
    // The test fails if no button carries the wanted label.
    throw new AssertionError("no button");
  }
}
