/*
 * Checks that an InputTextDialog built with true as its third argument refuses blank input and
 * passes typed text on. enterAndConfirm shows a fresh dialog whose doOnOk adds getText() to
 * accepted. It then types into the dialog's EditText, presses the positive button and idles the
 * main looper so the click's effects settle.
 */
package org.normelia.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.normelia.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputTextDialogTest {

	private final List<String> accepted = new ArrayList<String>();

	private void enterAndConfirm(Activity activity, String text) {
		new InputTextDialog(activity, "name", true) {
			@Override
			public void doOnOk() {
				accepted.add(getText());
			}
		}.show();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void requiredNameRefusesBlankAndPassesText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Three spaces count as blank: nothing reaches accepted, and the cannot-be-empty toast is
		// shown.
		enterAndConfirm(activity, "   ");
		assertEquals(0, accepted.size());
		assertEquals(activity.getString(R.string.msg_cannot_be_empty), ShadowToast.getTextOfLatestToast());

		enterAndConfirm(activity, "Mill");
		assertEquals(1, accepted.size());
		assertEquals("Mill", accepted.get(0));
	}
}
