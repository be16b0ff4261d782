package com.dalvibex.sdk;

import android.content.DialogInterface;

/**
 * The user stays in the ad: the exit dialog closes.
 */
class ExitDialogNoListener implements DialogInterface.OnClickListener
{
	private final HTML5Activity activity;

	ExitDialogNoListener(HTML5Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Cleared so the activity knows no exit dialog is open.
		activity.dialogShowing = false;
	}
}
