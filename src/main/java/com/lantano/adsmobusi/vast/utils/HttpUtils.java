/*
 * Starts a new HttpGetThread for each non-empty URL and returns at once; null or empty URLs are
 * ignored.
 */
package com.lantano.adsmobusi.vast.utils;

import android.text.TextUtils;

public class HttpUtils {

    private HttpUtils() {
    }

    public static void httpGetURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new HttpGetThread(url).start();
    }
}
