package com.dalvibex.sdk;

import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Runs on the UI thread: puts a WebView with the HTML ad over the application's activity.
 */
class ShowHtmlAdRunnable implements Runnable
{
	private final DalviBex dalviBex;

	ShowHtmlAdRunnable(DalviBex dalviBex) {
		this.dalviBex = dalviBex;
	}

	@Override
	public void run() {
		WebView view = new WebView(dalviBex.activity);
		// The WebView is filled before it is added. It spans the width and is as tall as its
		// content.
		dalviBex.showWebView(view);
		dalviBex.activity.addContentView(view, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
