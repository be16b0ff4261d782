/*
 * Wraps one Android MediaPlayer and turns its callbacks into calls on a single
 * MediaPlayerListener. Errors arrive as MediaError codes. A data-source failure is stored and
 * reported when prepare is called, instead of when the source is set. Each callback uses the
 * listener, so setListener must come before prepare or start.
 */
package com.belbelix.sdk.vast.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * Android's MediaPlayer with the calls VastPlayer makes; it keeps the volume, which MediaPlayer
 * does not report, and reports its events to one MediaPlayerListener.
 */
public class VastMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaPlayerListener listener;
    /**
     * Starts at 1, MediaPlayer's default full volume, and changes only through setVolume.
     */
    private float volume = 1.f;
    /**
     * Set when the data source cannot be opened; prepare reports it instead of preparing.
     */
    private MediaError sourceError;

    VastMediaPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    void reset() {
        // Clears a stored source error, so a failed URL does not fail the next one set after
        // reset.
        sourceError = null;
        mediaPlayer.reset();
    }

    void setDataSource(Uri uri) {
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            // The failure is not thrown; prepare later reports NOT_FOUND, and MediaPlayer stays
            // without a source.
            sourceError = new MediaError(MediaError.NOT_FOUND);
        }
    }

    void prepare() {
        if (sourceError != null) {
            // Reported on the caller's thread at once, whereas prepareAsync reports through
            // onPrepared or onError later.
            listener.onError(sourceError);
        } else {
            mediaPlayer.prepareAsync();
        }
    }

    long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    long getDuration() {
        return mediaPlayer.getDuration();
    }

    float getVolume() {
        return volume;
    }

    void pause() {
        mediaPlayer.pause();
    }

    void release() {
        mediaPlayer.release();
    }

    void seekTo(long millis) {
        // MediaPlayer takes int milliseconds, so the long is narrowed.
        mediaPlayer.seekTo((int) millis);
    }

    void setVolume(float volume) {
        this.volume = volume;
        // Both channels get the same level, and the value is kept for getVolume.
        mediaPlayer.setVolume(volume, volume);
    }

    void start() {
        mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        listener.onVideoPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        listener.onPlaybackCompleted();
    }

    /**
     * Returns true, so MediaPlayer does not also report completion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final int code;
        // Only extra decides the code, and what is not looked at. For example,
        // MEDIA_ERROR_TIMED_OUT gives TIMEOUT, and an unlisted code gives UNDEFINED.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                code = MediaError.NOT_FOUND;
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                code = MediaError.UNPLAYABLE;
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                code = MediaError.TIMEOUT;
                break;
            default:
                code = MediaError.UNDEFINED;
        }
        listener.onError(new MediaError(code));
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        listener.onVideoSizeChanged(width, height);
    }

    public interface MediaPlayerListener {
        void onError(MediaError error);

        void onPlaybackCompleted();

        void onVideoPrepared();

        void onVideoSizeChanged(int width, int height);
    }
}
