/*
 * Draws the user's position on a map: a shaded circle whose radius follows the location's
 * precision, and on top of it either an arrow pin rotated to the location's angle or a plain pin.
 * setUserPosition stores the location and starts a RadiusAnimator thread. That thread moves the
 * volatile radius toward its new value over 1600 ms and posts messages to an InvalidateHandler on
 * the main looper, which redraws the view. onDraw draws the circle on a canvas scaled by the value
 * from setScale, so the circle grows with the map. It maps the pin position through the same scale
 * but draws the bitmaps unscaled, so pins keep their pixel size. The arrow's angle is smoothed
 * from frame to frame in the bearing field.
 */
package com.nornera.android.location.maps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.nornera.android.core.log.LogTagFactory;
import com.nornera.android.core.resources.ui.views.ScalableView;
import com.nornera.android.location.models.Location;
import com.nornera.android.private_.OffsetProvider;
import com.nornera.android.private_.PositionProvider;
import com.nornera.android.private_.ResourceIdProvider;

import java.lang.ref.WeakReference;

public class UserPositionView extends View implements ScalableView,
        PositionProvider, OffsetProvider
{
    public static final String LOG_TAG = LogTagFactory.createTag(UserPositionView.class);

    /**
     * About 0.19245, so a precision of 10 gives a circle radius of about 1.92 in unscaled map
     * units.
     */
    private static final double PRECISION_FACTOR = Math.sqrt(3) / 9;

    private Location position;

    /**
     * Written by the RadiusAnimator thread and read by onDraw on the UI thread, hence volatile.
     */
    private volatile float radius;

    /**
     * Ten density-independent pixels in pixels; getRealWidth and getRealHeight report twice this.
     */
    private final float halfSize = getResources().getDisplayMetrics().density * 10;

    private float scale;

    private final Matrix scaleMatrix = new Matrix();

    /**
     * Smoothed arrow angle in radians carried between draws; each draw leaves it in the range
     * minus pi to pi.
     */
    private float bearing;

    private Bitmap pinBitmap;

    private Bitmap arrowPinBitmap;

    private final Paint shadowPaint;

    private final Paint bitmapPaint;

    private final InvalidateHandler handler = new InvalidateHandler(this);

    /**
     * The running RadiusAnimator, if any; each new animation interrupts and replaces it.
     */
    private Thread animator;

    public UserPositionView(Context context)
    {
        super(context);
        pinBitmap = BitmapFactory.decodeResource(getResources(), ResourceIdProvider.getUserPinResourceId(getContext()));
        arrowPinBitmap = BitmapFactory.decodeResource(getResources(), ResourceIdProvider.getUserArrowPinResourceId(getContext()));
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(76, 0, 146, 69));
        shadowPaint.setAntiAlias(true);
        // Replaces the alpha of 76 given in the line above, so the default shadow is drawn at
        // alpha 40; setUserShadowColor later replaces the whole color, alpha included.
        shadowPaint.setAlpha(40);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
    }

    public void setUserNavigationPin(final int imageResourceId)
    {
        // Takes effect on the next draw; nothing here triggers a redraw.
        pinBitmap = BitmapFactory.decodeResource(getResources(), imageResourceId);
    }

    public void setUserNavigationArrowPin(final int imageResourceId)
    {
        arrowPinBitmap = BitmapFactory.decodeResource(getResources(), imageResourceId);
    }

    public void setUserShadowColor(final int color)
    {
        shadowPaint.setColor(color);
    }

    public Location getUserPosition()
    {
        return position;
    }

    public void setUserPosition(final Location point)
    {
        // A null location starts no animation and clears the position, so onDraw then draws
        // nothing.
        if (point != null)
        {
            position = point;
            // Starts from the current radius, which may be partway through an earlier animation.
            // The precision is unboxed, so a non-null location must carry one.
            animateRadius(radius, precisionToRadius(point.getPrecision()), 1600);
        }
        position = point;
    }

    private float precisionToRadius(final double precision)
    {
        return (float) (PRECISION_FACTOR * precision);
    }

    /**
     * A duration under one 33 ms frame sets the radius at once; any longer duration runs on a new
     * thread.
     */
    private void animateRadius(final float startRadius,
            final float targetRadius, final int durationMs)
    {
        // Cancels previous animation
        if (animator != null && animator.isAlive())
        {
            animator.interrupt();
            animator = null;
        }
        if (durationMs < 33)
        {
            radius = targetRadius;
        }
        else
        {
            animator = new RadiusAnimator(startRadius, targetRadius, durationMs);
            animator.start();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        if (position != null)
        {
            // Unboxed, so a drawn location must have both x and y.
            final float x = position.getX(), y = position.getY();
            canvas.save();
            // The circle is drawn in scaled space, so its centre and radius both scale with the
            // map.
            canvas.scale(scale, scale);
            canvas.drawCircle(x, y, radius, shadowPaint);
            canvas.restore();
            // Moves the point into scaled space by hand, so the bitmaps drawn on the restored
            // canvas sit on the right spot at their native size.
            final float[] points = scalePoint(x, y);

            if (arrowPinBitmap != null && position.getAngle() != null)
            {
                float position_angle = position.getAngle();

                // A NaN angle holds the arrow at its last bearing.
                if (Float.isNaN(position_angle))
                    position_angle = bearing;

                // correct points around PI to avoid rotations from ex.: +PI to -PI
                if (Math.abs(position_angle - bearing) > Math.PI)
                {
                    if (bearing < 0)
                        bearing = (float) (bearing + 2 * Math.PI);
                    else
                        bearing = (float) (bearing - 2 * Math.PI);
                }

                // weighted angle
                final float weight = 0.3f;
                // Each draw moves the arrow 30% of the way toward the new angle, so how fast it
                // settles depends on how often the view is redrawn.
                final float final_angle = position_angle * weight + (1 - weight) * bearing;

                canvas.save();
                // Converts radians to degrees and rotates about the pin's centre.
                canvas.rotate((float) (180.0f * final_angle / Math.PI), points[0], points[1]);
                canvas.drawBitmap(arrowPinBitmap, points[0] - arrowPinBitmap.getWidth() / 2.0f, points[1] - arrowPinBitmap.getHeight() / 2.0f, bitmapPaint);
                canvas.restore();

                bearing = final_angle;

                // normalize bearing
                bearing = (float) Math.IEEEremainder(bearing, 2 * Math.PI);
            }
            else if (pinBitmap != null)
            {
                // The plain pin is used when there is no angle or no arrow bitmap, centred on the
                // scaled point.
                canvas.drawBitmap(pinBitmap, points[0] - pinBitmap.getWidth() / 2.0f, points[1] - pinBitmap.getHeight() / 2.0f, bitmapPaint);
            }
        }
    }

    @Override
    public boolean setScale(final float scale)
    {
        // Only the stored scale matters for drawing, because scalePoint rebuilds the matrix on
        // every call. Returns true in every case and does not redraw.
        if (this.scale != scale)
        {
            scaleMatrix.reset();
            scaleMatrix.setScale(this.scale, this.scale);
            this.scale = scale;
        }
        return true;
    }

    private float[] scalePoint(final float x, final float y)
    {
        // Example: with scale 2, the point (10, 5) maps to (20, 10).
        scaleMatrix.reset();
        scaleMatrix.setScale(scale, scale);
        final float[] result = {x, y};
        scaleMatrix.mapPoints(result);
        return result;
    }

    public float getScale()
    {
        return scale;
    }

    @Override
    public float getRealWidth()
    {
        return halfSize * 2;
    }

    @Override
    public float getRealHeight()
    {
        return halfSize * 2;
    }

    @Override
    public float getRealX()
    {
        // Reports 0 when no position is set.
        return position == null ? 0 : position.getX();
    }

    @Override
    public float getRealY()
    {
        return position == null ? 0 : position.getY();
    }

    @Override
    public boolean isRotationEnabled()
    {
        return false;
    }

    /**
     * The map offset and lock queries below all return fixed values.
     */
    @Override
    public float getXOnMap()
    {
        return 0;
    }

    @Override
    public float getYOnMap()
    {
        return 0;
    }

    @Override
    public float getXOffset()
    {
        return 0;
    }

    @Override
    public float getYOffset()
    {
        return 0;
    }

    @Override
    public boolean isOnScreen()
    {
        return false;
    }

    @Override
    public boolean isLocked()
    {
        return false;
    }

    /**
     * Animates the radius with steady deceleration. It starts at twice the average speed and slows
     * linearly, reaching speed zero at the end of the duration.
     */
    class RadiusAnimator extends Thread
    {
        private final float startRadius;

        private final float targetRadius;

        private final int durationMs;

        private volatile boolean cancelled;

        public RadiusAnimator(final float startRadius,
                final float targetRadius, final int durationMs)
        {
            this.startRadius = startRadius;
            this.targetRadius = targetRadius;
            this.durationMs = durationMs;
            this.cancelled = false;
        }

        @Override
        public void run()
        {
            // From 0 to 10 over 1600 ms, the speed is 0.0125 per ms and the acceleration
            // -7.8125e-6. At 800 ms this gives 10 - 2.5 = 7.5.
            final float speed = computeStep(startRadius, targetRadius, durationMs);
            final float accel = computeAcceleration(speed, durationMs);
            // Steps in 33 ms frames. The last step runs at 1584 ms for 1600, which gives about
            // 9.999 in the example above.
            for (int i = 0; !cancelled && i < durationMs; i += 33)
            {
                try
                {
                    radius = startRadius + i * speed + (i * accel * i / 2);
                    // Asks the main thread to redraw with the new radius.
                    handler.sendEmptyMessage(0);
                    sleep(33);
                }
                catch (InterruptedException e)
                {
                    Log.w("", e.getCause());
                }
            }
        }


        @Override
        public void interrupt()
        {
            // Sets the flag first, so the run loop stops even when the interrupt lands outside
            // sleep.
            cancelled = true;
            super.interrupt();
        }


        /**
         * Computes the initial speed of the radius change.
         */
        private float computeStep(final float startRadius,
                final float targetRadius, final int durationMs)
        {
            return ((targetRadius - startRadius) / durationMs) * 2;
        }


        /**
         * Computes the deceleration for reducing a given speed at a given
         * time to 0.
         */
        private float computeAcceleration(final float speed, final int durationMs)
        {
            return -speed / durationMs;
        }
    }

    /**
     * Runs on the main looper so invalidate happens on the UI thread. It holds the view weakly, so
     * queued messages do not keep a discarded view alive.
     */
    static class InvalidateHandler extends Handler
    {
        private final WeakReference<View> viewRef;

        public InvalidateHandler(final View view)
        {
            super(Looper.getMainLooper());
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
            // Message code 0, the only one the animator sends, redraws the view if it still
            // exists.
            case 0:
                final View view = viewRef.get();
                if (view != null)
                {
                    view.invalidate();
                }
                break;
            default:
                break;
            }
        }
    }
}
