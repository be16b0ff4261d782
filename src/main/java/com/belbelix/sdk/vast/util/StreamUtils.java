package com.belbelix.sdk.vast.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class StreamUtils {

    private static final int TIMEOUT_MILLIS = 10000;

    private StreamUtils() {
    }

    /**
     * Opens the URI (http, https or file) for reading; the caller closes the stream.
     */
    public static InputStream openStream(String uriString) throws IOException {
        final URLConnection connection = new URL(uriString).openConnection();
        // Both limits are 10 seconds. Without them, the default of zero waits indefinitely and can
        // block the calling thread.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }
}
