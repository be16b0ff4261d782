package com.dalvibex.sdk;

import android.annotation.SuppressLint;
import android.webkit.WebView;

/**
 * The HTML ad of a "js" answer whose type is not admovie: shows the answer's tag in a WebView.
 */
class HtmlAdView
{
	/**
	 * Read once when this object is made, not at each populate.
	 */
	private final String tag = DalviBex.getInstance().tag;

	@SuppressLint("SetJavaScriptEnabled")
	void populate(WebView view) {
		view.getSettings().setJavaScriptEnabled(true);
		// With a null base URL, the tag loads as about:blank.
		view.loadDataWithBaseURL(null, tag, "text/html", "UTF-8", null);
	}
}
