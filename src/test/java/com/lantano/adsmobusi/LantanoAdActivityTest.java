/*
 * Tests LantanoAdActivity as a host activity would use it: show() calls LantanoAdActivity.start,
 * takes the captured intent and builds the ad activity from it with Robolectric. The tests then
 * check which image view is used (GifView or a plain ImageView), when the close button appears,
 * the link opening, the timeout, the impression pixel, the listener callbacks and orientation
 * changes. The local HttpServer answers every path with 204 and records the path in a static
 * queue, so a pixel request sent from another thread can be awaited with a poll timeout. Images
 * are generated in memory at a chosen width, and that width shows which image the screen actually
 * displays.
 */
package com.lantano.adsmobusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LantanoAdActivityTest {

    /** Paths of the requests that reached the stand-in ad server on 127.0.0.1. */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Replaced in each setUp and stopped in tearDown.
     */
    static HttpServer server;
    final List<String> events = new ArrayList<>();

    /**
     * The queue is static and outlives each test, so it is emptied before a new server starts
     * recording.
     */
    static String startServer() throws Exception {
        requests.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // 204 with length -1 sends no body; closing the exchange ends the request at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Encodes a blank RGB image that is width pixels wide and 20 high; for example image("gif",
     * 40) gives a 40x20 GIF.
     */
    static byte[] image(String format, int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts the ad from a fresh host activity with a listener that logs "showed" and "closed". It
     * builds the ad activity from the captured intent and brings it to the resumed state.
     */
    private ActivityController<LantanoAdActivity> show(AdInfo ad) {
        Activity game = Robolectric.setupActivity(Activity.class);
        LantanoAdActivity.start(game, ad, new LantanoAdActivityListener() {
            @Override
            public void onAdScreenShowed() {
                events.add("showed");
            }

            @Override
            public void onAdScreenClosed() {
                events.add("closed");
            }
        });
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(LantanoAdActivity.class, started).setup();
    }

    @Test
    public void showsAStaticImageAndTheCloseButtonAfterTheCountdown() throws Exception {
        AdInfo ad = new AdInfo();
        ad.setTypeAdvert(LantanoAdType.INTERSTITIAL);
        // The URL's host cannot resolve, so a 30-pixel-wide bitmap can only come from the bytes
        // set on the next line.
        ad.setImgUrlPortrait("http://ads.invalid/portrait.png");
        ad.setImgPortrait(image("png", 30));
        // Hides the close button for 2 seconds, and a back press during that time is ignored.
        ad.setClose(2);
        ad.setPixelUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/pixel?ad=1");
        ActivityController<LantanoAdActivity> controller = show(ad);
        LantanoAdActivity activity = controller.get();

        ImageView image = activity.getWindow().getDecorView().findViewWithTag("TAG_IMAGE_INTERSTITIAL_ID");
        assertFalse(image instanceof GifView);
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(List.of("showed"), events);
        // The pixel request arrives from another thread, so the test waits up to 10 seconds for
        // its path.
        assertEquals("/pixel?ad=1", requests.poll(10, TimeUnit.SECONDS));

        assertEquals(View.GONE, activity.imageClose.getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.imageClose.getVisibility());
        activity.imageClose.performClick();
        assertTrue(activity.isFinishing());

        // "closed" is expected only after the activity is destroyed, not when it starts finishing.
        controller.pause().stop().destroy();
        assertEquals(List.of("showed", "closed"), events);
    }

    @Test
    public void playsAGifFromTheOtherOrientationOpensTheLinkAndTimesOut() throws Exception {
        AdInfo ad = new AdInfo();
        ad.setTypeAdvert(LantanoAdType.INTERSTITIAL);
        // Only a landscape image is given, and its URL ends in an upper-case ".GIF", which still
        // has to produce a GifView.
        ad.setImgUrlLandscape("http://ads.invalid/landscape.GIF");
        ad.setImgLandscape(image("gif", 40));
        ad.setLinkUrl("http://ads.invalid/offer");
        // With a 5 second timeout, the screen is still open after 4 seconds and finishing after 5.
        ad.setTimeout(5);
        LantanoAdActivity activity = show(ad).get();

        ImageView view = activity.getWindow().getDecorView().findViewWithTag("TAG_IMAGE_INTERSTITIAL_ID");
        assertTrue(view instanceof GifView);
        assertEquals(40, view.getDrawable().getIntrinsicWidth());
        // No close delay is set, so the close button shows at once.
        assertEquals(View.VISIBLE, activity.imageClose.getVisibility());
        view.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://ads.invalid/offer", opened.getDataString());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        // No pixel URL is set, so the server must receive nothing.
        assertNull(requests.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void anAdStartedWhenTheLastOneClosesShowsWithItsOwnListener() throws Exception {
        AdInfo first = new AdInfo();
        first.setTypeAdvert(LantanoAdType.INTERSTITIAL);
        first.setImgUrlPortrait("http://ads.invalid/first.png");
        first.setImgPortrait(image("png", 30));
        AdInfo next = new AdInfo();
        next.setTypeAdvert(LantanoAdType.INTERSTITIAL);
        next.setImgUrlPortrait("http://ads.invalid/next.png");
        next.setImgPortrait(image("png", 50));
        Activity game = Robolectric.setupActivity(Activity.class);
        // The first ad's close callback starts the next ad from inside onAdScreenClosed; the test
        // checks that the next ad reports to its own listener.
        LantanoAdActivity.start(game, first, new LantanoAdActivityListener() {
            @Override
            public void onAdScreenShowed() {
            }

            @Override
            public void onAdScreenClosed() {
                LantanoAdActivity.start(game, next, new LantanoAdActivityListener() {
                    @Override
                    public void onAdScreenShowed() {
                        events.add("next showed");
                    }

                    @Override
                    public void onAdScreenClosed() {
                        events.add("next closed");
                    }
                });
            }
        });
        ActivityController<LantanoAdActivity> shown = Robolectric.buildActivity(LantanoAdActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        shown.get().imageClose.performClick();
        // Destroying the first screen fires its onAdScreenClosed, which queues the intent for the
        // next ad.
        shown.pause().stop().destroy();

        shown = Robolectric.buildActivity(LantanoAdActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertFalse(shown.get().isFinishing());
        ImageView image = shown.get().getWindow().getDecorView().findViewWithTag("TAG_IMAGE_INTERSTITIAL_ID");
        // A width of 50 shows that the second screen displays the next ad's image, not the first
        // one's.
        assertEquals(50, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        shown.pause().stop().destroy();
        // The first listener logs nothing, so only the next ad's two events may appear.
        assertEquals(List.of("next showed", "next closed"), events);
    }

    @Test
    public void turningBetweenAStaticImageAndAGifKeepsAnAdUnderTheCloseButton() throws Exception {
        AdInfo ad = new AdInfo();
        ad.setTypeAdvert(LantanoAdType.INTERSTITIAL);
        // The portrait URL ends in ".jpg" while its bytes are a PNG, so a static view is expected
        // because the URL is not a GIF.
        ad.setImgUrlPortrait("http://ads.invalid/ads/3/portrait.jpg");
        ad.setImgPortrait(image("png", 30));
        ad.setImgUrlLandscape("http://ads.invalid/ads/3/landscape.gif");
        ad.setImgLandscape(image("gif", 40));
        RuntimeEnvironment.setQualifiers("port");
        ActivityController<LantanoAdActivity> controller = show(ad);
        ViewGroup layout = (ViewGroup) controller.get().imageClose.getParent();

        // After each turn the layout must hold exactly two children: the new image at index 0, a
        // GifView only in landscape, and the close button at index 1. The old image must be
        // replaced, not left stacked beside the new one.
        for (String turn : new String[] {"land", "port"}) {
            RuntimeEnvironment.setQualifiers(turn);
            controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
            assertEquals(2, layout.getChildCount());
            View shown = layout.getChildAt(0);
            assertEquals(turn.equals("land"), shown instanceof GifView);
            assertEquals("TAG_IMAGE_INTERSTITIAL_ID", shown.getTag());
            assertEquals(controller.get().imageClose, layout.getChildAt(1));
        }
    }
}
