/*
 * A WebView set up to show ad markup or a page URL with no scrolling, no in-page navigation and no
 * file or content access, while reporting taps as clicks. The constructor applies the settings and
 * installs a client that cancels every navigation and sends load errors to the onLoadFailed hook.
 * loadResource picks between loading a URL and loading inline HTML. A touch listener follows each
 * gesture and reports only plain taps, either to the listener given to setOnVastClickListener or
 * through performClick. destroy detaches the view from its parent before the WebView releases
 * itself.
 */
package com.belbelix.sdk.vast.player.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbelix.sdk.device.StaticDeviceData;

import static android.os.Build.VERSION.SDK_INT;

/**
 * A WebView extension which is VAST clickable
 *
 * @see WebView
 */

public class VastWebView extends WebView {
    private final VastTouchListener touchListener;

    @SuppressLint("SetJavaScriptEnabled")
    public VastWebView(Context context) {
        // The WebView is built on the application context; the context that was passed in is still
        // used for the user agent below.
        super(context.getApplicationContext());

        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setBackgroundColor(Color.TRANSPARENT);
        setFocusableInTouchMode(false);
        setWebChromeClient(new VastWebChromeClient());

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setUserAgentString(StaticDeviceData.getInstance(context).getUserAgent());

        // KitKat and later render on a hardware layer, and older versions use a software layer.
        setLayerType(SDK_INT >= Build.VERSION_CODES.KITKAT ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
        // The file-URL access settings exist only from Jelly Bean on, so older versions skip them.
        if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        touchListener = new VastTouchListener();
        setOnTouchListener(touchListener);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the loaded page starts, so the content
                // stays as first loaded.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                VastWebView.this.onLoadFailed();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                VastWebView.this.onLoadFailed();
            }
        });
    }

    /**
     * Empty hook that a subclass overrides to react to a load error.
     */
    protected void onLoadFailed() {
    }

    @Override
    public void destroy() {
        // The view is removed from its parent before super.destroy, so no layout still holds it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();

        super.destroy();
    }

    public void loadResource(String data) {
        // Only http and https URLs are fetched; any other string, such as "<div>ad</div>", is
        // loaded as UTF-8 HTML with no base URL.
        if (URLUtil.isNetworkUrl(data)) {
            loadUrl(data);
        } else {
            loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    public void setOnVastClickListener(OnClickListener listener) {
        touchListener.setClickListener(listener);
    }

    /**
     * Reports a tap as a click; gesture states are 0 idle, 1 pressed, 2 dragging, 3 cancelled.
     */
    private static class VastTouchListener implements OnTouchListener {
        private OnClickListener clickListener;
        private float downX;
        private float downY;
        private int gestureState;

        void setClickListener(OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // A press always starts a new gesture, even after one that ended with a
                    // cancel; a second finger comes as another action and cancels the gesture.
                    gestureState = 1;
                    break;

                case MotionEvent.ACTION_UP:
                    // Only the up of a plain press counts as a click; a drag or a cancelled gesture
                    // just resets the gesture state.
                    if (gestureState != 1) {
                        gestureState = 0;
                    } else {
                        gestureState = 0;
                        if (clickListener != null) {
                            clickListener.onClick(v);
                            break;
                        } else {
                            // With no click listener set, the view's own click handling runs, and
                            // its result becomes the return value.
                            return v.performClick();
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    float endX = event.getX();
                    float endY = event.getY();
                    float xDiff = endX - downX;
                    float yDiff = endY - downY;
                    double distance = Math.sqrt(xDiff * xDiff + yDiff * yDiff);

                    // A move within 5 pixels of the press keeps the state unchanged; a move of (3,
                    // 4) gives exactly 5 and counts as dragging.
                    if (distance < 5) {
                        break;
                    }

                    if (gestureState == 1 || gestureState == 2) {
                        gestureState = 2;
                    } else {
                        gestureState = 3;
                    }
                    break;

                default:
                    // Any other action, such as a cancel or a second finger, marks the gesture as
                    // cancelled until the next up or press resets it.
                    gestureState = 3;
            }
            // Returning false leaves the event to the WebView, so the page still receives the
            // touch.
            return false;
        }
    }
}
