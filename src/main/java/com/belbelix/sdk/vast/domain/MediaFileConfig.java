package com.belbelix.sdk.vast.domain;

import java.util.List;

/**
 * What a Wrapper adds to the media files of the ads it resolves to: its own trackings.
 */
final class MediaFileConfig {

    final List<Tracking> trackings;

    MediaFileConfig(List<Tracking> trackings) {
        // Stored as given; setConfig copies these into each media file's list.
        this.trackings = trackings;
    }
}
