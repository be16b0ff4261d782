package com.belbelix.sdk.vast.player.tracking;

import com.belbelix.sdk.vast.domain.Tracking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The trackings of one ad, picked by event type (the numbers of {@link Tracking}).
 */
public class TrackingUrls {

    /**
     * Impression, creativeView, start, the quartiles, complete and progress are sent once an ad;
     * the player reports them on every progress tick of their span.
     */
    private static final List<Integer> ONCE = Arrays.asList(2, 7, 8, 9, 10, 11, 12, 17);

    private final List<Tracking> trackings;

    private TrackingUrls(List<Tracking> trackings) {
        this.trackings = trackings;
    }

    /**
     * All trackings of the type.
     */
    List<Tracking> forEvent(int type) {
        // Unlike the timed overload, this never removes anything, so repeated calls give the same
        // trackings.
        final List<Tracking> result = new ArrayList<>();
        for (Tracking tracking : trackings) {
            if (tracking.type == type) {
                result.add(tracking);
            }
        }
        return result;
    }

    /**
     * The trackings of the type whose offset the position has reached; one sent once an ad is
     * not given again.
     */
    List<Tracking> forEvent(int type, long position, long duration) {
        final List<Tracking> result = new ArrayList<>();
        for (Iterator<Tracking> it = trackings.iterator(); it.hasNext(); ) {
            final Tracking tracking = it.next();
            // A tracking with no offset matches at any position. A percent offset is scaled by
            // duration, e.g. 25 percent of 60000 ms gives 15000 ms.
            if (tracking.type == type && (tracking.offset == null
                    || (tracking.percent ? tracking.offset * duration / 100 : tracking.offset) <= position)) {
                result.add(tracking);
                // Removing a once-an-ad tracking makes later ticks skip it. Other types match on
                // every tick past their offset.
                if (ONCE.contains(type)) {
                    it.remove();
                }
            }
        }
        return result;
    }

    public static class TrackingUrlsBuilder {

        private List<Tracking> trackings = Collections.emptyList();

        public TrackingUrlsBuilder setTrackings(List<Tracking> trackings) {
            this.trackings = trackings;
            return this;
        }

        public TrackingUrls build() {
            // The list is copied because forEvent removes entries. This leaves the caller's list
            // unchanged and replaces the empty default, which does not support removal.
            return new TrackingUrls(new ArrayList<>(trackings));
        }
    }
}
