/*
 * Reads device values that stay fixed while the app runs and keeps them in one process-wide
 * instance, built on the first getInstance call; getUserAgent works the WebView user agent out
 * once and returns the kept string afterwards.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Device data that does not change while the app runs, read once and kept.
 */
public final class StaticDeviceData {

    private static StaticDeviceData instance;

    private final Context context;
    private String userAgent;

    private StaticDeviceData(Context context) {
        this.context = context;
    }

    public static synchronized StaticDeviceData getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity passed in; contexts given on later
            // calls are ignored.
            instance = new StaticDeviceData(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The device's default WebView user agent.
     */
    public synchronized String getUserAgent() {
        if (userAgent == null) {
            userAgent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? WebSettings.getDefaultUserAgent(context)
                    : new WebView(context).getSettings().getUserAgentString();
        }
        return userAgent;
    }
}
