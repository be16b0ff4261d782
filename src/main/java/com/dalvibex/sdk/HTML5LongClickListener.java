package com.dalvibex.sdk;

import android.view.View;

/**
 * Swallows long presses on the ad's WebView, so that no text selection or context menu opens.
 */
class HTML5LongClickListener implements View.OnLongClickListener
{
	/**
	 * The activity is accepted but neither kept nor used.
	 */
	HTML5LongClickListener(HTML5Activity activity) {
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
