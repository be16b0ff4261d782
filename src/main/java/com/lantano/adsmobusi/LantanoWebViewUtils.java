/*
 * Returns the WebView default user-agent string: on API 17 and later it delegates to
 * UserAgentProvider; on older releases it builds a WebSettings by reflection with a null WebView
 * and reads its user agent, and if that throws it creates a real WebView instead.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

public final class LantanoWebViewUtils {
    private LantanoWebViewUtils() {
    }

    public static String getDefaultUserAgentString(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return UserAgentProvider.getUserAgent(context);
        } else {
            try {
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);
                try {
                    return constructor.newInstance(context, null).getUserAgentString();
                } finally {
                    // Resets the accessibility flag whether or not newInstance throws.
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                return new WebView(context).getSettings().getUserAgentString();
            }
        }
    }
}
