/*
 * Drives one VAST video through a VastMediaPlayer and checks most control calls against
 * PlaybackRules and the current VastPlayerState. The factory creates the media player on first
 * use, and the player reports back through the MediaPlayerListener methods, which become state
 * changes passed to the StateListener. Preparation needs both a URI from setUri and a surface from
 * a SurfaceView or TextureView, and these can arrive in either order. A start that comes before
 * both exist is remembered and replayed when the second one arrives. A TinyScheduler sends
 * progress reports during playback and is stopped on pause, completion and error.
 */
package com.belbelix.sdk.vast.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.belbelix.sdk.vast.util.VASTLog;

public class VastPlayer implements VastMediaPlayer.MediaPlayerListener {
    private final PlaybackRules rules;
    private final MediaPlayerFactory playerFactory;
    private final SurfaceCallbacks surfaceCallbacks = new SurfaceCallbacks();
    private final TinyScheduler progressScheduler;
    Uri uri;
    /**
     * This object owns the surface, and setSurface releases one that is replaced.
     */
    Surface surface;
    VastMediaPlayer mediaPlayer;

    private VideoSizeListener sizeListener;
    /**
     * Set when start is called before URI and surface both exist, and consumed by resumeIfPending.
     */
    private boolean startPending;
    /**
     * Starts as Idle, which reports nothing to listeners.
     */
    private VastPlayerState state = new VastPlayerState.Idle();
    private StateListener stateListener;

    public VastPlayer(MediaPlayerFactory playerFactory,
               TinyScheduler progressScheduler,
               PlaybackRules rules) {
        this.playerFactory = playerFactory;
        this.progressScheduler = progressScheduler;
        this.rules = rules;
    }

    // Maps the player's error code to a VAST error code
    private int errorCodeOf(int mediaErrorCode) {
        // For example, MediaError.NOT_FOUND gives 401, TIMEOUT gives 402 and UNPLAYABLE gives 405.
        // Any other code falls through to 900.
        switch (mediaErrorCode) {
            case MediaError.NOT_FOUND:
                return 401;
            case MediaError.UNPLAYABLE:
                return 405;
            case MediaError.TIMEOUT:
                return 402;
            default:
                return 900;
        }
    }

    private void setSurface(Surface surface) {
        // The old surface is released only when a different one replaces it, so passing the same
        // surface again keeps it usable.
        if (this.surface != null
                && this.surface != surface) {
            this.surface.release();
        }
        this.surface = surface;
        // A released player is not made again for a surface that comes or goes after release.
        if (!(state instanceof VastPlayerState.End)) {
            getMediaPlayer().setSurface(surface);
        }
    }

    private void setState(VastPlayerState state) {
        // The field changes before the listener is told, so a listener that calls isPaused or
        // getCurrentPosition sees the new state.
        this.state = state;
        if (stateListener != null) {
            this.state.accept(stateListener);
        }
    }

    public static VastPlayer buildDefault(Context context) {
        return new VastPlayer(
                new MediaPlayerFactory(context),
                new TinyScheduler(new Handler(Looper.getMainLooper())),
                new PlaybackRules());
    }

    private void resumeIfPending() {
        // Runs each time the URI or a surface arrives. A pending start is retried, and start marks
        // it pending again if the other piece is still missing. Otherwise the method tries to
        // prepare.
        if (startPending) {
            startPending = false;
            start();
        } else {
            this.prepare();
        }
    }

    void prepare() {
        // Does nothing unless the rules allow it and both the URI and the surface are set. The
        // reset comes first so a reused player drops any earlier source.
        if (rules.canPrepare(state)
                && uri != null
                && surface != null) {
            VastMediaPlayer player = getMediaPlayer();
            player.reset();
            player.setDataSource(uri);
            player.prepare();
        }
    }

    VastMediaPlayer getMediaPlayer() {
        // Made on first need and given this object as listener, so its callbacks reach onError,
        // onVideoPrepared and the rest.
        if (mediaPlayer == null) {
            mediaPlayer = playerFactory.create();
            mediaPlayer.setListener(this);
        }
        return mediaPlayer;
    }

    public long getCurrentPosition() {
        // In states the rules refuse, the position reads 0 and the duration reads -1 without
        // touching the media player.
        return rules.canQueryPosition(state) ? getMediaPlayer().getCurrentPosition() : 0L;
    }

    public long getDuration() {
        return rules.canQueryDuration(state)
                ? getMediaPlayer().getDuration()
                : -1L;
    }

