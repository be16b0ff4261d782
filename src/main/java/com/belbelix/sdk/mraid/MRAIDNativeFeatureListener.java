package com.belbelix.sdk.mraid;

/**
 * Told when the ad in an MRAIDView asks for a native feature.
 */
public interface MRAIDNativeFeatureListener {
    /**
     * Called on the main thread. mraid.open URLs starting with tel: or sms: come here instead of
     * going to the browser.
     */
    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureSendSms(String url);

    void mraidNativeFeatureStorePicture(String url);
}
