package com.dalvibex.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the ad page of HTML5Activity. The creative talks to the screen by opening
 * "dalvibex://enableclose" (the close is unlocked) and "dalvibex://close" (close the ad). A webrtc
 * page is booted once it has loaded by calling its boot function, package_name.boot_func, with
 * the stream's host and port.
 */
class HTML5WebViewClient extends WebViewClient
{
	private final HTML5Activity activity;

	HTML5WebViewClient(HTML5Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Both commands must match the whole URL, ignoring case. Returning true keeps the WebView
		// from navigating to them.
		if (url.equalsIgnoreCase("dalvibex://enableclose")) {
			activity.enableClose();
			return true;
		} else if (url.equalsIgnoreCase("dalvibex://close")) {
			activity.closeAd();
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// loaded makes the boot call happen only on the first page finish. Later finishes do not
		// boot the page again.
		if (!activity.loaded && "webrtc".equalsIgnoreCase(activity.displayMode)) {
			view.loadUrl("javascript:" + activity.packageName + "." + activity.bootFunc
				+ "('" + activity.host + "'," + activity.port + ")");
		}
		activity.loaded = true;
	}
}
