/*
 * Passes each visibility change from a ViewVisibilityTracker straight through to a wrapped
 * listener.
 */
package com.belbelix.sdk.vast.player.ui;

import android.view.View;

import com.belbelix.sdk.mediation.ViewVisibilityTracker;

/**
 * Forwards a tracker's visibility changes to a player view.
 */
class VisibilityListenerProxy implements ViewVisibilityTracker.Listener {

    /**
     * The wrapped listener gets every event unchanged, on the tracker's thread.
     */
    private final ViewVisibilityTracker.Listener listener;

    VisibilityListenerProxy(ViewVisibilityTracker.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewInvisible(View view) {
        listener.onViewInvisible(view);
    }

    @Override
    public void onViewVisible(View view) {
        listener.onViewVisible(view);
    }
}
