/*
 * Full-screen activity that shows an ad creative in a WebView and controls how the user may leave
 * it. onCreate reads the display mode from the intent and either loads an HTML tag under a fixed
 * base URL or opens a URL and stores connection details, both in a WebView restricted by
 * configureWebView. Until enableClose runs, closing or pressing back opens a confirmation dialog.
 * Once it has run, both report the dismissal to the DalviBex singleton, set the activity result,
 * notify the listener and finish.
 */
package com.dalvibex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dalvibex.android.sdk.R;

public class HTML5Activity extends Activity
{

	private LinearLayout layout = null;
	WebView webView = null;
	boolean loaded = false;
	DalviBexListener listener = null;
	private String webrtcUrl = null;
	String host = null;
	int port = 0;
	String packageName = null;
	String bootFunc = null;
	private boolean portraitMode = true;
	/**
	 * Starts at one value; enableClose and the close paths switch it to the value passed to
	 * setResult and onAdClosed.
	 */
	int resultCode = -2147418111;
	String displayMode = null;
	private String baseUrl = "https://static.cdn-host.example/";
	/**
	 * False until enableClose runs; while false, closing goes through the exit dialog.
	 */
	private boolean canClose = false;
	/**
	 * Set when the exit dialog is built and cleared here only by a back press; closeAd finishes
	 * whenever it is true, even before enableClose.
	 */
	boolean dialogShowing = false;
	

	@SuppressWarnings("deprecation")
	private void configureWebView(WebView v)
	{
		v.setWebChromeClient(new WebChromeClient() );
		v.setOnLongClickListener(new HTML5LongClickListener(this));
		v.setLongClickable(false);
		v.getSettings().setSupportZoom(false);
		v.getSettings().setLoadsImagesAutomatically(true);
		v.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		v.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		v.getSettings().setJavaScriptEnabled(true);
		v.getSettings().setDomStorageEnabled(true);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			v.getSettings().setDisplayZoomControls(false);
		}	
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
			// Lets the creative start audio or video without a tap.
			v.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		v.setScrollContainer(false);	
		v.getSettings().setBuiltInZoomControls(false);
		v.getSettings().setLightTouchEnabled(false);
		v.getSettings().setUseWideViewPort(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Creatives loaded under the https base URL load their scripts and frames over https
			// only: http content inside the page is blocked.
			v.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		// With file, content and file-URL access off, page scripts cannot read local files or
		// content providers.
		v.getSettings().setAllowFileAccess(false);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			v.getSettings().setAllowContentAccess(false);
		}	
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			v.getSettings().setAllowFileAccessFromFileURLs(false);
			v.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		v.setHorizontalScrollbarOverlay(false);
		v.setHorizontalScrollBarEnabled(false);
		v.setVerticalScrollbarOverlay(false);
		v.setVerticalScrollBarEnabled(false);
		v.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// Both the WebView and its layout are transparent, so only what the page itself draws
		// covers the window.
		v.setBackgroundColor(Color.TRANSPARENT);

		v.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}		

	final void notifyAdDismissed() {
		DalviBex.getInstance().sendAdFinished(0.0F, 0.0F, 0);	
	}

	/**
	 * After this, closeAd and a back press finish the activity directly instead of asking first.
	 */
	final void enableClose() {
		canClose = true;
		resultCode = -2147418110;
	}

	private void showExitDialog() {
		// Any failure while building or showing the dialog is reported and swallowed, leaving the
		// ad open and dialogShowing true.
		try {
			dialogShowing = true;
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(R.string.dialog_text);
			builder.setPositiveButton(R.string.dialog_yes, new ExitDialogYesListener(this));
			builder.setNegativeButton(R.string.dialog_no, new ExitDialogNoListener(this));
			android.app.AlertDialog d = builder.create();
			d.setCanceledOnTouchOutside(false);
			// The window stays non-focusable while shown so showing it does not bring the system
			// bars back; it gets the activity's immersive flags and is made focusable again
			// afterwards so it can take key input.
			d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			d.show();

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				d.getWindow().getDecorView().setSystemUiVisibility(
		            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
		                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		               );
			}

			d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	public final void closeAd() {
		// Asks first only when closing is not yet allowed and no dialog is up; otherwise reports
		// the dismissal, sends a click_close event and finishes with the close result.
		if (!canClose && !dialogShowing) {
			showExitDialog();
		} else {
			notifyAdDismissed();
			DalviBex.getInstance().sendAdEvent("click_close");
			resultCode = -2147418110;
			setResult(resultCode);
			if (listener!=null) {
				listener.onAdClosed(resultCode);
			}
			this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike closeAd, back with the dialog up never finishes: it only clears dialogShowing, so
		// the next press is judged afresh.
		if (!canClose && !dialogShowing) {
			showExitDialog();
		} else if (canClose && !dialogShowing) {
			notifyAdDismissed();
			DalviBex.getInstance().sendAdEvent("click_back");
			resultCode = -2147418110;
			setResult(resultCode);
			if (listener!=null) {
				listener.onAdClosed(resultCode);
			}
			this.finish();
		} else if (dialogShowing) {
			dialogShowing = false;
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the intent passed to this activity and view
		Intent intent = this.getIntent();

		// Read once here, so a listener set on the singleton later does not reach this activity.
		listener = DalviBex.getInstance().getListener();

		// Get all the elements from the intent
		displayMode = intent.getStringExtra("display_mode");
		// Defaults to portrait when the extra is missing; from API 9 the sensor variants let the
		// device flip between the two matching orientations.
		portraitMode = intent.getBooleanExtra("portraitMode", true);

		// Set the orientation of the creative
		if (!portraitMode)
		{
			/**  In 2.3 style way to turn the screen */
			this.setRequestedOrientation(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


		} else {
			this.setRequestedOrientation(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ?
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		//Set the activity to fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			this.getWindow().getDecorView().setSystemUiVisibility(
	            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
	                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                );
		}

		// Create Linear layout
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Create WebView
		webView = new WebView(this);
		webView.setWebViewClient(new HTML5WebViewClient(this));
		configureWebView(webView);

		webView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));

		// Load the Ad
		if (displayMode.equalsIgnoreCase("js"))
		{
			String tag = intent.getStringExtra("tag");	
			webView.loadDataWithBaseURL(baseUrl, tag, "text/html","UTF-8",null);
		} else if (displayMode.equalsIgnoreCase("webrtc")) {
			webrtcUrl = intent.getStringExtra("webrtc_url");
			webView.loadUrl(webrtcUrl);
			host = intent.getStringExtra("host");
			// The port arrives as a string extra and is parsed to int; host, port, package name
			// and boot function are only stored here.
			port = Integer.parseInt(intent.getStringExtra("port"));
			packageName = DalviBex.getInstance().getPackageNameValue();
			bootFunc = DalviBex.getInstance().getBootFunc();
		}

		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.addView(webView);

		setContentView(layout);
		layout.forceLayout();
	}

	@Override
	protected void onDestroy() {
		System.gc();

		super.onDestroy();

		if (webView != null) {
			// The WebView is detached from the layout before destroy, as WebView expects when it
			// is still in a view hierarchy.
			layout.removeView(webView);

			webView.destroy();
		}
	}

}
