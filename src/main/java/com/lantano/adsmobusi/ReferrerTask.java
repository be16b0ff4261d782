package com.lantano.adsmobusi;

import android.net.Uri;

import com.lantano.adsmobusi.vast.utils.HttpUtils;

/**
 * Sends an install's CPD value and referrer to the ad server, as one GET request in the
 * background.
 */
class ReferrerTask {
    /**
     * The ad server's referrer address, from the system property "lantano.referrer.url". The code
     * names no address of its own, so it is empty by default and the request then fails and is
     * only logged.
     */
    static String serverUrl = System.getProperty("lantano.referrer.url", "");

    private final String cpd;
    private final String referrer;

    ReferrerTask(String cpd, String referrer) {
        this.cpd = cpd;
        this.referrer = referrer;
    }

    void execute() {
        // appendQueryParameter encodes each value, so a referrer holding & or = stays one
        // parameter. serverUrl is read at each call, so a later change applies.
        HttpUtils.httpGetURL(Uri.parse(serverUrl).buildUpon()
                .appendQueryParameter("cpd", cpd)
                .appendQueryParameter("referrer", referrer)
                .build().toString());
    }
}
