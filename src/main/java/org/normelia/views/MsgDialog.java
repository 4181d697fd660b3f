package org.normelia.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.normelia.R;

/**
 * Message dialogs. showDialog may be called from worker threads; the confirmation dialogs call
 * doOnClickOK, which subclasses override, when the user accepts.
 */
public class MsgDialog {

	private static Handler handler;

	private boolean cancelable;

	public MsgDialog(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * Must run before showDialog; the handler posts the dialogs to the main looper.
	 */
	public static void initInstance() {
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Shows an OK-only message. Nothing is shown if the context is an activity that is finishing
	 * by the time the post runs.
	 */
	public static void showDialog(final Context context, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				new AlertDialog.Builder(context)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	public void doOnClickOK() {
	}

	/**
	 * OK/Cancel confirmation; OK calls doOnClickOK.
	 */
	public void showCfDialog(Context context, String msg) {
		show(context, msg, android.R.string.ok, android.R.string.cancel);
	}

	/**
	 * Yes/No question; yes calls doOnClickOK.
	 */
	public void showYesNoDialog(Context context, String msg) {
		show(context, msg, R.string.yes, R.string.no);
	}

	private void show(Context context, String msg, int okLabel, int cancelLabel) {
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setCancelable(cancelable)
				.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doOnClickOK();
					}
				})
				.setNegativeButton(cancelLabel, null)
				.show();
	}
}
