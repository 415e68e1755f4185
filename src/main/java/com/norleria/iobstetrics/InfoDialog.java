package com.norleria.iobstetrics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Info window of a screen: its title, its text and a button that closes it.
 */
public class InfoDialog extends AlertDialog {

	public InfoDialog(Context context, String title, String content) {
		super(context);
		setTitle(title);
		// Long texts scroll inside the dialog's message area.
		setMessage(content);
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
