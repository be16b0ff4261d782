package com.lantano.adsmobusi;

import com.lantano.adsmobusi.vast.utils.HttpUtils;

/**
 * Fires an ad's impression pixel: one GET request to its URL in the background. An empty URL sends
 * nothing.
 */
class PixelTracker {
    private final String pixelUrl;

    PixelTracker(String pixelUrl) {
        this.pixelUrl = pixelUrl;
    }

    void execute() {
        // Nothing comes back to the caller, and a failed pixel is not retried.
        HttpUtils.httpGetURL(pixelUrl);
    }
}