    public float getVolume() {
        return getMediaPlayer().getVolume();
    }

    public boolean isPaused() {
        return PlaybackRules.isPaused(state);
    }

    @Override
    public void onError(MediaError error) {
        // Ticks stop before the Error state is published, and errorCodeOf translates the media
        // error code.
        progressScheduler.stop();
        setState(new VastPlayerState.Error(errorCodeOf(error.getCode())));
    }

    @Override
    public void onPlaybackCompleted() {
        progressScheduler.stop();
        setState(new VastPlayerState.Completed());
    }

    @Override
    public void onVideoPrepared() {
        setState(new VastPlayerState.Prepared());
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (sizeListener != null) {
            sizeListener.onVideoSizeChanged(width, height);
        }
    }

    public void pause() {
        if (rules.canPause(state)) {
            // Ticks stop first, so no progress report follows the Paused state.
            progressScheduler.stop();
            getMediaPlayer().pause();

            setState(new VastPlayerState.Paused());
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // destroy also drops the scheduler's progress listener. The state and size listeners are
        // cleared before End is set, so End is never reported.
        progressScheduler.destroy();
        stateListener = null;
        sizeListener = null;

        setState(new VastPlayerState.End());
    }

    public void replay() {
        // The rules check each step on its own.
        seekTo(0L);
        start();
    }

    public void seekTo(long millis) {
        if (rules.canSeek(state)) {
            getMediaPlayer().seekTo(millis);
        }
    }

    public void setProgressChangeListener(final ProgressListener listener) {
        // Replaces any earlier progress listener. Each tick reads the checked position and
        // duration, so a tick outside the allowed states reports 0 and -1.
        progressScheduler.setListener(new TinyScheduler.Listener() {
            @Override
            public void onTick() {
                if (listener != null) {
                    listener.onVideoProgressChanged(getCurrentPosition(), getDuration());
                }
            }
        });
    }

    public void setStateChangeListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setSurfaceView(SurfaceView view) {
        // Surface creation and loss then arrive through SurfaceCallbacks.
        view.getHolder().addCallback(surfaceCallbacks);
    }

    public void setTextureView(TextureView view) {
        view.setSurfaceTextureListener(surfaceCallbacks);
    }

    public void setUri(Uri uri) {
        // A null URI reports Error(401) and keeps any earlier URI. A valid URI moves the state to
        // Loading before trying to prepare or start.
        if (uri == null) {
            VASTLog.e("VAST video URI is null");
            setState(new VastPlayerState.Error(401));
            return;
        }
        this.uri = uri;
        setState(new VastPlayerState.Loading());
        resumeIfPending();
    }

    public void setVideoSizeChangeListener(VideoSizeListener listener) {
        this.sizeListener = listener;
    }

    public void setVolume(float volume) {
        if (rules.canSetVolume(state)) {
            getMediaPlayer().setVolume(volume);
        }
    }

    public void start() {
        if (!rules.canStart(state)) return;

        // A missing URI or surface turns the call into a pending start that resumeIfPending
        // replays later.
        if (uri == null || surface == null) {
            startPending = true;
            return;
        }

        progressScheduler.start();
        getMediaPlayer().start();

        // This check runs before setState, so it still sees the state before this start, and
        // Playing.resuming tells a resume apart from a first start.
        boolean resuming = isPaused();
        setState(new VastPlayerState.Playing(resuming));
    }

    /**
     * One object serves both the SurfaceView holder callbacks and the TextureView texture
     * callbacks. Creation passes the surface in and retries pending work, and destruction clears
     * the surface.
     */
    private class SurfaceCallbacks
            implements SurfaceHolder.Callback,
            TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            setSurface(new Surface(surface));
            resumeIfPending();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            setSurface(null);
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setSurface(holder.getSurface());
            resumeIfPending();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            setSurface(null);
        }
    }

    /**
     * Has one overload for each reported state. Idle and End have none, because their accept does
     * nothing.
     */
    public interface StateListener {
        void proceed(VastPlayerState.Loading state);

        void proceed(VastPlayerState.Prepared state);

        void proceed(VastPlayerState.Playing state);

        void proceed(VastPlayerState.Paused state);

        void proceed(VastPlayerState.Completed state);

        void proceed(VastPlayerState.Error state);
    }

    public interface ProgressListener {
        void onVideoProgressChanged(long currentPosition, long duration);
    }

    public interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height);
    }

}
