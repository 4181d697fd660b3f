package org.normelia.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.normelia.R;

/**
 * Asks for one line of text; subclasses read it with getText in doOnOk.
 */
public abstract class InputTextDialog {

	private Context context;
	private String title;
	private boolean required;
	private EditText input;

	/**
	 * With required true, OK on blank text shows a toast and doOnOk is not called; with false
	 * blank text is passed on.
	 */
	public InputTextDialog(Context context, String title, boolean required) {
		this.context = context;
		this.title = title;
		this.required = required;
	}

	public void show() {
		input = new EditText(context);
		input.setSingleLine(true);
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (required && getText().trim().length() == 0) {
							Toast.makeText(context, R.string.msg_cannot_be_empty, Toast.LENGTH_LONG).show();
							return;
						}
						doOnOk();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public abstract void doOnOk();

	public String getText() {
		return input.getText().toString();
	}
}
