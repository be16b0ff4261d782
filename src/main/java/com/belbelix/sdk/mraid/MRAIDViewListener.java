package com.belbelix.sdk.mraid;

/**
 * Told when the ad in an MRAIDView has loaded, or asks to close, expand or unload.
 */
public interface MRAIDViewListener {
    void mraidViewClose(MRAIDView mraidView);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewLoaded(MRAIDView mraidView);

    void mraidViewUnload(MRAIDView mraidView);
}
