package com.belbelix.sdk.vast.domain;

import android.support.annotation.Keep;

import java.util.Arrays;
import java.util.List;

/**
 * Tells the media files that the device's media player plays.
 */
@Keep
public class MediaFileMatcherFactory {

    private static final List<String> VIDEO_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    public boolean isSupported(MediaFile mediaFile) {
        // The type is trimmed and lower-cased, so " Video/MP4" matches; a null type is never
        // supported.
        return mediaFile.type != null && VIDEO_TYPES.contains(mediaFile.type.trim().toLowerCase());
    }
}
