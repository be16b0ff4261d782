/*
 * Carries the duration, trackings, click-through, ad parameters, icons and companions that a
 * Linear and its Ad share among the Linear's media files. MediaFile.Builder.setContext copies all
 * six into each file.
 */
package com.belbelix.sdk.vast.domain;

import java.util.List;

/**
 * What a Linear and its Ad give each of the Linear's media files.
 */
final class MediaFileContext {

    /**
     * When this is null, MediaFile.Builder.build returns null for every media file given this
     * context.
     */
    final Duration duration;
    final List<Tracking> trackings;
    final String videoClickThroughUrl;
    final AdParameters adParameters;
    final List<Icon> icons;
    final List<Companion> companions;

    MediaFileContext(Duration duration,
                     List<Tracking> trackings,
                     String videoClickThroughUrl,
                     AdParameters adParameters,
                     List<Icon> icons,
                     List<Companion> companions) {
        this.duration = duration;
        this.trackings = trackings;
        this.videoClickThroughUrl = videoClickThroughUrl;
        this.adParameters = adParameters;
        this.icons = icons;
        this.companions = companions;
    }
}
