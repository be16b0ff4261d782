/*
 * Resolves a clicked ad URL in a hidden WebView and hands the final address to an external app
 * through ACTION_VIEW. show builds a full-screen PopupWindow around a WebView, makes it invisible
 * and loads the URL. The WebViewClient follows redirects and, once a page finishes with no
 * redirect pending, closes the popup and opens that page's URL. A non-network URL, at the start or
 * during redirects, skips the WebView and is opened directly. The popup and WebView are held in
 * static fields, so only one exists at a time and close releases both.
 */
package com.belbelix.sdk.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.belbelix.sdk.device.StaticDeviceData;
import com.belbelix.sdk.mraid.internal.MRAIDLog;

public final class WebViewPopup {

    /**
     * Shared across all calls; show replaces any previous popup, and close resets both fields to
     * null.
     */
    private static PopupWindow popup;
    private static WebView popupWebView;

    /**
     * Safe to call repeatedly: with no popup it does nothing, and any exception from dismiss or
     * destroy is logged rather than thrown.
     */
    public static void close() {
        try {
            if (popup != null) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
                popup = null;
                // The WebView runs its scripts and holds the activity until it is destroyed.
                if (popupWebView != null) {
                    popupWebView.destroy();
                    popupWebView = null;
                }
            }
        } catch (Exception e) {
            MRAIDLog.e("Close WebView error!", e);
        }
    }

    /**
     * Failures, such as no activity able to handle the URL, are only logged, so a bad target never
     * throws out of show.
     */
    private static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            MRAIDLog.d(String.format("May be used wrong URL [%s], exception: %s", url, e.toString()));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void show(final Activity activity, final String url,
                            final Integer animationStyle,
                            final PopupWindow.OnDismissListener onDismissListener) {
        // A finishing activity cannot host a popup, so nothing is loaded or opened.
        if (activity.isFinishing()) {
            return;
        }
        // Closing first destroys the old WebView before its fields are overwritten.
        if (popup != null) {
            close();
        }

        final View parent = activity.getWindow().getDecorView();

        // Create root RelativeLayout
        RelativeLayout root = new RelativeLayout(activity);
        root.setBackgroundColor(Color.TRANSPARENT);

        // Create inner RelativeLayout
        RelativeLayout inner = new RelativeLayout(activity);
        root.addView(inner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With the white inner background, the 1-pixel padding around the transparent WebView
        // forms a thin white frame.
        inner.setPadding(1,
                1,
                1,
                1
        );
        inner.setBackgroundColor(Color.WHITE);

        // Add WebView to inner RelativeLayout
        final WebView webView = new WebView(activity);
        inner.addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ((RelativeLayout.LayoutParams) webView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(StaticDeviceData.getInstance(activity).getUserAgent());
        webView.setWebChromeClient(new MRAIDWebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            // Tracks redirects so that only the final page is opened externally
            boolean pending = true;
            boolean redirected;
            boolean externalOpened;

            // pending becomes false once any page starts loading; onPageFinished uses this to tell
            // a settled page from one still redirecting.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pending = false;
            }

            // A load error closes the popup without opening anything externally.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                close();
            }

            // A redirect that arrives after a page has started (pending false) sets redirected.
            // Network URLs are loaded in this same WebView; any other scheme ends resolution and
            // is opened externally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MRAIDLog.d(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));
                if (!pending) {
                    redirected = true;
                }
                pending = false;
                // A non-web target such as an app store link cannot load here; it is the final
                // target, so it is opened outside.
                if (!URLUtil.isNetworkUrl(url)) {
                    close();
                    openUrl(activity, url);
                    externalOpened = true;
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            // Trace: load A, onPageStarted sets pending false. If A redirects to B, redirected is
            // true, so this call only resets redirected. When B finishes with no further redirect,
            // pending becomes true and B is opened externally. externalOpened stops a second
            // opening.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!redirected) {
                    pending = true;
                }
                if (pending && !redirected && !externalOpened) {
                    close();

                    // Try to explicitly launch in browser
                    openUrl(activity, url);
                    externalOpened = true;
                } else {
                    redirected = false;
                }
            }
        });

        // If the popup cannot be created, the error is logged and the URL is still loaded in the
        // detached WebView.
        try {
            popup = new PopupWindow(root,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popupWebView = webView;
            if (animationStyle != null) {
                popup.setAnimationStyle(animationStyle);
            }
            popup.setOnDismissListener(onDismissListener);
            popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            MRAIDLog.e("WebView creation failed!", e);
        }
        // The user never sees the page; the WebView only follows redirects before the external
        // open.
        root.setVisibility(View.INVISIBLE);
        MRAIDLog.d(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));
        // A non-network URL cannot load in the WebView, so it is opened directly without waiting
        // for callbacks.
        if (URLUtil.isNetworkUrl(url)) {
            webView.loadUrl(url);
        } else {
            close();
            openUrl(activity, url);
        }
    }
}
