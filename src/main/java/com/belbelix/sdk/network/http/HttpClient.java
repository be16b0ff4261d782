package com.belbelix.sdk.network.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Sends a GET request to the URL on the caller's thread.
     *
     * @return the response status code.
     */
    public int get(String url) throws IOException {
        // Only the status is read; the response body is never consumed.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status, including errors, is returned rather than thrown. A connect or a read
            // that takes longer than 10 seconds throws.
            return connection.getResponseCode();
        } finally {
            // Runs on success and on failure, releasing the connection.
            connection.disconnect();
        }
    }
}
