package com.belbelix.sdk.vpaid.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Concrete {@link android.os.Handler} implementation for timeout
 * tracking purposes.
 */
public class TimeoutHandler extends Handler {

    private TimeoutListener listener;

    /**
     * {@link TimeoutHandler} constructor
     *
     * @param looper the looper whose thread processes the messages
     */
    public TimeoutHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);

        // A message fires no timeout if no listener is set yet or if its what value is not an
        // ExpectedVpaidResponse code. Such messages are dropped without notice.
        if (listener != null && ExpectedVpaidResponse.ValidResponses.isValid(msg.what)) {
            listener.onTimeout(msg.what);
        }
    }

    /**
     * Sets the listener to be notified about the timeout events
     *
     * @param listener {@link TimeoutListener} instance
     */
    public void setListener(TimeoutListener listener) {
        this.listener = listener;
    }

}
