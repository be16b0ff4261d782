package com.belbelix.sdk.nativead.vast;

import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;

/**
 * Hears the events of the fullscreen player, forwarded to the inline view that opened it.
 */
interface PlaybackListener extends NativeAdVastPlayerViewListener {
}
