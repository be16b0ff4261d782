/*
 * Posts a JSON string to the address in a system property on the calling thread, which it blocks
 * for up to the 15-second connect and read timeouts each. It reports through the listener: onError
 * for a missing address, a non-2xx status or any exception, and onResponse with the parsed answer
 * otherwise.
 */
package prinerel.sdk.base;

import prinerel.sdk.listener.PrineRelImpressionRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts a JSON body to the analytics server on the calling thread and answers the listener. The
 * code names no server address: it is the system property "prinerel.impression.url", and with none
 * set every post fails.
 */
public class PrineRelRequestPost {

	public static final String URL_PROPERTY = "prinerel.impression.url";

	private final PrineRelImpressionRequestListener listener;

	public PrineRelRequestPost(PrineRelImpressionRequestListener listener) {
		this.listener = listener;
	}

	public void go(String body) {
		String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.isEmpty()) {
			listener.onError("no analytics server address set (" + URL_PROPERTY + ")");
			return;
		}
		JSONObject response;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				int code = connection.getResponseCode();
				// Integer division keeps 200 to 299: 204 gives 2 and passes, 404 gives 4 and
				// fails.
				if (code / 100 != 2) {
					listener.onError("HTTP " + code);
					return;
				}
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;)
						text.write(buffer, 0, n);
				}
				String answer = text.toString("UTF-8").trim();
				// An empty answer reaches onResponse as null; text that is not a JSON object
				// throws and goes to onError.
				response = answer.isEmpty() ? null : new JSONObject(answer);
			} finally {
				// Also runs on the early non-2xx return.
				connection.disconnect();
			}
		} catch (Exception e) {
			// getMessage may be null, which becomes the text "null".
			listener.onError(String.valueOf(e.getMessage()));
			return;
		}
		listener.onResponse(response);
	}
}
