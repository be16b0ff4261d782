/*
 * Creates a new VastMediaPlayer, bound to the stored Context, on each call.
 */
package com.belbelix.sdk.vast.player;

import android.content.Context;

public class MediaPlayerFactory {

    private final Context context;

    public MediaPlayerFactory(Context context) {
        this.context = context;
    }

    VastMediaPlayer create() {
        return new VastMediaPlayer(context);
    }
}
