/*
 * Runs a native ad's VAST video in a separate fullscreen activity and reports the player's events
 * back to the inline view that opened it. start subscribes a ForwardingCallback to
 * VastEventReceiver and launches the activity with the current position and volume as extras.
 * onCreate builds a fresh NativeVastPlayerView from the model held by PlaybackStateHolder, and
 * those extras. The activity is the view's listener, so clicks, starts, completions and errors go
 * out through VastEventReceiver. onDestroy frees the view, and it clears the holder state and the
 * subscription only when the activity is really ending.
 */
package com.belbelix.sdk.nativead.vast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastEventReceiver;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.tracking.EventTracker;

/**
 * Shows the VAST player of a native ad in fullscreen mode.
 */
public class FullscreenActivity extends Activity implements NativeAdVastPlayerViewListener {

    /**
     * Both extras are read back in onCreate with a default of 0, so an intent without them starts
     * at the beginning with the volume at 0.
     */
    private static final String EXTRA_POSITION_MILLIS = "com.belbelix.sdk.nativead.vast.extra.POSITION_MILLIS";
    private static final String EXTRA_VOLUME = "com.belbelix.sdk.nativead.vast.extra.VOLUME";

    private NativeVastPlayerView playerView;

    /* package */ static void start(final Activity context,
                                     final long positionMillis,
                                     final float volume,
                                     final PlaybackListener callback) {

        // The subscription is made before the activity starts, so the forwarding callback is in
        // place before the fullscreen player can report anything.
        VastEventReceiver.subscribe(new ForwardingCallback(callback));

        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
        // second one.
        final Intent intent = new Intent(context, FullscreenActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_POSITION_MILLIS, positionMillis)
                .putExtra(EXTRA_VOLUME, volume);
        context.startActivity(intent);
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model comes from the holder, not the intent, so the caller must set the holder state
        // before start. With no state (as after the process was killed) the activity finishes.
        final PlaybackStateHolder.State state = PlaybackStateHolder.getInstance().getState();
        if (state != null) {
            final VastModel vastModel = state.vastModel;
            final Intent intent = getIntent();

            playerView = new NativeVastPlayerView.Builder()
                    .setVastPlayer(VastPlayer.buildDefault(this))
                    .setTracker(EventTracker.buildDefault(vastModel))
                    .setVastModel(vastModel)
                    .setPlaybackState(new PlaybackState(
                            intent.getLongExtra(EXTRA_POSITION_MILLIS, 0),
                            intent.getFloatExtra(EXTRA_VOLUME, 0)))
                    .build(this);

            if (playerView != null) {
                playerView.setListener(this);
                setContentView(playerView);
            }
        }
        // Finishing here covers both cases: no holder state, and a builder that returned no view.
        if (playerView == null) {
            finish();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            playerView.clear();
            playerView.setListener(null);
        }
        // A configuration change such as a rotation recreates the activity, and the new onCreate
        // needs the holder state and the subscription again, so both are released only on a real
        // exit.
        if (!isChangingConfigurations()) {
            PlaybackStateHolder.getInstance().setState(null);
            VastEventReceiver.unsubscribe();
        }
    }

    /**
     * These listener methods pass each event to VastEventReceiver, using this activity as the
     * context.
     */
    @Override
    public void onClick() {
        VastEventReceiver.sendClicked(this);
    }

    @Override
    public void onError() {
        VastEventReceiver.sendError(this);
    }

    @Override
    public void onCompleted() {
        VastEventReceiver.sendCompleted(this);
    }

    @Override
    public void onStarted() {
        VastEventReceiver.sendStarted(this);
    }

    /**
     * Forwards {@link VastEventReceiver.Callback} to {@link PlaybackListener}.
     */
    private static class ForwardingCallback implements VastEventReceiver.Callback {

        private final PlaybackListener callback;

        private ForwardingCallback(final PlaybackListener callback) {
            this.callback = callback;
        }

        @Override public void clicked() {
            callback.onClick();
        }

        @Override public void completed() {
            callback.onCompleted();
        }

        @Override public void started() {
            callback.onStarted();
        }

        @Override public void error() {
            callback.onError();
        }

        @Override public void closed() {
            // do nothing
        }
    }
}
