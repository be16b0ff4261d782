/*
 * Wraps Android debug logging under one tag, controlled by a static switch that starts off. d
 * prints only while the switch is on, and setLoggable writes an SDK version line whenever it turns
 * the switch on.
 */
package com.lantano.adsmobusi;

import android.util.Log;

public class LantanoAdLog {

    private static final String TAG = "Lantano SDK";
    private static boolean loggable = false;

    protected static void d(String message) {
        if (loggable) {
            Log.d(TAG, message);
        }
    }

    public static boolean isLoggable() {
        return loggable;
    }

    public static void setLoggable(boolean loggable) {
        if (loggable) {
            Log.d(TAG, "Lantano SDK version 3.2.0/320");
        }

        LantanoAdLog.loggable = loggable;
    }
}
