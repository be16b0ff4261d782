/*
 * Drives VAST XML through Vast.process and then VastModel.Processor.prepare, and checks the
 * prepared model, the errors thrown and the URLs the code requests. Before every test a local
 * HttpServer is bound to a free port; doc() rewrites each "H/" prefix to that server. Tracking,
 * error and wrapper URLs therefore reach the server, which records every request path in requests.
 * The server serves INLINE at /inline, the truncated CUT at /cut, and an empty body anywhere else.
 * Error reporting is verified by finding paths in that log with [ERRORCODE] already replaced by a
 * number such as 101, 102, 301 or 100.
 */
package com.belbelix.sdk.vast.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VAST documents parsed, unwrapped and prepared into the model that the player plays. */
@RunWith(RobolectricTestRunner.class)
public class VastTest {

    /**
     * One inline ad with a root Error and an ad Error, and an impression in CDATA. Its 30.5 second
     * linear has start, 25% progress and fullscreen trackings. There are two progressive MP4 files
     * of different sizes; the second URL sits in CDATA with spaces around it. It also has an icon
     * shown from 5 seconds and a 300x250 companion with its own view and click tracking.
     */
    private static final String INLINE = "<VAST version=\"3.0\"><Error>H/error?root=[ERRORCODE]</Error>"
            + "<Ad id=\"1\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
            + "<Error>H/error?ad=[ERRORCODE]</Error><Impression><![CDATA[H/impression]]></Impression>"
            + "<Creatives><Creative><Linear><Duration>00:00:30.500</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">H/start</Tracking><Tracking event=\"progress\" offset=\"25%\">H/progress</Tracking>"
            + "<Tracking event=\"fullscreen\">H/fullscreen</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>H/landing</ClickThrough><ClickTracking>H/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\">H/big.mp4</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA[ H/small.mp4 ]]></MediaFile>"
            + "</MediaFiles><Icons><Icon width=\"20\" height=\"20\" offset=\"00:00:05\"><StaticResource>H/icon.png</StaticResource>"
            + "<IconClicks><IconClickThrough>H/why</IconClickThrough><IconClickTracking>H/iconclick</IconClickTracking></IconClicks>"
            + "<IconViewTracking>H/iconview</IconViewTracking></Icon></Icons></Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource>H/c.png</StaticResource>"
            + "<TrackingEvents><Tracking event=\"creativeView\">H/cview</Tracking></TrackingEvents>"
            + "<CompanionClickThrough>H/clanding</CompanionClickThrough><CompanionClickTracking>H/cclick</CompanionClickTracking>"
            + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

    /** INLINE cut off inside its MediaFiles, as a broken download leaves it. */
    private static final String CUT = INLINE.substring(0, INLINE.indexOf("<MediaFile "));

    private HttpServer server;
    private String host;
    /**
     * Copy-on-write because the server's dispatcher thread appends paths while the test thread
     * reads and compares the list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 asks for the default queue
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Built from the port actually bound, so every rewritten URL points at this server.
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            final String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            // Only /inline and /cut get a document; every other path, including tracking pings,
            // error URLs and /missing, gets an empty body.
            final String xml = uri.equals("/inline") ? INLINE
                    : uri.equals("/cut") ? CUT : "";
            // The served document is rewritten as well, so URLs inside a document fetched through
            // a wrapper also lead back here.
            final byte[] body = doc(xml).getBytes(StandardCharsets.UTF_8);
            // /missing answers 404 and everything else 200; a length of -1 tells HttpServer there
            // is no body, whereas 0 would mean a chunked reply.
            exchange.sendResponseHeaders(uri.equals("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String doc(String xml) {
        return xml.replace("H/", host + "/");
    }

    /**
     * The picker gets the Robolectric application context; the last two arguments of prepare are
     * passed as null.
     */
    private static VastModel prepare(Vast vast) {
        return VastModel.Processor.prepare(vast,
                new MediaPicker(RuntimeEnvironment.getApplication(), new MediaFileMatcherFactory()), null, null);
    }

