package com.belbelix.sdk.vast.player.ui;

import android.net.Uri;

import com.belbelix.sdk.vast.domain.VastModel;

/**
 * Holds a player view's model and hands its media URI to the listener.
 */
public class VastModelController {

    private final VastModel vastModel;
    private VastModelListener listener;

    VastModelController(VastModel vastModel) {
        this.vastModel = vastModel;
    }

    VastModel getVastModel() {
        return vastModel;
    }

    void setListener(VastModelListener listener) {
        this.listener = listener;
    }

    /**
     * The media is played from its URL, so the URI is ready at once.
     */
    void loadUri() {
        // setListener must come before this call. The listener is called without a null check.
        listener.onUriReady(Uri.parse(vastModel.mediaModel.mediaUrl));
    }

    public interface VastModelListener {
        void onUriReady(Uri uri);
    }
}
