package com.belbelix.sdk.vast.player.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;
import com.belbelix.sdk.mediation.ViewVisibilityTracker;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.mediation.VisibilityOptions;
import com.belbelix.sdk.utils.ContextUtils;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.VastPlayerState;
import com.belbelix.sdk.vast.player.VideoPlayerViewProxy;
import com.belbelix.sdk.vast.player.tracking.EventTracker;

/**
 * The base class used for building the views for Vast Player.
 *
 * @param <T> the type parameter of the implemented {@link VideoPlayerViewProxy}.
 */
public abstract class BaseVastPlayerView<T> extends RelativeLayout
        implements ViewVisibilityTracker.Listener,
        VastPlayer.StateListener,
        VastPlayer.ProgressListener,
        VastPlayer.VideoSizeListener,
        VideoPlayerViewProxy<T>,
        VastModelController.VastModelListener {

    /**
     * Shared by every player view; the checker holds no per-view state.
     */
    private static final VisibilityChecker visibilityChecker = new HierarchyVisibilityChecker();
    private static final VisibilityOptions visibilityOptions;

    static {
        // A single options instance is reused by every tracker created in proceed(Prepared).
        visibilityOptions = new VisibilityOptions(50);
    }

    private ViewVisibilityTracker viewVisibilityTracker;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Stored as height divided by width; zero until the first video size arrives, which keeps
     * resizing off.
     */
    private double videoAspectRatio;

    protected final EventTracker eventTracker;
    protected final VastPlayer vastPlayer;

    private final VastModelController vastModelController;

    protected BaseVastPlayerView(Context context,
                                 VastModel vastModel,
                                 VastPlayer vastPlayer,
                                 EventTracker eventTracker) {
        super(context);

        this.eventTracker = eventTracker;
        this.vastPlayer = vastPlayer;

        this.vastModelController = new VastModelController(vastModel);
    }

    /**
     * Only a context that resolves to an Activity gets callbacks; without one, pause and resume
     * never reach the tracker.
     */
    private void registerLifecycleCallbacks() {
        final Activity activity = ContextUtils.getActivity(getContext());
        if (activity != null) {
            final Application app = activity.getApplication();
            // The forwarder is always registered, even when the subclass supplies no delegate, so
            // the visibility tracker still follows pause and resume.
            lifecycleCallbacks = new LifecycleForwarder(getLifecycleCallbacks());
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Must resolve the same Activity as registration did; if the context yields none, nothing is
     * unregistered.
     */
    private void unregisterLifecycleCallbacks() {
        final Activity activity = ContextUtils.getActivity(getContext());
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Fits the video into the base size at the video's aspect ratio. With a 1080x1920 base and a
     * ratio of 0.5625, the target is 1080x607.
     */
    private void updateVideoSurfaceSize() {
        // A ratio of zero or below means no usable video size yet, so the surface keeps its
        // current size.
        if (videoAspectRatio <= 0) {
            return;
        }

        final int baseWidth = getBaseWidth();
        final int baseHeight = getBaseHeight();

        int targetWidth = baseWidth;
        int targetHeight = baseHeight;
        // When the height needed at full width fits the base, the width is kept and the height
        // shrinks. Otherwise the height is kept and the width shrinks.
        if (baseHeight > (int) (baseWidth * videoAspectRatio)) {
            targetHeight = (int) (baseWidth * videoAspectRatio);
        } else {
            targetWidth = (int) (baseHeight / videoAspectRatio);
        }

        onAdjustVideoSurfaceSize(targetWidth, targetHeight);
    }

    /**
     * Destroys and detaches the tracker and drops the reference, so it is safe to call again or
     * before any tracker exists.
     */
    private void releaseVisibilityTracker() {
        if (viewVisibilityTracker != null) {
            viewVisibilityTracker.destroy();
            viewVisibilityTracker.setListener(null);
            viewVisibilityTracker = null;
        }
    }

    @Override
    public void clear() {
        // Also runs on detach, so the player is released whenever the view leaves the window.
        releaseVisibilityTracker();
        vastPlayer.release();
    }

    /**
     * Override if you don't want to use {@link DisplayMetrics#heightPixels} as {@code baseHeight} in
     * the Player resizing process.
     *
     * @return the height to be used in the resizing.
     */
    protected int getBaseHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Override if you don't want to use {@link DisplayMetrics#widthPixels} as {@code baseWidth} in
     * the Player resizing process.
     *
     * @return the width to be used in the resizing.
     */
    protected int getBaseWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return the callbacks that receive the activity paused and resumed events, or null.
     */
    protected Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return null;
    }

    @Override
    public final ViewGroup getPlayerView() {
        return this;
    }

    protected VastModel getVastModel() {
        return vastModelController.getVastModel();
    }

    protected boolean isTargetActivity(Activity other) {
        return other == ContextUtils.getActivity(this.getContext());
    }

    /**
     * Adjusts the size of the view displaying the video surface the VastPlayer plays to
     * specific width and height.
     *
     * @param width  the desired width.
     * @param height the desired height.
     */
    protected abstract void onAdjustVideoSurfaceSize(int width, int height);

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered on attach and removed on detach, so callbacks never outlive the view's
        // window.
        registerLifecycleCallbacks();

        vastPlayer.setStateChangeListener(this);
        vastPlayer.setVideoSizeChangeListener(this);
        vastPlayer.setProgressChangeListener(this);

        // The listener is set before loadUri so a URI that is ready at once still reaches
        // onUriReady.
        vastModelController.setListener(this);
        vastModelController.loadUri();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display size can change on rotation, so the surface is refitted.
        updateVideoSurfaceSize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unregisterLifecycleCallbacks();

        // After detach the player is released, so the same view cannot play again unless it is
        // rebuilt.
        clear();
    }

    @Override
    public void onUriReady(Uri uri) {
        vastPlayer.setUri(uri);
    }

    @Override
    public void onVideoProgressChanged(long currentPositionMillis, long durationMillis) {
        // Negative positions and unknown or zero durations are dropped; they would give a bad
        // progress ratio or divide by zero.
        if (currentPositionMillis < 0 || durationMillis <= 0) {
            return;
        }

        final float currentProgress = (float) currentPositionMillis / durationMillis;
        // Truncates progress to a quarter index. At 0.6 progress this gives 2, the midpoint. At
        // full progress it gives 4, which fires no quartile event; completion is reported by the
        // Completed state.
        final float quartilePoint = (int) (currentProgress * 4);

        eventTracker.progress(currentPositionMillis, durationMillis);

        // The matching quartile event fires on every progress callback inside that quarter, not
        // just once.
        if (quartilePoint == 0) {
            eventTracker.start(currentPositionMillis, durationMillis);
        } else if (quartilePoint == 1) {
            eventTracker.firstQuartile(currentPositionMillis, durationMillis);
        } else if (quartilePoint == 2) {
            eventTracker.midPoint(currentPositionMillis, durationMillis);
        } else if (quartilePoint == 3) {
            eventTracker.thirdQuartile(currentPositionMillis, durationMillis);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // A width of zero would give an infinite or NaN ratio, so it keeps the ratio at zero and
        // updateVideoSurfaceSize skips the resize.
        videoAspectRatio = width > 0 ? (double) height / width : 0;

        updateVideoSurfaceSize();
    }

    @Override
    public void onViewInvisible(View view) {
        // Visibility drives playback: hiding the view pauses the player and showing it starts the
        // player.
        vastPlayer.pause();
    }

    @Override
    public void onViewVisible(View view) {
        vastPlayer.start();
    }

    @Override
    public void proceed(VastPlayerState.Completed state) {
        eventTracker.complete(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
    }

    @Override
    public void proceed(VastPlayerState.Error state) {
        eventTracker.error(state.errorCode);
    }

    @Override
    public void proceed(VastPlayerState.Loading state) {
    }

    @Override
    public void proceed(VastPlayerState.Paused state) {
        eventTracker.pause(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
    }

    @Override
    public void proceed(VastPlayerState.Playing state) {
        // Playing is reported as an impression on the first start and as a resume afterwards.
        if (state.resuming) {
            eventTracker.resume(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
        } else {
            eventTracker.impression(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
        }
    }

    @Override
    public void proceed(VastPlayerState.Prepared state) {
        VastModel vastModel = getVastModel();
        if (vastModel != null && vastModel.mediaModel != null) {
            // The played duration differs from the one expected by the VAST model by a second or
            // more; VAST durations are often given to the second only.
            if (Math.abs(vastPlayer.getDuration() - vastModel.mediaModel.expectedDurationMillis) >= 1000) {
                eventTracker.error(202);
            }
        }

        // A Prepared state can arrive more than once, so the old tracker is released first to
        // avoid two trackers driving the player.
        releaseVisibilityTracker();
        viewVisibilityTracker = ViewVisibilityTracker.from(this, visibilityOptions, visibilityChecker);
        if (viewVisibilityTracker != null) {
            // The tracker is created only after preparation, so playback cannot start from
            // visibility before the player is ready.
            viewVisibilityTracker.setListener(new VisibilityListenerProxy(this));
        }
    }

    /**
     * A builder class used to build a View for the VastPlayer.
     *
     * @param <T> the type of this builder, used for implementing fluent APIs.
     * @param <R> the type of the produced view.
     */
    public abstract static class Builder<T extends Builder<T, R>, R extends BaseVastPlayerView> {

        private VastModel vastModel;
        private VastPlayer vastPlayer;
        private EventTracker eventTracker;

        protected Builder() {
        }

        /**
         * Creates a {@link BaseVastPlayerView} instance using the provided properties.
         *
         * @param context the context used to produce a View.
         * @return built {@link BaseVastPlayerView} or null if refused to provide a
         * View instance.
         */
        public R build(Context context) {
            // A model without mediaModel is refused with a null result, not an exception, so
            // callers must check for null.
            if (vastModel == null
                    || vastPlayer == null
                    || eventTracker == null
                    || vastModel.mediaModel == null) {
                return null;
            }

            return create(context, vastModel, vastPlayer, eventTracker);
        }

        protected abstract R create(Context context,
                                    VastModel vastModel,
                                    VastPlayer vastPlayer,
                                    EventTracker eventTracker);

        /**
         * @return this for fluent API.
         */
        protected abstract T self();

        /**
         * Sets the tracker used for the VAST tracking.
         *
         * @param eventTracker the tracker to be used.
         * @return this for fluent API.
         */
        public T setTracker(EventTracker eventTracker) {
            this.eventTracker = eventTracker;

            return self();
        }

        /**
         * Sets the {@link VastModel} associated with this player instance.
         *
         * @param vastModel the {@link VastModel} to set.
         * @return this for fluent API.
         */
        public T setVastModel(VastModel vastModel) {
            this.vastModel = vastModel;

            return self();
        }

        /**
         * Sets the {@link VastPlayer} used to play {@link VastModel#mediaModel}.
         *
         * @param videoPlayer the {@link VastPlayer} to set.
         * @return this for fluent API.
         */
        public T setVastPlayer(VastPlayer videoPlayer) {
            this.vastPlayer = videoPlayer;

            return self();
        }
    }

    private class LifecycleForwarder extends ActivityLifecycleCallbacksAdapter {

        private final Application.ActivityLifecycleCallbacks delegate;

        private LifecycleForwarder(Application.ActivityLifecycleCallbacks delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (delegate != null) {
                delegate.onActivityPaused(activity);
            }

            // Only the activity hosting this view stops or resumes the tracker, because the
            // callbacks are registered for the whole application.
            if (isTargetActivity(activity) && viewVisibilityTracker != null) {
                viewVisibilityTracker.stop();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (delegate != null) {
                delegate.onActivityResumed(activity);
            }

            if (isTargetActivity(activity) && viewVisibilityTracker != null) {
                viewVisibilityTracker.resume();
            }
        }
    }
}
