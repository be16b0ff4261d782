/*
 * Polls one view's visibility on the main thread and reports transitions to a listener. A
 * self-rescheduling runnable asks the checker each round, compares the answer with the last one
 * reported, calls the listener on the first answer and on every flip, and posts itself again; stop
 * and destroy cancel the chain and resume restarts it.
 */
package com.belbelix.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Checks a view's visibility on the main thread every CHECK_INTERVAL_MILLIS and tells the
 * listener the first result and every change.
 */
public class ViewVisibilityTracker {

    private static final long CHECK_INTERVAL_MILLIS = 200L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private final VisibilityOptions options;
    private final VisibilityChecker checker;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            final boolean visible = checker.isVisible(view, options);
            // A null reported value means nothing has been checked yet, so the first round always
            // reports.
            if (reported == null || reported != visible) {
                reported = visible;
                // The result is kept even with no listener, so a listener set later hears only the
                // next change.
                if (listener != null) {
                    if (visible) {
                        listener.onViewVisible(view);
                    } else {
                        listener.onViewInvisible(view);
                    }
                }
            }
            handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
        }
    };
    private Listener listener;
    private Boolean reported;

    private ViewVisibilityTracker(View view, VisibilityOptions options, VisibilityChecker checker) {
        this.view = view;
        this.options = options;
        this.checker = checker;
    }

    /**
     * Creates a tracker that is already checking.
     */
    public static ViewVisibilityTracker from(View view, VisibilityOptions options, VisibilityChecker checker) {
        final ViewVisibilityTracker tracker = new ViewVisibilityTracker(view, options, checker);
        tracker.resume();
        return tracker;
    }

    public void destroy() {
        stop();
    }

    public void resume() {
        // Removing first keeps a single chain running when resume is called while already
        // checking.
        handler.removeCallbacks(check);
        handler.post(check);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        handler.removeCallbacks(check);
    }

    public interface Listener {
        void onViewInvisible(View view);

        void onViewVisible(View view);
    }
}
