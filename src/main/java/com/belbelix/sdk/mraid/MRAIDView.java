/*
 * Hosts an MRAID ad in a WebView. The constructor loads an inline mraid script ahead of the ad's
 * HTML, and when the page finishes it fires the script's ready events and tells the view listener.
 * Calls the ad makes on mraid go through the Bridge object, are posted to the main-thread handler,
 * and handle routes each to the view or native-feature listener; destroy clears posted calls
 * first.
 */
package com.belbelix.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbelix.sdk.device.StaticDeviceData;
import com.belbelix.sdk.mraid.internal.MRAIDLog;

/**
 * Shows an MRAID ad's HTML. A small {@code mraid} script object, put before the ad's HTML,
 * forwards the ad's calls to a Java bridge object, which hands them to the two listeners on the
 * main thread.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor", "AddJavascriptInterface"})
public class MRAIDView extends WebView {

    // The script passes this global to its factory, so it must match the name given to
    // addJavascriptInterface.
    static final String BRIDGE_NAME = "mraidBridge";

    // The script's state starts as 'loading' and fireReady moves it to 'default', then fires
    // stateChange and ready to the handlers registered by addEventListener; slice copies each
    // handler list before the calls, so a handler added while firing waits for the next event. The
    // single %s becomes the placement type.
    private static final String MRAID_SCRIPT = "<script>window.mraid=(function(b){"
            + "var s='loading',l={};"
            + "function f(e,a){(l[e]||[]).slice().forEach(function(h){h.apply(null,a);});}"
            + "return{getVersion:function(){return '2.0';},getState:function(){return s;},"
            + "getPlacementType:function(){return '%s';},"
            + "isViewable:function(){return s=='default';},"
            + "addEventListener:function(e,h){(l[e]=l[e]||[]).push(h);},"
            + "removeEventListener:function(e,h){l[e]=(l[e]||[]).filter(function(x){return h&&x!==h;});},"
            + "close:function(){b.close();},expand:function(){b.expand();},"
            + "open:function(u){b.open(u);},unload:function(){b.unload();},"
            + "createCalendarEvent:function(p){b.createCalendarEvent(JSON.stringify(p));},"
            + "playVideo:function(u){b.playVideo(u);},storePicture:function(u){b.storePicture(u);},"
            + "fireReady:function(){s='default';f('stateChange',[s]);f('ready',[]);}};"
            + "})(" + BRIDGE_NAME + ");</script>";

    private final MRAIDNativeFeatureListener nativeFeatureListener;
    private final MRAIDViewListener viewListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public MRAIDView(Context context, String html, MRAIDNativeFeatureListener nativeFeatureListener,
                     MRAIDViewListener viewListener, boolean isInterstitial) {
        super(context);
        this.nativeFeatureListener = nativeFeatureListener;
        this.viewListener = viewListener;
        getSettings().setJavaScriptEnabled(true);
        // Uses the device's default WebView user agent, read once through StaticDeviceData.
        getSettings().setUserAgentString(StaticDeviceData.getInstance(context).getUserAgent());
        setWebChromeClient(new MRAIDWebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the ad's own page counts as loaded, once.
                if (!loaded) {
                    loaded = true;
                    // Runs only after the page has finished, so the mraid object and the ad's own
                    // listeners already exist when ready fires.
                    loadUrl("javascript:mraid.fireReady()");
                    MRAIDView.this.viewListener.mraidViewLoaded(MRAIDView.this);
                }
            }
        });
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        // For example, an interstitial gets getPlacementType returning 'interstitial', any other
        // view 'inline'.
        String script = MRAID_SCRIPT.replace("%s", isInterstitial ? "interstitial" : "inline");
        // The script goes first so window.mraid exists before any of the ad's own scripts run.
        loadDataWithBaseURL(null, script + html, "text/html", "UTF-8", null);
    }

    @Override
    public void destroy() {
        // Calls the ad made just before are dropped, so no listener hears from a destroyed view.
        handler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    // Runs on the main thread, reached only through Bridge.post. The three view actions go to the
    // view listener and the three media actions to the native-feature listener.
    private void handle(String action, String value) {
        switch (action) {
            case "close":
                viewListener.mraidViewClose(this);
                break;
            case "expand":
                viewListener.mraidViewExpand(this);
                break;
            case "unload":
                viewListener.mraidViewUnload(this);
                break;
            case "createCalendarEvent":
                nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(value);
                break;
            case "playVideo":
                nativeFeatureListener.mraidNativeFeaturePlayVideo(value);
                break;
            case "storePicture":
                nativeFeatureListener.mraidNativeFeatureStorePicture(value);
                break;
            // Only open reaches here. A null or empty URL is logged and dropped; a URL is matched
            // by its case-sensitive prefix, so 'tel:555' calls the phone feature, 'sms:555' the
            // SMS feature and anything else, such as an http URL, the browser.
            default: // open
                if (value == null || value.isEmpty()) {
                    MRAIDLog.e("MRAID action failed", new MraidActionException("no url", action));
                } else if (value.startsWith("tel:")) {
                    nativeFeatureListener.mraidNativeFeatureCallTel(value);
                } else if (value.startsWith("sms:")) {
                    nativeFeatureListener.mraidNativeFeatureSendSms(value);
                } else {
                    nativeFeatureListener.mraidNativeFeatureOpenBrowser(value);
                }
        }
    }

    /**
     * The object the ad's script calls; the WebView calls it on a thread of its own.
     */
    final class Bridge {
        /**
         * Called on the WebView's bridge thread: logs the call there, then hands it to the
         * main-thread handler so every listener runs on the main thread, in the order the ad made
         * its calls.
         */
        private void post(final String action, final String value) {
            // A call with no value logs as, for example, mraid.close().
            MRAIDLog.d(String.format("mraid.%s(%s)", action, value == null ? "" : value));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handle(action, value);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            post("close", null);
        }

        @JavascriptInterface
        public void expand() {
            post("expand", null);
        }

        @JavascriptInterface
        public void open(String url) {
            post("open", url);
        }

        @JavascriptInterface
        public void unload() {
            post("unload", null);
        }

        @JavascriptInterface
        public void createCalendarEvent(String eventJSON) {
            post("createCalendarEvent", eventJSON);
        }

        @JavascriptInterface
        public void playVideo(String url) {
            post("playVideo", url);
        }

        @JavascriptInterface
        public void storePicture(String url) {
            post("storePicture", url);
        }
    }
}
