/*
 * Runs the DalviBex SDK under Robolectric against a local HttpServer. The server takes JSON
 * commands posted to /asm.php and serves fixed file bodies under /files/; the dalvibex.baseUrl
 * system property points the SDK at it. setUp clears the singleton by reflection, makes AsyncTasks
 * run inline and reports a connected Wi-Fi network. Tests call init and requestAd, then inspect
 * the activity that was started, the commands the server logged and the values the listener
 * received. The string given to requestAd comes back to the server as custom_data, and answer()
 * uses it to choose which ad the reply describes.
 */
package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** DalviBex against a stand-in ad server on 127.0.0.1 that answers each command from its body. */
@RunWith(RobolectricTestRunner.class)
public class DalviBexTest {

    private HttpServer server;
    private String base;
    /** "command" of each body the server got, with "event" for ad_event */
    private final List<String> commands = new ArrayList<>();
    /**
     * Each value passed to the listener is appended here in call order, so tests can assert the
     * exact sequence of values it received.
     */
    private final List<Integer> closed = new ArrayList<>();
    private final DalviBexListener listener = closed::add;
    /** Holds the answer to an ad_request whose custom data is "slow" */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    /**
     * A resumed host activity that the SDK is initialised with and starts its ad screens from.
     */
    private Activity app;
    private DalviBex sdk;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Any path under /files/ answers with the body "cached"; the file that sdk_init asks the
        // SDK to cache is served from here.
        server.createContext("/files/", ex -> reply(ex, "cached"));
        server.createContext("/asm.php", ex -> {
            JSONObject req;
            try (InputStream in = ex.getRequestBody()) {
                req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Guarded because server threads append while the test thread reads through got().
            synchronized (commands) {
                // For example {"command":"ad_event","event":"click_back"} is logged as "ad_event
                // click_back". A command without an event keeps a trailing space, as in "sdk_init
                // ".
                commands.add(req.optString("command") + " " + req.optString("event"));
            }
            // A "slow" request blocks this handler thread for up to 10 seconds; tearDown counts
            // the latch down so the handler is released.
            if (req.optString("custom_data").equals("slow")) {
                try {
                    slowAnswer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            reply(ex, answer(req).toString());
        });
        server.start();
        // Set before the SDK instance is created in this method, so every command goes to the
        // local server.
        System.setProperty("dalvibex.baseUrl", base + "/asm.php");
        // AsyncTasks run on the calling thread, so each request has finished by the time init or
        // requestAd returns; one test switches back to a real pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The static instance field is cleared so the getInstance call below builds a new object
        // instead of returning one that a previous test used, for example one left in the
        // FORBIDDEN state.
        Field instance = DalviBex.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        sdk = DalviBex.getInstance();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        // Reports an active, connected Wi-Fi network to the SDK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
    }

    @After
    public void tearDown() {
        slowAnswer.countDown();
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body length is known, so the reply is sent with a fixed length rather than chunked.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * sdk_init answers FORBIDDEN for id_app "blocked" and otherwise OK, with one file to cache
     * under /files/intro.txt. An ad_request builds an ad whose display_mode is the custom data and
     * adds fields per mode: a tag for "js", a banner tag with display_mode forced to "js" for
     * "banner", host, port and page URL for "webrtc", and an RTSP endpoint for "cloud". Other
     * modes such as "full_capacity" and "slow" get only the base fields.
     */
    private JSONObject answer(JSONObject req) {
        try {
            switch (req.optString("command")) {
            case "sdk_init":
                if (req.optString("id_app").equals("blocked")) {
                    return new JSONObject().put("status", "FORBIDDEN");
                }
                return new JSONObject().put("status", "OK").put("files_to_cache", new JSONArray()
                        .put(new JSONObject().put("id_campaign", 7).put("url", base + "/files/intro.txt")));
            case "ad_request":
                String mode = req.optString("custom_data");
                JSONObject ad = new JSONObject().put("display_mode", mode).put("id_display", "5")
                        .put("id_campaign", 7).put("campaign_url", "http%3A%2F%2F127.0.0.1%2Fc")
                        .put("package_name", "game").put("boot_func", "boot").put("playable_duration", "30000");
                if (mode.equals("js")) {
                    ad.put("tag", "<b>ad</b>").put("type_js", "admovie");
                } else if (mode.equals("banner")) {
                    ad.put("display_mode", "js").put("tag", "<b>banner</b>").put("type_js", "banner");
                } else if (mode.equals("webrtc")) {
                    ad.put("webrtc_host", "127.0.0.1").put("webrtc_port", "9000").put("webrtc_url", base + "/rtc");
                } else if (mode.equals("cloud")) {
                    ad.put("protocol", "RTSP").put("rtsp", new JSONObject().put("host", "127.0.0.1").put("port", "554"))
                            .put("top_banner_url", "http://127.0.0.1/top");
                }
                return ad;
            default:
                return new JSONObject();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The match is exact, so callers include the trailing space of commands without an event.
     */
    private boolean got(String command) {
        synchronized (commands) {
            return commands.contains(command);
        }
    }

    private void initOk() {
        assertTrue(sdk.init(app, listener, "app1"));
        // Runs the work that init posted to the main looper, so sdk_init has been sent before the
        // check that follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got("sdk_init "));
    }

    /** Requests an ad and builds the screen that the request started. */
    private <T extends Activity> T requestScreen(String mode, Class<T> screen) {
        assertTrue(sdk.requestAd(mode));
        // getNextStartedActivity removes the intent it returns, so a second request in the same
        // test sees only its own screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void admovieShowsTheTagAndClosingAsksThenReportsFinished() throws Exception {
        initOk();
        HTML5Activity screen = requestScreen("js", HTML5Activity.class);
        // The ad tag is expected to be loaded as data into the WebView, with mixed content
        // refused.
        assertEquals("<b>ad</b>", shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, screen.webView.getSettings().getMixedContentMode());
        // The file named in the sdk_init reply must have been downloaded with the body the server
        // gives for /files/.
        assertEquals("cached", new String(Files.readAllBytes(sdk.getCachedFile("intro.txt").toPath())));

        // The first back press opens a confirmation dialog and leaves the screen open.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
        // Confirming sends ad_finished, and the listener receives -2147418111.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got("ad_finished "));
        assertEquals(List.of(-2147418111), closed);
        assertTrue(screen.isFinishing());

        // once the creative unlocks the close, back closes at once
        screen = requestScreen("js", HTML5Activity.class);
        WebView view = screen.webView;
        // Returning true means the client consumed this URL instead of letting the WebView load
        // it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "dalvibex://enableclose"));
        // After the close is unlocked, back skips the dialog: it reports click_back, the listener
        // receives -2147418110 and the screen finishes.
        screen.onBackPressed();
        assertTrue(got("ad_event click_back"));
        assertEquals(List.of(-2147418111, -2147418110), closed);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webrtcOpensTheRtcPageAndBootsIt() {
        initOk();
        HTML5Activity screen = requestScreen("webrtc", HTML5Activity.class);
        WebView view = screen.webView;
        assertEquals(base + "/rtc", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, base + "/rtc");
        // The boot call is built from package_name, boot_func and the webrtc host and port. The
        // port arrives as the string "9000" and is written as a bare number.
        assertEquals("javascript:game.boot('127.0.0.1',9000)", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void cloudPlaysTheStreamUntilItEndsOrStalls() {
        initOk();
        DalviBexActivity screen = requestScreen("cloud", DalviBexActivity.class);
        assertEquals("127.0.0.1", screen.getIntent().getStringExtra("host"));
        // The video view is expected to be the first child of the screen's content view.
        VideoView video = (VideoView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("rtsp://127.0.0.1:554", shadowOf(video).getVideoURIString());
        // Completing the stream reports ad_finished, and the listener receives -2147418110.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(got("ad_finished "));
        assertEquals(List.of(-2147418110), closed);

        screen = requestScreen("cloud", DalviBexActivity.class);
        // The second stream never completes, so the test expects that within 20 seconds the screen
        // finishes and the listener receives -2147418111.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(List.of(-2147418110, -2147418111), closed);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fullCapacityClosesAtOnceAndOtherJsShowsOverTheApp() {
        initOk();
        // A full_capacity ad makes requestAd return false; the listener receives -2147418112 at
        // once and no screen is started.
        assertFalse(sdk.requestAd("full_capacity"));
        assertEquals(List.of(-2147418112), closed);
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(sdk.requestAd("banner"));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = app.findViewById(android.R.id.content);
        // A banner is not shown in a new activity; its WebView is expected as the last child of
        // the host's content view.
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("<b>banner</b>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aServerThatDoesNotAnswerFreesTheCallerWithinSeconds() {
        initOk();
        // A real thread pool replaces the inline executor, so the "slow" request waits on a
        // background thread while the server holds it.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        long start = System.nanoTime();
        assertFalse(sdk.requestAd("slow"));
        // The server holds the answer for up to 10 seconds, but requestAd must give up and return
        // false in under 5.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forbiddenRefusesEveryLaterCall() {
        // This first init returns true; the FORBIDDEN answer only takes effect once the main
        // looper has run.
        assertTrue(sdk.init(app, listener, "blocked"));
        shadowOf(Looper.getMainLooper()).idle();
        // After FORBIDDEN, init and requestAd both return false, and the listener receives
        // -2147418112 once.
        assertFalse(sdk.init(app, listener, "blocked"));
        assertFalse(sdk.requestAd("js"));
        assertEquals(List.of(-2147418112), closed);
    }
}
