package com.belbelix.sdk.vast.util;

import android.util.Log;

/**
 * The VAST classes' log, under one tag.
 */
public final class VASTLog {

    private static final String TAG = "VAST";

    private VASTLog() {
    }

    public static void e(String message) {
        // Logs at error level under the tag VAST.
        Log.e(TAG, message);
    }
}
