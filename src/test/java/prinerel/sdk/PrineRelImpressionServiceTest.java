/*
 * Tests one pass of the impression service. Stored ad counters are posted as JSON to a local
 * server, whose address goes in through a system property, and the server's answer decides what
 * stays in the preferences. A 200 answer with a country is expected to store that country and drop
 * the counters. A 500 answer leaves both as they were.
 */
package prinerel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prinerel.sdk.base.PrineRelPreferences;
import prinerel.sdk.base.PrineRelRequestPost;

@RunWith(RobolectricTestRunner.class)
public class PrineRelImpressionServiceTest {

	/**
	 * The counters are keyed by parts joined with "*". The tests expect
	 * "banner*admob*ca-1*facebook" to become PlacementID ca-1 and MedNetwork facebook, and
	 * "video*unity" to give empty strings and a Click of 0.
	 */
	private static final String STORED = "{\"banner*admob*ca-1*facebook\":"
			+ "{\"impression\":3,\"click\":1,\"request\":5,\"filled\":4},"
			+ "\"video*unity\":{\"impression\":2,\"request\":2,\"filled\":2}}";

	private HttpServer server;
	/**
	 * Counted down once the response is written; await returning also makes the server thread's
	 * write of body visible to the test.
	 */
	private final CountDownLatch posted = new CountDownLatch(1);
	private String body;

	@After
	public void stopServer() {
		server.stop(0);
		// Cleared so that the URL does not carry into other tests in this JVM.
		System.clearProperty(PrineRelRequestPost.URL_PROPERTY);
	}

	/** Starts the service on the stored counters, with a server that answers status/answer, and
	 * returns the preferences once its first pass is over (it then waits 90 s on itself). */
	private SharedPreferences onePass(int status, String answer) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
			posted.countDown();
		});
		server.start();
		System.setProperty(PrineRelRequestPost.URL_PROPERTY,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/impression");
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(PrineRelPreferences.NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the counters are in place before the service starts.
		prefs.edit().putString(PrineRelPreferences.AD_NETWORK_DATA, STORED).commit();

		// startCommand(0, 1) passes no flags and a start id of 1.
		PrineRelImpressionService service = Robolectric.buildService(PrineRelImpressionService.class)
				.create().startCommand(0, 1).get();
		assertTrue(posted.await(20, TimeUnit.SECONDS));
		// The pass holds the service's monitor until its wait: taking it means the pass is over.
		synchronized (service) {
			return prefs;
		}
	}

	@Test
	public void onePassPostsTheCountersStoresTheCountryAndClears() throws Exception {
		SharedPreferences prefs = onePass(200, "{\"Country\":\"TR\"}");

		JSONArray sent = new JSONArray(body);
		assertEquals(2, sent.length());
		JSONObject banner = sent.getJSONObject(0), video = sent.getJSONObject(1);
		// The counters come from a JSON object, whose key order is not fixed, so the two entries
		// are put back in order by placement.
		if (!banner.getString("PlacementID").equals("ca-1")) {
			banner = video;
			video = sent.getJSONObject(0);
		}
		assertEquals("{\"Impression\":3,\"Click\":1,\"Request\":5,\"Filled\":4,"
				+ "\"PlacementID\":\"ca-1\",\"MedNetwork\":\"facebook\"}", banner.toString());
		assertEquals("{\"Impression\":2,\"Click\":0,\"Request\":2,\"Filled\":2,"
				+ "\"PlacementID\":\"\",\"MedNetwork\":\"\"}", video.toString());
		assertEquals("TR", prefs.getString(PrineRelPreferences.COUNTRY, null));
		// The counters are expected to be gone once the post succeeds.
		assertNull(prefs.getString(PrineRelPreferences.AD_NETWORK_DATA, null));
	}

	@Test
	public void aFailedPostKeepsTheCountersForTheNextPass() throws Exception {
		SharedPreferences prefs = onePass(500, "");

		// The stored counters are expected back unchanged, string for string.
		assertEquals(STORED, prefs.getString(PrineRelPreferences.AD_NETWORK_DATA, null));
		assertNull(prefs.getString(PrineRelPreferences.COUNTRY, null));
	}
}
