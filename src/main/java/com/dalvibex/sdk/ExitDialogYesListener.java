package com.dalvibex.sdk;

import android.content.DialogInterface;

/**
 * The user leaves the ad before its close was unlocked: the ad is cancelled and reported finished,
 * and the listener gets the activity's result code.
 */
class ExitDialogYesListener implements DialogInterface.OnClickListener
{
	private final HTML5Activity activity;

	ExitDialogYesListener(HTML5Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The cancel is sent before finishing. The listener gets whatever resultCode the activity
		// holds at this moment.
		DalviBex.getInstance().sendAdCancel();
		activity.notifyAdDismissed();
		activity.setResult(activity.resultCode);
		if (activity.listener != null) {
			activity.listener.onAdClosed(activity.resultCode);
		}
		activity.finish();
	}
}
