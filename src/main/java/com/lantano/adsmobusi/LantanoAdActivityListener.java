package com.lantano.adsmobusi;

/**
 * Told by LantanoAdActivity when the ad screen is shown and when it is closed.
 */
interface LantanoAdActivityListener {
    void onAdScreenShowed();

    void onAdScreenClosed();
}
