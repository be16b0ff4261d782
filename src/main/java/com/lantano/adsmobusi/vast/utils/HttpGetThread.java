package com.lantano.adsmobusi.vast.utils;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one GET request to a tracking URL and drops the answer; a failure is only logged.
 */
public class HttpGetThread extends Thread {

    private final String url;

    public HttpGetThread(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // getResponseCode sends the request. The body is never read; only the status is
            // logged.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and waiting for the answer take at most about 10 s each.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            Log.d("Lantano SDK", "GET " + url + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            // Any failure, a bad URL included, ends here and is not retried.
            Log.d("Lantano SDK", "GET " + url + " failed: " + e);
        }
    }
}
