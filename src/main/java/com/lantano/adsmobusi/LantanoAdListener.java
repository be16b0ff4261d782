package com.lantano.adsmobusi;

/**
 * Interface to get notifications on ad events.
 */
public interface LantanoAdListener {
    /**
     * Method called when the banner shows any image.
     */
    void onAdBannerShowed();

    /**
     * Method called when user clicked the banner.
     */
    void onAdBannerClicked();

    /**
     * Method called when the banner is closed.
     */
    void onAdBannerClosed();

    /**
     * Method called when an error occurred while processing an ad.
     *
     * @param typeAdvert Type of advertisement which caused the error.
     * @param description Description of error.
     */
    void onAdError(LantanoAdType typeAdvert, String description);

    /**
     * Method called when a new Ad is received.
     *
     * @param typeAdvert Type of advertisement received.
     * @param zoneId Zone id received.
     */
    void onAdsLoaded(LantanoAdType typeAdvert, String zoneId);

    /**
     * Method called when an error occurs while receiving an Ad.
     *
     * @param description Description of error.
     */
    void onAdReceiveFailed(String description);

    /**
     * Method called when interstitial/video/popup is opened.
     *
     * @param typeAdvert Type of advertisement received.
     */
    void onAdScreenOpened(LantanoAdType typeAdvert);

    /**
     * Method called when interstitial/video/popup is closed.
     *
     * @param typeAdvert Type of advertisement received.
     */
    void onAdScreenClosed(LantanoAdType typeAdvert);

    /**
     * Method called when interstitial/video/popup is clicked.
     *
     * @param typeAdvert Type of advertisement received.
     */
    void onAdScreenClicked(LantanoAdType typeAdvert);

}
