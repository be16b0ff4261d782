/*
 * Turns a batch of log events into a JSON array and POSTs it to one endpoint with the JSON content
 * type.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;

import com.belbelix.sdk.network.http.ByteArrayHttpBody;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LogEventsSender {

    private final HttpClient httpClient;
    private final String endpoint;

    LogEventsSender(@NonNull HttpClient httpClient, @NonNull String endpoint) {
        this.httpClient = httpClient;
        this.endpoint = endpoint;
    }

    @NonNull
    private static JSONArray asJson(@NonNull List<LogEvent> events) {
        final JSONArray eventsArr = new JSONArray();
        JSONObject jsonObj;
        // Events whose JSON form is null are left out rather than added as null entries.
        for (LogEvent event : events) {
            jsonObj = event.toJsonObj();
            if (jsonObj != null) {
                eventsArr.put(jsonObj);
            }
        }
        return eventsArr;
    }

    void send(@NonNull List<LogEvent> events) {
        // An empty batch sends no request, which matters because the send loop can pass an empty
        // list.
        if (!events.isEmpty()) {
            // An IOException is swallowed, so a failed batch is neither retried nor put back in
            // the queue, and its events are lost.
            try {
                httpClient.execute(new HttpRequest.Builder()
                        .setHttpMethod(HttpMethod.POST)
                        .setUrl(endpoint)
                        .setBody(new ByteArrayHttpBody(asJson(events).toString(), "application/json"))
                        .build());
            } catch (IOException ignore) {
                // do nothing
            }
        }
    }
}