    /**
     * Each tracking is rendered as "<type> <path>" with the host stripped, so the expectations do
     * not depend on the port.
     */
    private List<String> trackings(VastModel model) {
        final List<String> list = new ArrayList<>();
        for (Tracking tracking : model.trackings) {
            list.add(tracking.type + " " + tracking.url.replace(host, ""));
        }
        return list;
    }

    @Test
    public void inlineDocumentGivesThePickedFileWithItsTrackingsIconAndCompanion() throws Exception {
        final VastModel model = prepare(Vast.process(doc(INLINE)));

        // Of the 1280x720 and 640x360 files, the smaller one is expected, and the spaces around
        // its CDATA URL are gone.
        assertEquals(host + "/small.mp4", model.mediaModel.mediaUrl);
        // "00:00:30.500" is read as 30 s plus 500 ms, which gives 30500.
        assertEquals(30500, model.mediaModel.expectedDurationMillis);
        assertEquals(CacheStatus.Status.IS_LOADING, model.mediaModel.cacheStatus.status);
        assertEquals(host + "/landing", model.mediaModel.videoClickThroughUrl);
        // The list fixes both content and order. The ad-level Error is included but the root Error
        // is not, and the fullscreen Tracking has no entry.
        assertEquals(Arrays.asList("1 /error?ad=[ERRORCODE]", "2 /impression", "8 /start", "17 /progress",
                "3 /click", "4 /iconview", "5 /iconclick", "19 /cview", "6 /cclick"), trackings(model));
        // Index 3 is the progress entry in the order asserted above; its "25%" offset is held as a
        // percent flag plus the value 25.
        final Tracking progress = model.trackings.get(3);
        assertTrue(progress.percent);
        assertEquals(Long.valueOf(25), progress.offset);
        // The icon offset "00:00:05" becomes 5000 milliseconds.
        assertEquals(5000, model.iconModel.offset);
        assertEquals(host + "/icon.png", model.iconModel.resource);
        assertEquals(host + "/why", model.iconModel.clickThroughUrl);
        assertEquals(host + "/c.png", model.companionAdModel.resource);
        assertEquals(host + "/clanding", model.companionAdModel.clickThroughUrl);
    }

    @Test
    public void modelSurvivesAParcelRoundTrip() throws Exception {
        final VastModel model = prepare(Vast.process(doc(INLINE)));
        final Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading; otherwise createFromParcel would start at the
        // end of what was written.
        parcel.setDataPosition(0);
        final VastModel copy = VastModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(model.mediaModel.mediaUrl, copy.mediaModel.mediaUrl);
        assertEquals(model.mediaModel.expectedDurationMillis, copy.mediaModel.expectedDurationMillis);
        assertEquals(model.mediaModel.cacheStatus.status, copy.mediaModel.cacheStatus.status);
        assertEquals(model.mediaModel.videoClickThroughUrl, copy.mediaModel.videoClickThroughUrl);
        // Trackings are compared through their string form, so their type, path and order must all
        // survive the round trip.
        assertEquals(trackings(model), trackings(copy));
        assertEquals(Long.valueOf(25), copy.trackings.get(3).offset);
        assertEquals(model.iconModel.clickTrackingUrls, copy.iconModel.clickTrackingUrls);
        assertEquals(model.iconModel.offset, copy.iconModel.offset);
        assertEquals(model.companionAdModel.clickTrackingUrls, copy.companionAdModel.clickTrackingUrls);
        assertEquals(model.companionAdModel.resource, copy.companionAdModel.resource);
    }

