package com.lantano.adsmobusi;

/**
 * Posted by the ad screen when the ad has a timeout; closes the screen when it runs.
 */
class TimeoutRunnable implements Runnable {
    private final LantanoAdActivity activity;

    TimeoutRunnable(LantanoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Closes the screen directly, whatever the close button's state.
        activity.finish();
    }
}
