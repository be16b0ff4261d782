package com.belbelix.sdk.nativead.vast;

/**
 * The position and volume a player view starts playing from.
 */
class PlaybackState {

    /**
     * Values as the player reported them; nothing here checks their range.
     */
    final long position;
    final float volume;

    PlaybackState(final long position, final float volume) {
        this.position = position;
        this.volume = volume;
    }
}
