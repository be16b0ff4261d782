/*
 * Runs MraidActivity as an app would, started from its buildIntent and observed only through an
 * MRAIDBroadcastReceiver, and checks which of the four events each bridge call or user action
 * sends and whether the screen finishes. Bridge methods are called directly on the JavaScript
 * interface object the activity added to its WebView, and each check of the heard events follows
 * an idle of the main looper.
 */
package com.belbelix.sdk.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The MRAID screen as an app runs it: started from buildIntent, heard through the receiver. */
@RunWith(RobolectricTestRunner.class)
public class MraidActivityTest {

    private static final String AD = "<a onclick=\"mraid.open('http://localhost/landing')\">ad</a>";

    /**
     * Events in arrival order, so the assertions check both order and count.
     */
    private final List<String> heard = new ArrayList<>();
    private MRAIDBroadcastReceiver receiver;

    @Before
    public void register() {
        // A fresh receiver per test, unregistered in the @After method, so no listener carries
        // over into the next test.
        receiver = new MRAIDBroadcastReceiver(RuntimeEnvironment.getApplication(),
                new MRAIDBroadcastReceiver.Listener() {
                    public void mraidInterstitialClick() { heard.add("click"); }
                    public void mraidInterstitialError() { heard.add("error"); }
                    public void mraidInterstitialHide() { heard.add("hide"); }
                    public void mraidInterstitialShow() { heard.add("show"); }
                });
    }

    @After
    public void unregister() {
        receiver.unregister();
    }

    private static MraidActivity start(String html) {
        Context app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume, so the WebView exists and its page has been handed
        // to loadDataWithBaseURL before the test looks.
        return Robolectric.buildActivity(MraidActivity.class, MraidActivity.buildIntent(app, html))
                .setup().get();
    }

    private static MRAIDView.Bridge bridge(MraidActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of the content view; its bridge is found under
        // BRIDGE_NAME.
        return (MRAIDView.Bridge) shadowOf((WebView) content.getChildAt(0))
                .getJavascriptInterface(MRAIDView.BRIDGE_NAME);
    }

    private static void idle() {
        // Runs the work posted to the main looper; the assertions on heard all come after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheAdWithTheBridgeAndCloseHidesIt() {
        MraidActivity activity = start(AD);
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        ShadowWebView view = shadowOf(webView);
        String page = view.getLastLoadDataWithBaseURL().data;
        // The page is the MRAID script, which reports the interstitial placement, followed by the
        // ad HTML unchanged at the end.
        assertTrue(page.startsWith("<script>window.mraid="));
        assertTrue(page.contains("getPlacementType:function(){return 'interstitial';}"));
        assertTrue(page.endsWith(AD));
        // Finishing the page load makes the activity call mraid.fireReady() through a javascript:
        // URL.
        view.getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("javascript:mraid.fireReady()", view.getLastLoadedUrl());

        bridge(activity).close();
        idle();
        assertEquals(List.of("hide"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openShowsThePopupAndSendsClickAndItsDismissalFinishes() {
        MraidActivity activity = start(AD);
        // A web address opens inside a popup over this activity, which stays open until the popup
        // goes away.
        bridge(activity).open("http://localhost/landing");
        idle();
        assertEquals(List.of("click"), heard);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's content view holds a group whose first child is the landing WebView.
        ViewGroup inner = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals("http://localhost/landing",
                shadowOf((WebView) inner.getChildAt(0)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        popup.dismiss();
        assertTrue(activity.isFinishing());
    }

    private static String opened(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call sees the next one; null means
        // none was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void aNonWebTargetOpensOutsideThePopup() {
        MraidActivity activity = start(AD);
        bridge(activity).open("http://localhost/landing");
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0);
        // A non-web scheme loaded inside the popup leaves the app through an ACTION_VIEW intent,
        // closing both the popup and the activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=app");
        assertEquals(Intent.ACTION_VIEW + " market://details?id=app", opened(activity));
        assertFalse(popup.isShowing());
        assertTrue(activity.isFinishing());

        MraidActivity direct = start(AD);
        // Opened straight from the bridge, the same address skips the popup.
        bridge(direct).open("market://details?id=app");
        idle();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=app", opened(direct));
        assertTrue(direct.isFinishing());
    }

    @Test
    public void expandSendsShowAndUnloadSendsError() {
        MraidActivity activity = start(AD);
        bridge(activity).expand();
        idle();
        assertEquals(List.of("show"), heard);
        assertFalse(activity.isFinishing());

        // After expand sent show, unload sends error and finishes.
        bridge(activity).unload();
        idle();
        assertEquals(List.of("show", "error"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutHtmlItHidesAndFinishes() {
        // With no HTML the activity reports hide and finishes on its own, with no bridge call.
        MraidActivity activity = start(null);
        idle();
        assertEquals(List.of("hide"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backSendsHide() {
        MraidActivity activity = start(AD);
        // Back is reported as hide, not error.
        activity.onBackPressed();
        idle();
        assertEquals(List.of("hide"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterUnregisterTheListenerHearsNothing() {
        MraidActivity activity = start(AD);
        // Events still fire but nobody hears them; the @After method unregisters again, so a
        // second unregister must be harmless for this test to pass.
        receiver.unregister();
        bridge(activity).expand();
        idle();
        assertTrue(heard.isEmpty());
    }
}
