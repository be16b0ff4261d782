/*
 * Gives subclasses an ad that expires 15 minutes after scheduleExpiry runs. The Timer task does
 * not call expired() itself; it posts an EXPIRED message to expireHandler, which then calls
 * expired() on the handler's thread. cancelExpiry stops the timer and drops any queued EXPIRED
 * message, and scheduleExpiry calls it first, so only one countdown is live at a time. Subclasses
 * share the loaded response, the current item data and its index, which hasNextItem and logEvent
 * read.
 */
package com.brarotra.sdk.common.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brarotra.sdk.internal.a.c;
import com.brarotra.sdk.internal.c.b.b_2;
import com.brarotra.sdk.internal.server.response.impl.BaseLoadAdSuccessResponse;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

abstract public class BraroTraExpireBaseAd<T extends b_2, K extends BaseLoadAdSuccessResponse> extends BraroTraBaseAd {

    public static final int EXPIRED = 0;

    private Timer timer;
    ExpireHandler expireHandler = new ExpireHandler(this);

    protected T data;
    protected K response;
    protected int index;

    public BraroTraExpireBaseAd(Context context, int digitPlaceId) {
        super(context, digitPlaceId);
    }

    protected void scheduleExpiry() {
        cancelExpiry();
        timer = new Timer();
        // The delay is 1000 * 15 * 60 = 900000 ms, or 15 minutes; run executes on the Timer's own
        // thread, hence the hand-off through expireHandler.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                expireHandler.sendEmptyMessage(EXPIRED);
            }
        }, 1000 * 15 * 60);
    }

    protected void cancelExpiry() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            // Only when a timer existed is an already queued EXPIRED message removed, so a
            // cancelled countdown cannot still fire.
            expireHandler.removeMessages(EXPIRED);
        }
    }

    private void onExpireMessage(Message msg) {
        switch (msg.what) {
            case EXPIRED:
                expired();
                break;
        }
    }

    protected boolean hasNextItem() {
        // Needs response to be set; for example, index 2 with 3 items gives 3 < 3, so the result
        // is false.
        return index + 1 < response.c.size();
    }

    private static class ExpireHandler extends Handler {
        /**
         * A weak reference lets the ad be garbage-collected while a message is pending; in that
         * case handleMessage does nothing.
         */
        private final WeakReference<BraroTraExpireBaseAd> ref;

        public ExpireHandler(BraroTraExpireBaseAd ad) {
            ref = new WeakReference<BraroTraExpireBaseAd>(ad);
        }

        @Override
        public void handleMessage(Message msg) {
            BraroTraExpireBaseAd ad = ref.get();
            if (ad != null) {
                ad.onExpireMessage(msg);
            }
        }
    }

    public abstract void expired();

    protected abstract String getAdType();
    protected void logEvent(String eventType) {
        String responseId = response == null ? null : response.c();
        c.a(new com.brarotra.sdk.internal.a.b_2(d, responseId, b, getAdType(), eventType, data == null ? null : data.b(), a));
    }
}
