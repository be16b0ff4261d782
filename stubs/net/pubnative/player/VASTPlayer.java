/*
 * Unlike the library's player view, which shows its own controls and sends the ad's tracking
 * requests, this stub only plays the file on the surface: it sends no tracking and never calls
 * onVASTPlayerOpenOffer.
 */
package net.pubnative.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.pubnative.player.model.VASTModel;

/**
 * Stand-in for the outside VAST player library's player view (no registry here serves it), with
 * the members VastVideoActivity calls: a surface that prepares the model's media file with
 * Android's MediaPlayer and plays it, reporting each step to its listener.
 */
public class VASTPlayer extends SurfaceView implements SurfaceHolder.Callback {

    public interface Listener {
        void onVASTPlayerLoadFinish();

        void onVASTPlayerFail(Exception exception);

        void onVASTPlayerPlaybackStart();

        void onVASTPlayerPlaybackFinish();

        void onVASTPlayerOpenOffer();
    }

    private Listener listener;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surface;

    public VASTPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load(VASTModel model) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onVASTPlayerLoadFinish();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onVASTPlayerFail(new Exception("media player error " + what + "/" + extra));
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                mediaPlayer = null;
                listener.onVASTPlayerPlaybackFinish();
            }
        });
        try {
            mediaPlayer.setDataSource(model.getMediaFileUrl());
            if (surface != null) {
                mediaPlayer.setDisplay(surface);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            listener.onVASTPlayerFail(e);
        }
    }

    public void play() {
        mediaPlayer.start();
        listener.onVASTPlayerPlaybackStart();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
