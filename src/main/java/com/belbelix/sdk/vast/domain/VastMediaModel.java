/*
 * Holds what playback needs from the chosen MediaFile: its URL, cache status, click-through URL,
 * API framework, ad parameters and expected duration in milliseconds. Instances come from a
 * MediaFile, from plain values, or from Builder. Builder is also the path used when unparcelling,
 * so a parcelled model passes through Builder.build again. isVastEventSubscriberRequired derives
 * from the cache status whether the media is neither streaming nor loaded.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belbelix.sdk.vast.util.ParcelUtils;

public class VastMediaModel implements Parcelable {

    public static final Creator<VastMediaModel> CREATOR = new MediaModelCreator();

    public final String mediaUrl;
    public final CacheStatus cacheStatus;
    public final String videoClickThroughUrl;
    public final String apiFramework;
    public final AdParameters adParameters;
    public final long expectedDurationMillis;

    VastMediaModel(MediaFile mediaFile, CacheStatus cacheStatus) {
        // Reads duration.millis, so the MediaFile must carry a duration.
        this(mediaFile.url, cacheStatus, mediaFile.getVideoClickThroughUrl(), mediaFile.apiFramework, mediaFile.getAdParameters(), mediaFile.duration.millis);
    }

    VastMediaModel(String mediaUrl, CacheStatus cacheStatus, String videoClickThroughUrl, String apiFramework, AdParameters adParameters, long expectedDurationMillis) {
        this.mediaUrl = mediaUrl;
        this.cacheStatus = cacheStatus;
        this.videoClickThroughUrl = videoClickThroughUrl;
        this.apiFramework = apiFramework;
        this.adParameters = adParameters;
        this.expectedDurationMillis = expectedDurationMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True for every status other than STREAMING and LOADED. VastModel.Processor gives
     * non-streaming files IS_LOADING, which makes this true for them.
     */
    public boolean isVastEventSubscriberRequired() {
        return cacheStatus.status != CacheStatus.Status.STREAMING &&
                cacheStatus.status != CacheStatus.Status.LOADED;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The field order must match Builder(Parcel): URL, cache status, click-through, API framework,
     * ad parameters, duration.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaUrl);
        ParcelUtils.writeParcelable(dest, flags, cacheStatus);
        ParcelUtils.writeString(dest, videoClickThroughUrl);
        ParcelUtils.writeString(dest, apiFramework);
        ParcelUtils.writeParcelable(dest, flags, adParameters);
        dest.writeLong(expectedDurationMillis);
    }

    private static class MediaModelCreator implements Creator<VastMediaModel> {

        /**
         * Goes through Builder.build, so createFromParcel returns null when the parcelled URL is
         * empty.
         */
        public VastMediaModel fromParcel(Parcel in) {
            return new Builder(in).build();
        }

        public VastMediaModel[] createArray(int size) {
            return new VastMediaModel[size];
        }

        @Override
        public VastMediaModel createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public VastMediaModel[] newArray(int size) {
            return createArray(size);
        }
    }

    public static class Builder {

        private String mediaUrl;
        private CacheStatus cacheStatus;
        private String videoClickThroughUrl;
        private String apiFramework;
        private AdParameters adParameters;
        /**
         * Boxed so that build can tell an unset duration (null) from a duration of 0.
         */
        private Long expectedDurationMillis;

        public Builder() {
        }

        private Builder(Parcel in) {
            mediaUrl = in.readString();
            cacheStatus = ParcelUtils.readParcelable(in, CacheStatus.CREATOR);
            videoClickThroughUrl = ParcelUtils.readString(in);
            apiFramework = ParcelUtils.readString(in);
            adParameters = ParcelUtils.readParcelable(in, AdParameters.CREATOR);
            // readLong yields a primitive, so a builder read from a parcel always has a duration.
            expectedDurationMillis = in.readLong();
        }

        Builder(VastMediaModel mediaModel) {
            this.mediaUrl = mediaModel.mediaUrl;
            this.cacheStatus = mediaModel.cacheStatus;
            this.videoClickThroughUrl = mediaModel.videoClickThroughUrl;
            this.apiFramework = mediaModel.apiFramework;
            this.adParameters = mediaModel.adParameters;
            this.expectedDurationMillis = mediaModel.expectedDurationMillis;
        }

        /**
         * Returns null when the URL is null or empty, or when no duration was set. A missing cache
         * status defaults to STREAMING and is kept in the builder, so later builds reuse it.
         */
        public VastMediaModel build() {
            if (TextUtils.isEmpty(mediaUrl) || null == expectedDurationMillis) {
                return null;
            }

            if (null == cacheStatus) {
                cacheStatus = new CacheStatus(CacheStatus.Status.STREAMING);
            }
            return new VastMediaModel(
                    mediaUrl,
                    cacheStatus,
                    videoClickThroughUrl,
                    apiFramework,
                    adParameters,
                    expectedDurationMillis);
        }

        public Builder setAdParameters(AdParameters adParameters) {
            this.adParameters = adParameters;
            return this;
        }

        public Builder setApiFramework(String apiFramework) {
            this.apiFramework = apiFramework;
            return this;
        }

        public Builder setCacheStatus(CacheStatus cacheStatus) {
            this.cacheStatus = cacheStatus;
            return this;
        }

        public Builder setDuration(Long expectedDurationMillis) {
            this.expectedDurationMillis = expectedDurationMillis;
            return this;
        }

        public Builder setMediaUrl(String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        public Builder setVideoClickThroughUrl(String videoClickThroughUrl) {
            this.videoClickThroughUrl = videoClickThroughUrl;
            return this;
        }

    }
}
