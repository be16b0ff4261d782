/*
 * Runs a listener's onTick over and over on a Handler, once per delay (1000 ms by default), until
 * stop or destroy removes the pending post. The tick runnable clears the scheduled flag, calls the
 * listener, then posts itself again. The flag stops start from queuing a second copy while one is
 * already waiting.
 */
package com.belbelix.sdk.vast.player;

import android.os.Handler;

public class TinyScheduler {
    private final Handler handler;
    private final long delayMillis;
    private final Runnable tick;
    private Listener listener;
    private boolean scheduled;

    public TinyScheduler(Handler handler) {
        this(handler, 1000L);
    }

    public TinyScheduler(Handler handler, long delayMillis) {
        this.handler = handler;
        this.delayMillis = delayMillis;

        this.tick = new Runnable() {
            @Override
            public void run() {
                scheduled = false;
                if (listener != null) {
                    listener.onTick();
                }
                schedule();
            }
        };
    }

    private void schedule() {
        if (!scheduled) {
            // The flag takes the result of postDelayed, so a post that fails leaves it false and a
            // later start can try again.
            scheduled = handler.postDelayed(tick, delayMillis);
        }
    }

    public void destroy() {
        stop();
        this.listener = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        schedule();
    }

    public void stop() {
        handler.removeCallbacks(tick);
        scheduled = false;
    }

    public interface Listener {
        void onTick();
    }
}
