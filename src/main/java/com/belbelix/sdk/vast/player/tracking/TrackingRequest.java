/*
 * Fills the VAST macros of a list of tracking URLs and sends each URL as a GET through the given
 * HttpClient. A TrackingRequestBuilder collects the trackings, the media URL, an optional error
 * code and an optional playhead time, and build() joins them with the client into a Runnable.
 * run() works through the list in order on whatever thread calls it; a failed request is logged
 * and the loop goes on to the next URL.
 */
package com.belbelix.sdk.vast.player.tracking;

import android.net.Uri;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.vast.domain.Tracking;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Calls each tracking URL with its VAST macros filled: [ERRORCODE] with the code,
 * [CONTENTPLAYHEAD] with the time and [ASSETURI] with the media URL.
 */
public class TrackingRequest implements Runnable {

    private final List<Tracking> trackings;
    private final String mediaUrl;
    private final Integer code;
    private final Long time;
    private final HttpClient httpClient;

    private TrackingRequest(List<Tracking> trackings, String mediaUrl, Integer code, Long time, HttpClient httpClient) {
        this.trackings = trackings;
        this.mediaUrl = mediaUrl;
        this.code = code;
        this.time = time;
        this.httpClient = httpClient;
    }

    @Override
    public void run() {
        for (Tracking tracking : trackings) {
            // Uri.encode escapes characters such as ':' and '/', so the media URL can sit inside
            // the tracking URL's query.
            String url = tracking.url.replace("[ASSETURI]", Uri.encode(mediaUrl));
            // With no code or no time set, the matching macro stays in the URL unchanged.
            if (code != null) {
                url = url.replace("[ERRORCODE]", String.valueOf(code));
            }
            if (time != null) {
                // Playhead in milliseconds as hh:mm:ss.mmm, e.g. 3723004 gives 1 hour, 62 % 60 = 2
                // minutes, 3723 % 60 = 3 seconds and 4 ms, so "01:02:03.004".
                url = url.replace("[CONTENTPLAYHEAD]", String.format(Locale.US, "%02d:%02d:%02d.%03d",
                        time / 3600000, time / 60000 % 60, time / 1000 % 60, time % 1000));
            }
            try {
                httpClient.get(url);
            } catch (IOException e) {
                VASTLog.e("Tracking request to " + url + " failed: " + e);
            }
        }
    }

    public static class TrackingRequestBuilder {

        private List<Tracking> trackings;
        private String mediaUrl;
        private Integer code;
        private Long time;

        public TrackingRequestBuilder setTrackings(List<Tracking> trackings) {
            this.trackings = trackings;
            return this;
        }

        public TrackingRequestBuilder setMediaUrl(String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        public TrackingRequestBuilder setCode(Integer code) {
            this.code = code;
            return this;
        }

        public TrackingRequestBuilder setTime(Long time) {
            this.time = time;
            return this;
        }

        /**
         * Fields never set stay null; the client is passed here rather than set, so every request
         * gets one.
         */
        public TrackingRequest build(HttpClient httpClient) {
            return new TrackingRequest(trackings, mediaUrl, code, time, httpClient);
        }
    }
}
