package com.belbelix.sdk.vast.domain;

/**
 * A plain tracking URL element, such as IconClickTracking or CompanionClickTracking.
 */
public class TrackingUrl {

    public final String url;

    TrackingUrl(String url) {
        // No check is made, so an empty URL is kept.
        this.url = url;
    }
}
