package com.belbelix.sdk.vast.player;

import android.view.ViewGroup;

/**
 * A view that shows a VastPlayer's video.
 *
 * @param <T> the type of the listener that hears the view's playback events.
 */
public interface VideoPlayerViewProxy<T> {

    void setListener(T listener);

    /**
     * The view group in which the player shows the video.
     */
    ViewGroup getPlayerView();

    /**
     * Releases the player.
     */
    void clear();
}
