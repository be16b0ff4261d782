/*
 * Writes debug and error lines for the MRAID classes to the Android log under one shared tag.
 */
package com.belbelix.sdk.mraid.internal;

import android.util.Log;

/**
 * The MRAID classes' log, under one tag.
 */
public final class MRAIDLog {

    private static final String TAG = "MRAID";

    private MRAIDLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
