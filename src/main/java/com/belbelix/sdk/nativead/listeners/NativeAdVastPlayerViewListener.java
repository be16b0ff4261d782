package com.belbelix.sdk.nativead.listeners;

/**
 * Hears the playback events of a native ad's VAST player view.
 */
public interface NativeAdVastPlayerViewListener {

    void onClick();

    void onError();

    void onCompleted();

    void onStarted();
}