    @Test
    public void wrapperResolvesToTheDocumentAtItsAdTagUriWithItsOwnTrackingsAdded() throws Exception {
        // The wrapper has no creatives of its own; its ad tag URI serves INLINE from this server.
        final String wrapper = "<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>w</AdSystem>"
                + "<VASTAdTagURI>H/inline</VASTAdTagURI><Impression>H/wrapper-impression</Impression>"
                + "</Wrapper></Ad></VAST>";
        final VastModel model = prepare(Vast.process(doc(wrapper)));

        assertEquals(host + "/small.mp4", model.mediaModel.mediaUrl);
        // Both the wrapper's impression and the inline ad's impression must end up in the merged
        // list.
        assertTrue(trackings(model).containsAll(Arrays.asList("2 /impression", "2 /wrapper-impression")));
        assertTrue(requests.contains("/inline"));
    }

    @Test
    public void wrapperThatCannotBeLoadedReports301AndGivesNoModel() throws Exception {
        // /missing answers 404, so the document behind the ad tag URI cannot be loaded.
        final String wrapper = "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>H/missing</VASTAdTagURI>"
                + "<Error>H/error?wrapper=[ERRORCODE]</Error></Wrapper></Ad></VAST>";

        assertNull(prepare(Vast.process(doc(wrapper))));
        assertTrue(requests.contains("/error?wrapper=301"));
    }

    @Test
    public void documentWithoutAdsReports101AndIsRefused() throws Exception {
        try {
            Vast.process(doc("<VAST version=\"3.0\"><Error>H/error?root=[ERRORCODE]</Error></VAST>"));
            fail();
        } catch (InvalidVastException expected) {
            // The log must hold exactly one path: the root error was reported once with 101, and
            // nothing else was requested.
            assertEquals(Arrays.asList("/error?root=101"), requests);
        }
    }

    @Test
    public void newerVersionReports102AndStillParses() throws Exception {
        // Only the version attribute changes; the expected log holds just the root error with 102,
        // and the ad's own Error URL is not requested.
        final Vast vast = Vast.process(doc(INLINE.replace("version=\"3.0\"", "version=\"4.0\"")));

        assertEquals(Arrays.asList("/error?root=102"), requests);
        assertEquals(host + "/small.mp4", prepare(vast).mediaModel.mediaUrl);
    }

    @Test(expected = XmlParseException.class)
    public void malformedXmlIsAParseError() throws Exception {
        // InLine is never closed before </Ad>, so the tags do not nest.
        Vast.process("<VAST version=\"3.0\"><Ad><InLine></Ad>");
    }

    @Test
    public void cutDocumentIsAParseErrorAndAWrapperWhoseTargetIsCutReports100() throws Exception {
        final String wrapper = "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>H/cut</VASTAdTagURI>"
                + "<Error>H/error?wrapper=[ERRORCODE]</Error></Wrapper></Ad></VAST>";
        // On a thread of its own, so that a parser which hangs fails the test instead of the build.
        final FutureTask<VastModel> parse = new FutureTask<>(() -> {
            // Four truncations: right after the root tag, inside an unknown Extensions child,
            // inside an InLine after AdSystem, and CUT. Each one must throw XmlParseException, and
            // fail(cut) names any input that parsed instead.
            for (String cut : new String[] {"<VAST version=\"3.0\">", "<VAST version=\"3.0\"><Extensions><X>",
                    "<VAST version=\"3.0\"><Ad><InLine><AdSystem>s</AdSystem>", CUT}) {
                try {
                    Vast.process(doc(cut));
                    fail(cut);
                } catch (XmlParseException expected) {
                }
            }
            // Fetching /cut returns the truncated INLINE, so prepare is expected to give null and
            // report 100 on the wrapper's Error URL.
            return prepare(Vast.process(doc(wrapper)));
        });
        final Thread thread = new Thread(parse);
        // As a daemon, a thread stuck in a parser cannot keep the JVM alive after the test ends.
        thread.setDaemon(true);
        thread.start();

        // get throws TimeoutException if the callable has not finished after 10 seconds. An
        // assertion failure inside it comes out as an ExecutionException.
        assertNull(parse.get(10, TimeUnit.SECONDS));
        assertTrue(requests.contains("/error?wrapper=100"));
    }
}
