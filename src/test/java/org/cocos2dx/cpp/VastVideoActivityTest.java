/*
 * Runs the rewarded-video path end to end. A local server answers the VAST request with a given
 * body, AppActivity.showGilletteVideo starts VastVideoActivity, and the test drives the looper
 * until that screen closes. VASTParser and VASTPlayer handle the document and playback, while
 * ShadowMediaPlayer decides each media file's outcome, so the game log shows whether the watched
 * call was sent.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VastVideoActivityTest {

    private HttpServer server;

    /** Serves body at /Serving on 127.0.0.1, opens the screen as the game does and runs it until it closes. */
    private VastVideoActivity run(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Serving", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // vastServer is static, and is pointed here at this test's own port.
        VastVideoActivity.vastServer = "http://127.0.0.1:" + server.getAddress().getPort();

        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.showGilletteVideo();
        VastVideoActivity video = Robolectric.buildActivity(VastVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Up to 250 rounds of 20 ms real sleep and 200 ms looper time, about 5 s and 50 s; the
        // real sleep lets other threads, such as the server's, run.
        for (int i = 0; i < 250 && !video.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return video;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String vast(String media) {
        // VASTParser's trim removes the spaces around the address inside CDATA, and the
        // three-second Duration matches the 3000 ms media length used below.
        return "<?xml version=\"1.0\"?>\n<VAST version=\"2.0\"><Ad id=\"1\"><InLine>"
                + "<Creatives><Creative><Linear><Duration>00:00:03</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\"><![CDATA[ " + media + " ]]></MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void playsTheFetchedAdAndTellsTheGame() throws Exception {
        String media = "http://127.0.0.1/ad.mp4";
        // The shadow fetches nothing: this entry gives the address a 3000 ms length, so prepare
        // succeeds and completion follows after that much looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(3000, 100));
        VastVideoActivity video = run(vast(media));

        assertTrue(video.isFinishing());
        assertTrue(AppActivityTest.gameReceived("gilletteVideoWatched()"));
    }

    @Test
    public void closesWithoutTellingTheGameWhenTheAdsVideoFailsToLoad() throws Exception {
        String media = "http://127.0.0.1/gone.mp4";
        // Makes setDataSource throw for this address; VASTPlayer.load catches the exception and
        // reports it through onVASTPlayerFail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(media), new IOException("not found"));
        VastVideoActivity video = run(vast(media));

        assertTrue(video.isFinishing());
        assertFalse(AppActivityTest.gameReceived("gilletteVideoWatched()"));
    }

    @Test
    public void closesWithoutTellingTheGameWhenTheAnswerIsNoVast() throws Exception {
        // Plain text is not a VAST document, so VASTParser answers with an error code instead of a
        // model.
        VastVideoActivity video = run("Service unavailable");

        assertTrue(video.isFinishing());
        assertFalse(AppActivityTest.gameReceived("gilletteVideoWatched()"));
    }
}
