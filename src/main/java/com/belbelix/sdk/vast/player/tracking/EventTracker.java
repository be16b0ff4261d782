/*
 * Sends VAST tracking requests for player and ad events. Each public event method asks
 * TrackingUrls for the Tracking entries stored under a fixed numeric id, in most cases passing the
 * video position and duration. It then hands the list to sendTrackingsWithTimeAndCode, which
 * builds one TrackingRequest carrying the media URL plus an optional time and error code. That
 * request is submitted to the executor, so the HTTP work runs off the calling thread. Builder
 * returns null when the model, executor, HTTP client or media URL is missing, so callers must
 * check the result.
 */
package com.belbelix.sdk.vast.player.tracking;

import android.text.TextUtils;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.vast.domain.Tracking;
import com.belbelix.sdk.vast.domain.VastModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventTracker {

    /**
     * Built once in Builder.build, and every event method queries it through forEvent.
     */
    private final TrackingUrls trackingUrls;
    private final HttpClient httpClient;
    private final ExecutorService executor;
    /**
     * Taken from the model. Builder ensures it is not empty, and it is set on every request built.
     */
    private final String mediaUrl;

    private EventTracker(TrackingUrls trackingUrls,
                         HttpClient httpClient,
                         ExecutorService executor,
                         String mediaUrl) {
        this.trackingUrls = trackingUrls;
        this.httpClient = httpClient;
        this.executor = executor;
        this.mediaUrl = mediaUrl;
    }

    private void sendTrackings(List<Tracking> trackings) {
        // Used by events that have no position or code, so both go to the request builder as null.
        sendTrackingsWithTimeAndCode(trackings, null, null);
    }

    private void sendTrackingsWithCode(List<Tracking> trackings, Integer code) {
        sendTrackingsWithTimeAndCode(trackings, null, code);
    }

    private void sendTrackingsWithTime(List<Tracking> trackings, Long videoPosition) {
        sendTrackingsWithTimeAndCode(trackings, videoPosition, null);
    }

    private void sendTrackingsWithTimeAndCode(List<Tracking> trackings,
                                              Long videoPosition,
                                              Integer code) {
        // A null or empty list sends nothing, and a null result from build is dropped without any
        // error.
        if (trackings != null && !trackings.isEmpty()) {
            final TrackingRequest request = new TrackingRequest.TrackingRequestBuilder()
                    .setTrackings(trackings)
                    .setMediaUrl(mediaUrl)
                    .setCode(code)
                    .setTime(videoPosition)
                    .build(httpClient);
            if (request != null) {
                // The returned Future is discarded, so nothing here waits for the outcome or
                // checks it.
                executor.submit(request);
            }
        }
    }

    public static EventTracker buildDefault(VastModel vastModel) {
        // Uses a cached thread pool, a new HttpClient and the model's trackings. vastModel must
        // not be null, because vastModel.trackings is read before the null check in build. The
        // result can still be null when the model has no media URL.
        return new Builder()
                .setExecutorService(Executors.newCachedThreadPool())
                .setHttpClient(new HttpClient())
                .setVastModel(vastModel)
                .setTrackerStorage(new TrackingUrls.TrackingUrlsBuilder()
                        .setTrackings(vastModel.trackings))
                .build();
    }

    public void acceptInvitation(long videoPosition, long videoDuration) {
        // Events based on position use the position twice: once in forEvent together with the
        // duration, and again as the time sent in the request.
        sendTrackingsWithTime(trackingUrls.forEvent(
                20,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void click(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                3,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void close(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                15,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void closeLinear(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                16,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void collapse(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                21,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void companionClick() {
        // Companion and icon events pass only the id to forEvent and send no time or code.
        sendTrackings(trackingUrls.forEvent(
                6
        ));
    }

    public void companionImpression() {
        sendTrackings(trackingUrls.forEvent(
                19
        ));
    }

    public void complete(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                12,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void creativeView(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                7,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void error(Integer code) {
        // The code can be null. It is sent with the entries for this id, and no time is sent.
        sendTrackingsWithCode(trackingUrls.forEvent(
                1
        ), code);
    }

    public void firstQuartile(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                9,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void iconClick() {
        sendTrackings(trackingUrls.forEvent(
                5
        ));
    }

    public void iconImpression() {
        sendTrackings(trackingUrls.forEvent(
                4
        ));
    }

    public void impression(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                2,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void midPoint(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                10,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void mute(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                22,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void pause(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                13,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void progress(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                17,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void resume(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                14,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void skip(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                18,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void start(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                8,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void thirdQuartile(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                11,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    public void unmute(long videoPosition, long videoDuration) {
        sendTrackingsWithTime(trackingUrls.forEvent(
                23,
                videoPosition,
                videoDuration
        ), videoPosition);
    }

    /**
     * Setters can be called in any order, and nothing is checked until build.
     */
    public static class Builder {
        private HttpClient httpClient;
        private ExecutorService executorService;
        private VastModel vastModel;
        private TrackingUrls.TrackingUrlsBuilder trackerStorage;

        public EventTracker build() {
            // A missing model, executor or HTTP client gives null instead of an exception.
            if (vastModel == null
                    || executorService == null
                    || httpClient == null) {
                return null;
            }

            // A model with no mediaModel, or with a null or empty media URL, also gives null, so
            // no tracker exists without a URL to send.
            final String mediaUrl = vastModel.mediaModel == null
                    ? null
                    : vastModel.mediaModel.mediaUrl;
            if (TextUtils.isEmpty(mediaUrl)) {
                return null;
            }

            // Without setTrackerStorage, a fresh TrackingUrlsBuilder with nothing set is built
            // instead of failing.
            return new EventTracker(
                    trackerStorage == null
                            ? new TrackingUrls.TrackingUrlsBuilder().build()
                            : trackerStorage.build(),
                    httpClient,
                    executorService,
                    mediaUrl
            );
        }

        public Builder setExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        public Builder setHttpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setTrackerStorage(TrackingUrls.TrackingUrlsBuilder trackingUrlsBuilder) {
            this.trackerStorage = trackingUrlsBuilder;
            return this;
        }

        public Builder setVastModel(VastModel vastModel) {
            this.vastModel = vastModel;
            return this;
        }
    }
}
