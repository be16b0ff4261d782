package com.lantano.adsmobusi;

import android.content.Context;
import android.webkit.WebSettings;

final class UserAgentProvider {
    private UserAgentProvider() {
    }

    /**
     * The system WebView's default user agent (API 17 and above), read without creating a
     * WebView.
     */
    static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
