/*
 * Plays a one-ad VAST document through NativeVastPlayerView in a plain host activity, with
 * Robolectric's media player and a local HTTP server that records every tracking path it receives.
 * Each test registers the media, builds the view, fakes the surface creation a device would do and
 * then advances the main-looper clock to move playback forward. Assertions cover the tracking
 * requests, the listener events in order and the player state, including handing playback to
 * FullscreenActivity and back.
 */
package com.belbelix.sdk.nativead.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;
import com.belbelix.sdk.vast.domain.MediaFileMatcherFactory;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.tracking.EventTracker;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The native VAST player inline and in fullscreen, as a host activity shows it. */
@RunWith(RobolectricTestRunner.class)
public class NativeVastPlayerViewTest {

    /**
     * One inline linear creative of 10 seconds with one 640x360 mp4; show replaces "H/" with the
     * server address and MEDIA with the file name, and the player fills [ERRORCODE] in the error
     * URL.
     */
    private static final String DOC = "<VAST version=\"3.0\"><Ad><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
            + "<Error>H/error?code=[ERRORCODE]</Error><Impression>H/impression</Impression>"
            + "<Creatives><Creative><Linear><Duration>00:00:10</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">H/start</Tracking><Tracking event=\"firstQuartile\">H/q1</Tracking>"
            + "<Tracking event=\"midpoint\">H/mid</Tracking><Tracking event=\"thirdQuartile\">H/q3</Tracking>"
            + "<Tracking event=\"complete\">H/complete</Tracking><Tracking event=\"mute\">H/mute</Tracking>"
            + "<Tracking event=\"unmute\">H/unmute</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickTracking>H/click</ClickTracking></VideoClicks><MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">H/MEDIA</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    /**
     * Server threads add to this while the test thread reads it, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * Every MediaPlayer shadow in creation order: index 0 is the inline player, index 1 the
     * fullscreen one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private HttpServer server;
    private String host;
    private ActivityController<Activity> hostActivity;
    private VastPlayer vastPlayer;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Status 200 with length -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        hostActivity = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private NativeVastPlayerView show(String media) throws Exception {
        final Activity activity = hostActivity.get();
        final VastModel model = VastModel.Processor.prepare(Vast.process(DOC.replace("MEDIA", media).replace("H/", host + "/")),
                new MediaPicker(activity, new MediaFileMatcherFactory()), null, null);
        // Kept so tests can read its pause state and volume and feed it video size changes.
        vastPlayer = VastPlayer.buildDefault(activity);
        final NativeVastPlayerView view = new NativeVastPlayerView.Builder()
                .setVastPlayer(vastPlayer)
                .setTracker(EventTracker.buildDefault(model))
                .setVastModel(model)
                .build(activity);
        view.setListener(new NativeAdVastPlayerViewListener() {
            public void onClick() { heard.add("click"); }
            public void onError() { heard.add("error"); }
            public void onCompleted() { heard.add("completed"); }
            public void onStarted() { heard.add("started"); }
        });
        activity.setContentView(view);
        createSurface(view);
        return view;
    }

    private static void addMedia(Activity activity, String url) {
        // A 10000 ms clip with no preparation delay, matching the 10-second duration the document
        // declares.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Stands in for the device, which creates the surface of a SurfaceView on screen. */
    private static void createSurface(View playerView) {
        // Runs the view's pending work first, so callbacks it registers in posted work are in
        // place.
        idleFor(0);
        final Surface surface = new Surface(new SurfaceTexture(1));
        // A real Surface over a SurfaceTexture, so the player gets a usable surface from
        // getSurface.
        final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback callback : surfaceHolder(playerView).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idleFor(0);
    }

