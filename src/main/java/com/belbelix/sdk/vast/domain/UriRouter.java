package com.belbelix.sdk.vast.domain;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Lets through the media URLs that the player can open.
 */
final class UriRouter {

    private static final List<String> SCHEMES = Arrays.asList("http", "https", "rtsp", "file", "content");

    /**
     * The URL, or null when it is empty or of a scheme the player cannot open.
     */
    String route(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A URL without a scheme, such as a bare path, has a null scheme and is refused.
        final String scheme = Uri.parse(url).getScheme();
        // The scheme is compared lower-cased, so "HTTPS" passes.
        return scheme != null && SCHEMES.contains(scheme.toLowerCase()) ? url : null;
    }
}
