/*
 * Shows a native ad's VAST video inside the ad, or fullscreen when hosted by FullscreenActivity,
 * with a progress bar and a button panel for sound, fullscreen and replay. The constructor builds
 * the view tree and gives the video surface to the player. The player's state callbacks then drive
 * the UI: a spinner while loading, the saved position and volume applied once prepared, the panel
 * shown while playing, and an end panel on completion. Going fullscreen puts the model in
 * PlaybackStateHolder and starts FullscreenActivity with this view as its PlaybackListener. A
 * lifecycle callback pauses and restarts the player with its activity and carries the fullscreen
 * position back to the inline view.
 */
package com.belbelix.sdk.nativead.vast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;
import com.belbelix.sdk.utils.ContextUtils;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.VastPlayerState;
import com.belbelix.sdk.vast.player.tracking.EventTracker;
import com.belbelix.sdk.vast.player.ui.ActivityLifecycleCallbacksAdapter;
import com.belbelix.sdk.vast.player.ui.BaseVastPlayerView;
import com.belbelix.sdk.vast.player.ui.FrameLayoutParams;
import com.belbelix.sdk.vast.player.ui.RelativeLayoutParams;

/**
 * NativeVastPlayerView represents a VAST player that will be shown in NativeAd.
 */

@SuppressLint("ViewConstructor")
public class NativeVastPlayerView extends BaseVastPlayerView<NativeAdVastPlayerViewListener>
        implements View.OnClickListener,
        ButtonPanelView.SoundListener, ButtonPanelView.FullscreenListener,
        ButtonPanelView.ReplayListener, PlaybackListener {

    private final ButtonPanelView buttonPanel;
    private final FrameLayout container;
    private final ProgressBar progressBar;
    private final View surfaceView;
    /**
     * Applied only when the player reaches Prepared, as the starting position and volume.
     */
    private final PlaybackState playbackState;
    private NativeAdVastPlayerViewListener listener;

    protected NativeVastPlayerView(final Context context,
                                   final VastModel vastModel,
                                   final VastPlayer vastPlayer,
                                   final EventTracker tracker,
                                   final PlaybackState playbackState) {
        super(context, vastModel, vastPlayer, tracker);

        this.playbackState = playbackState;

        // Add SurfaceView
        this.surfaceView = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? new SurfaceView(context)
                : new TextureView(context);
        surfaceView.setId(R.id.avo_nativead_vast_surface_view);
        // The type picked above (SurfaceView on API 24 and later, TextureView before that) decides
        // which setter hands the view to the player.
        if (surfaceView instanceof SurfaceView) {
            vastPlayer.setSurfaceView((SurfaceView) surfaceView);
        } else {
            vastPlayer.setTextureView((TextureView) surfaceView);
        }

        // Add container which is wrapper for surfaceView and buttonPanelView

        this.container = new FrameLayout(context);
        // The container holds both the surface and the button panel, so resizing it to the video's
        // size keeps the panel on top of the video area.
        addView(this.container, new RelativeLayoutParams()
                .setHeight(RelativeLayout.LayoutParams.MATCH_PARENT)
                .setWidth(RelativeLayout.LayoutParams.MATCH_PARENT)
                .addRule(RelativeLayout.CENTER_IN_PARENT)
                .build());

        // Add surfaceView to the container
        container.addView(
                surfaceView,
                new FrameLayoutParams().setWidth(RelativeLayout.LayoutParams.MATCH_PARENT)
                        .setHeight(RelativeLayout.LayoutParams.MATCH_PARENT)
                        .setGravity(Gravity.CENTER)
                        .build()
        );
        // Add progressBar
        this.progressBar = new ProgressBar(context);
        progressBar.setId(R.id.avo_nativead_vast_progress_view);
        // The progress bar is a sibling of the container, not a child, so it stays centered in the
        // whole view even after the container is resized.
        addView(this.progressBar, new RelativeLayoutParams()
                .setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT)
                .setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT)
                .addRule(RelativeLayout.CENTER_IN_PARENT)
                .build());

        // Construct buttonPanel
        this.buttonPanel = new ButtonPanelView.ButtonPanelBuilder()
                .setSoundListener(this)
                .setFullscreenListener(this)
                .setReplayListener(this)
                .build(context);
        buttonPanel.setId(R.id.avo_nativead_vast_button_panel_view);

        // Add buttonPanel to the container
        container.addView(
                buttonPanel,
                new FrameLayoutParams()
                        .setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
                        .setHeight(FrameLayout.LayoutParams.MATCH_PARENT)
                        .setGravity(Gravity.BOTTOM)
                        .build()
        );
        // The panel stays hidden until playback actually starts.
        buttonPanel.setVisibility(INVISIBLE);
    }

    @Override public void setListener(final NativeAdVastPlayerViewListener listener) {
        this.listener = listener;
    }

    @Override protected Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new LifecycleCallbacks();
    }

    private boolean isSoundOn() {
        // Only an exact volume of 1.0 counts as sound on. A volume of 0.5 reads as off, so the
        // panel's sound button would show off.
        return vastPlayer.getVolume() == 1.f;
    }

    private boolean isFullscreen() {
        return ContextUtils.getActivity(getContext()) instanceof FullscreenActivity;
    }

    @Override public void proceed(final VastPlayerState.Loading state) {
        progressBar.setVisibility(VISIBLE);
        buttonPanel.hide();
        // Removing the tap listener while loading keeps taps from counting as ad clicks before the
        // video is ready.
        surfaceView.setOnClickListener(null);
    }

    @Override public void proceed(final VastPlayerState.Prepared state) {
        // The seek and volume happen before the base class handles Prepared, so playback begins at
        // the handed-over position, for example 12000 ms when opened fullscreen at 12 s.
        vastPlayer.seekTo(playbackState.position);
        vastPlayer.setVolume(playbackState.volume);
        surfaceView.setOnClickListener(this);

        super.proceed(state);
    }

    @Override public void proceed(final VastPlayerState.Playing state) {
        super.proceed(state);

        progressBar.setVisibility(GONE);
        // The panel learns the current sound and fullscreen status so that it shows the matching
        // toggle icons.
        buttonPanel.show(isSoundOn(), isFullscreen());

        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override public void proceed(final VastPlayerState.Completed state) {
        super.proceed(state);

        // The end panel shows the replay option and keeps the sound toggle in step with the
        // current volume.
        buttonPanel.showEnd(isSoundOn());

        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override public void proceed(final VastPlayerState.Error state) {
        super.proceed(state);

        if (listener != null) {
            listener.onError();
        }
    }

    @Override protected int getBaseWidth() {
        // Inline, the video is fitted to this view's current size, not to the surface already
        // fitted to the video; in fullscreen it is fitted to the base class's size.
        return isFullscreen()
                ? super.getBaseWidth()
                : getWidth();
    }

    /**
     * The same rule as for the width: the base class's size in fullscreen, this view's own height
     * inline.
     */
    @Override protected int getBaseHeight() {
        return isFullscreen()
                ? super.getBaseHeight()
                : getHeight();
    }

    /**
     * Only the container is resized and centered, so the video surface and the button panel inside
     * it take the video's fitted size together.
     */
    @Override protected void onAdjustVideoSurfaceSize(final int videoWidth, final int videoHeight) {
        container.setLayoutParams(new RelativeLayoutParams()
                .setHeight(videoHeight)
                .setWidth(videoWidth)
                .addRule(RelativeLayout.CENTER_IN_PARENT)
                .build());
    }

    @Override public void onSoundOnClicked() {
        vastPlayer.setVolume(1.f);
        buttonPanel.updateSound(isSoundOn());
        // Mute and unmute tracking gets the current position and the duration, read after the
        // volume change.
        eventTracker.unmute(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
    }

    @Override public void onSoundOffClicked() {
        vastPlayer.setVolume(0);
        buttonPanel.updateSound(isSoundOn());
        eventTracker.mute(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
    }

    @Override public void onFullscreenOnClicked() {
        final VastModel vastModel = getVastModel();
        if (vastModel == null) {
            return;
        }

        final Activity activity = ContextUtils.getActivity(getContext());
        if (activity != null) {
            // The model goes through the holder singleton, not the intent, because
            // FullscreenActivity's onCreate reads it from there. Without a host activity nothing
            // is set or started.
            PlaybackStateHolder.getInstance().setState(
                    new PlaybackStateHolder.State.StateBuilder()
                            .setVastModel(vastModel)
                            .build());

            // Passing this as the PlaybackListener lets fullscreen clicks, starts, completions and
            // errors reach this inline view's listener through its onClick, onStarted, onCompleted
            // and onError.
            FullscreenActivity.start(activity,
                    vastPlayer.getCurrentPosition(),
                    vastPlayer.getVolume(),
                    this);
        }
    }

    @Override public void onFullscreenOffClicked() {
        // Exiting fullscreen just finishes the hosting FullscreenActivity. Inline, the click does
        // nothing.
        if (isFullscreen()) {
            final Activity activity = ContextUtils.getActivity(getContext());
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override public void onReplayClicked() {
        vastPlayer.replay();
    }

    /**
     * The panel is told about the tap first, then the click is tracked at the current position,
     * then the listener is notified.
     */
    @Override public void onClick(final View v) {
        buttonPanel.onPanelClicked();
        // A tap on the video is the ad's click.
        eventTracker.click(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
        onClick();
    }

    @Override public void onClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override public void onCompleted() {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override public void onStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override public void onError() {
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Manages lifecycle of {@link NativeVastPlayerView}.
     */
    private class LifecycleCallbacks extends ActivityLifecycleCallbacksAdapter {
        /**
         * Returns early unless isTargetActivity accepts the activity, so another activity's
         * lifecycle does not start or pause this player.
         */
        @Override public void onActivityResumed(Activity activity) {
            if (!isTargetActivity(activity)) {
                return;
            }
            // Only the inline view takes the saved state. It was written when the fullscreen
            // activity paused, so coming back resumes at the fullscreen position and volume.
            // Clearing it afterwards keeps a later resume from seeking back again.
            if (!isFullscreen()) {
                final PlaybackStateHolder.SavedState savedState =
                        PlaybackStateHolder.getInstance().getSavedState();

                if (savedState != null) {
                    vastPlayer.seekTo(savedState.position);
                    vastPlayer.setVolume(savedState.volume);

                    PlaybackStateHolder.getInstance().setSavedState(null);
                }
            }
            // The player starts again whenever its own activity resumes.
            vastPlayer.start();
        }

        /**
         * The player pauses on every pause of its own activity, for example when fullscreen is
         * opened from the inline view.
         */
        @Override public void onActivityPaused(final Activity activity) {
            if (!isTargetActivity(activity)) {
                return;
            }
            vastPlayer.pause();

            // Only the fullscreen view saves its state, built from its player, for the inline
            // view's next resume to read.
            if (isFullscreen()) {
                PlaybackStateHolder.getInstance().setSavedState(
                        new PlaybackStateHolder.SavedState.SavedStateBuilder()
                                .setVastPlayer(vastPlayer)
                                .build());
            }
        }
    }

    public static class Builder extends BaseVastPlayerView.Builder<Builder, NativeVastPlayerView> {

        /**
         * When setPlaybackState is not called, this default starts the video at position 0 with
         * the volume at 0.
         */
        private static final PlaybackState defaultState = new PlaybackState(0, 0);
        private PlaybackState playbackState;

        @Override protected NativeVastPlayerView create(final Context context,
                                                      final VastModel vastModel,
                                                      final VastPlayer vastPlayer,
                                                      final EventTracker tracker) {
            return createView(context, vastModel, vastPlayer, tracker);
        }

        @Override protected Builder self() {
            // self and create go through getBuilder and createView.
            return getBuilder();
        }

        public NativeVastPlayerView.Builder setPlaybackState(final PlaybackState playbackState) {
            this.playbackState = playbackState;
            return this;
        }

        protected NativeVastPlayerView.Builder getBuilder() {
            return this;
        }

        protected NativeVastPlayerView createView(final Context context,
                                                  final VastModel vastModel,
                                                  final VastPlayer vastPlayer,
                                                  final EventTracker tracker) {
            final NativeVastPlayerView playerView = new NativeVastPlayerView(
                    context, vastModel, vastPlayer, tracker,
                    (playbackState == null) ? defaultState : playbackState);

            // The id and the transparent background are set on every view built here, after
            // construction.
            playerView.setId(R.id.avo_nativead_vast_player_view);
            playerView.setBackgroundColor(Color.TRANSPARENT);
            return playerView;
        }
    }
}
