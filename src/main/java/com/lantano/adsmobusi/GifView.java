/*
 * Shows a GIF from bytes through one of two paths: on API 28 and above the drawable decoded by
 * ImageDecoder animates itself, and on older releases onDraw draws the Movie frame by frame.
 * start() and release() switch both paths on or off.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An ImageView that plays GIF bytes. API 28 and above decode them into an animated drawable;
 * older releases decode a Movie and draw its frames, fitted to the view's centre.
 */
class GifView extends ImageView {
    private Movie movie;
    private long startTime;
    private boolean playing;

    GifView(Context context) {
        super(context);
    }

    void setSource(byte[] bytes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))));
            } catch (IOException e) {
                LantanoAdLog.d("Can't decode the GIF: " + e);
            }
        } else {
            // Movie draws only on a software canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // On API 28 and above movie stays null, so onDraw leaves drawing to ImageView.
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    void start() {
        startTime = SystemClock.uptimeMillis();
        playing = true;
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
        // Requests the first draw; onDraw then keeps requesting more while playing.
        invalidate();
    }

    void release() {
        playing = false;
        // With movie null, onDraw falls back to ImageView's drawing.
        movie = null;
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        int duration = movie.duration();
        // The frame loops with elapsed time, e.g. 2500 ms into a 1000 ms GIF shows the frame at
        // 500 ms; a zero duration holds the first frame.
        movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
        // The smaller ratio fits the whole frame; a 100x100 GIF in a 300x200 view gets scale 2 and
        // is shifted 50 px right and 0 down.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing) {
            // Asks for the next frame on the next display refresh, so the animation continues
            // until release clears playing.
            postInvalidateOnAnimation();
        }
    }
}