    private static ShadowSurfaceView.FakeSurfaceHolder surfaceHolder(View playerView) {
        return shadowOf((SurfaceView) playerView.findViewById(R.id.avo_nativead_vast_surface_view)).getFakeSurfaceHolder();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Button button(View playerView, int index) {
        // Panel children by index: 0 is the sound button, 1 the fullscreen button, 2 a button
        // shown after completion.
        return (Button) ((ViewGroup) playerView.findViewById(R.id.avo_nativead_vast_button_panel_view)).getChildAt(index);
    }

    /** Trackings are sent on the tracker's own threads. */
    private void awaitRequests(String... paths) throws InterruptedException {
        // Polls every 50 ms for up to 100 rounds, about 5 seconds; the extra 100 ms lets late
        // duplicates arrive before counts are taken, and the assertion message lists every request
        // seen.
        for (int i = 0; i < 100 && !requests.containsAll(Arrays.asList(paths)); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertTrue(requests.toString(), requests.containsAll(Arrays.asList(paths)));
    }

    @Test
    public void playsAndSendsEachPlaybackTrackingOnce() throws Exception {
        // Media must be registered before show, which hands the URL to the player.
        addMedia(hostActivity.get(), host + "/ad.mp4");
        final NativeVastPlayerView view = show("ad.mp4");
        // 11 seconds passes the 10-second clip, so every quartile and complete are due.
        idleFor(11000);

        awaitRequests("/impression", "/start", "/q1", "/mid", "/q3", "/complete");
        for (String path : Arrays.asList("/impression", "/start", "/q1", "/mid", "/q3", "/complete")) {
            // Each playback tracking must arrive exactly once, even after the clip has ended.
            assertEquals(path, 1, Collections.frequency(requests, path));
        }
        assertEquals(Arrays.asList("started", "completed"), heard);
        assertEquals(View.GONE, view.findViewById(R.id.avo_nativead_vast_progress_view).getVisibility());
        assertEquals(View.VISIBLE, button(view, 2).getVisibility());

        // The post-completion button restarts playback: the player is started again and not
        // paused.
        button(view, 2).performClick();
        idleFor(1000);
        assertFalse(vastPlayer.isPaused());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void soundButtonSwitchesTheSoundAndSendsMuteAndATapSendsTheClick() throws Exception {
        addMedia(hostActivity.get(), host + "/ad.mp4");
        final NativeVastPlayerView view = show("ad.mp4");
        idleFor(1000);
        final Button sound = button(view, 0);
        // Playback starts muted: volume 0 and the label "Sound off".
        assertEquals("Sound off", sound.getText().toString());
        assertEquals(0f, vastPlayer.getVolume(), 0);

        sound.performClick();
        assertEquals("Sound on", sound.getText().toString());
        // Each press flips the label and the player's volume between 0 and 1, sending unmute and
        // mute.
        assertEquals(1f, players.get(0).getLeftVolume(), 0);
        sound.performClick();
        assertEquals("Sound off", sound.getText().toString());
        assertEquals(0f, players.get(0).getLeftVolume(), 0);

        // A tap on the video surface sends the click tracking and reports onClick.
        view.findViewById(R.id.avo_nativead_vast_surface_view).performClick();
        awaitRequests("/unmute", "/mute", "/click");
        assertEquals(Arrays.asList("started", "click"), heard);
    }

    @Test
    public void fullscreenGoesOnFromThePositionAndVolumeAndTellsTheInlineViewUntilItCloses() throws Exception {
        addMedia(hostActivity.get(), host + "/ad.mp4");
        final NativeVastPlayerView inline = show("ad.mp4");
        // Three seconds in, sound on, then the fullscreen button; the test takes the started
        // intent and pauses the host as the system would.
        idleFor(3000);
        button(inline, 0).performClick();
        button(inline, 1).performClick();
        final Intent intent = shadowOf(hostActivity.get()).getNextStartedActivity();
        hostActivity.pause();

        final ActivityController<FullscreenActivity> fullscreen = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        final View fullscreenView = ((ViewGroup) fullscreen.get().findViewById(android.R.id.content)).getChildAt(0);
        createSurface(fullscreenView);
        final ShadowMediaPlayer fullscreenPlayer = players.get(1);
        // The fullscreen player starts within 100 ms of the inline position and keeps volume 1.
        assertEquals(3000, fullscreenPlayer.getCurrentPositionRaw(), 100);
        assertEquals(1f, fullscreenPlayer.getLeftVolume(), 0);
        assertEquals("Exit full screen", button(fullscreenView, 1).getText().toString());
        // The fullscreen start reaches the inline view's listener too.
        assertEquals(Arrays.asList("started", "started"), heard);

        // Another 8 seconds makes 11 in all, past the 10-second end, so vastPlayer reports paused
        // and completed is heard.
        idleFor(8000);
        assertTrue(vastPlayer.isPaused());
        assertEquals(Arrays.asList("started", "started", "completed"), heard);

        button(fullscreenView, 1).performClick();
        assertTrue(fullscreen.get().isFinishing());
        // Tears the fullscreen activity down and destroys its surface, as a device would on
        // closing.
        fullscreen.pause().stop().destroy();
        for (SurfaceHolder.Callback callback : surfaceHolder(fullscreenView).getCallbacks()) {
            callback.surfaceDestroyed(surfaceHolder(fullscreenView));
        }
        assertEquals(2, players.size());
        hostActivity.resume();
        idleFor(1000);
        // Back on the host, the inline player sits at the 10000 ms end and sends started and
        // completed once more.
        assertEquals(10000, players.get(0).getCurrentPositionRaw(), 100);
        assertEquals(Arrays.asList("started", "started", "completed", "started", "completed"), heard);
    }

    @Test
    public void mediaErrorsSendTheErrorTrackingWithTheirCode() throws Exception {
        // Setting this data source throws, which the test expects to send the error tracking with
        // code 401.
        ShadowMediaPlayer.addException(DataSource.toDataSource(hostActivity.get(), Uri.parse(host + "/missing.mp4")),
                new IOException("not found"));
        show("missing.mp4");
        idleFor(1000);
        awaitRequests("/error?code=401");

        addMedia(hostActivity.get(), host + "/ad.mp4");
        // An error 2000 ms into playback with the timed-out extra is expected to send code 402.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(hostActivity.get(), Uri.parse(host + "/ad.mp4")))
                .scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        show("ad.mp4");
        idleFor(3000);
        awaitRequests("/error?code=402");
        // The first view reports only error; the second starts, then errors.
        assertEquals(Arrays.asList("error", "started", "error"), heard);
    }

    @Test
    public void inlineVideoIsRefittedToTheWholeViewWhenTheVideoSizeChanges() throws Exception {
        addMedia(hostActivity.get(), host + "/ad.mp4");
        final NativeVastPlayerView view = show("ad.mp4");
        final View container = (View) view.findViewById(R.id.avo_nativead_vast_surface_view).getParent();
        // A portrait size fills the view's height and a landscape size its width, so the video
        // fits the whole view either way.
        vastPlayer.onVideoSizeChanged(360, 640);
        idleFor(100);
        assertEquals(view.getHeight(), container.getHeight());

        vastPlayer.onVideoSizeChanged(640, 360);
        idleFor(100);
        assertEquals(view.getWidth(), container.getWidth());
    }

    @Test
    public void aMediaDurationWithinASecondOfTheDeclaredOneIsNoError() throws Exception {
        // The clip runs 10040 ms against the declared 10 seconds; 40 ms is within a second, so no
        // 202 error tracking may go out.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hostActivity.get(), Uri.parse(host + "/ad.mp4")),
                new ShadowMediaPlayer.MediaInfo(10040, 0));
        show("ad.mp4");
        idleFor(1000);
        awaitRequests("/impression", "/start");
        assertFalse(requests.toString(), requests.contains("/error?code=202"));
    }
}
