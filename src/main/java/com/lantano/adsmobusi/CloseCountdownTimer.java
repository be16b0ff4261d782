package com.lantano.adsmobusi;

import android.os.CountDownTimer;
import android.view.View;

/**
 * Counts down the ad's close delay, in seconds; when it ends the close button shows and the back
 * button closes the screen.
 */
class CloseCountdownTimer extends CountDownTimer {
    private final LantanoAdActivity activity;

    CloseCountdownTimer(LantanoAdActivity activity, int seconds) {
        // Ticks once per second, e.g. 5 seconds gives a 5000 ms timer. 1000L keeps the product a
        // long.
        super(seconds * 1000L, 1000);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        activity.imageClose.setVisibility(View.VISIBLE);
        activity.backButtonActive = true;
    }
}
