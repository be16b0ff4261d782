package com.belbelix.sdk.vast.domain;

/**
 * A Companion's creativeView Tracking element: called when the companion shows.
 */
public class CompanionTracking extends TrackingUrl {

    CompanionTracking(String url) {
        // Holds only a URL, like TrackingUrl; the subtype marks a creativeView tracking.
        super(url);
    }
}
