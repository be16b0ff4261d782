package com.belbelix.sdk.vpaid.player;

import com.belbelix.sdk.vpaid.VpaidJavascriptInterface;
import com.belbelix.sdk.vpaid.listeners.VpaidAdStateChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidBridgeCallbackListener;
import com.belbelix.sdk.vpaid.listeners.VpaidHandshakeResultListener;

/**
 * Controller responsible to define correct timeout scenario by incoming
 * observed VPAID messages.
 */
public class VpaidInterfaceTimeoutController implements
        VpaidAdStateChangeListener,
        VpaidBridgeCallbackListener,
        VpaidHandshakeResultListener {

    private final long timeoutMillis;

    private final TimeoutHandler timeoutHandler;

    /**
     * Constructor
     *
     * @param timeoutHandler An instance of {@link TimeoutHandler}.
     * @param timeoutMillis  Timeout in milliseconds.
     */
    public VpaidInterfaceTimeoutController(
            TimeoutHandler timeoutHandler, long timeoutMillis) {

        this.timeoutHandler = timeoutHandler;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onAdInited() {
        // no-op
    }

    @Override
    public void onAdLinearChange(boolean isLinear) {
        // Only a change to linear arms a timer. A change back to non-linear cancels a pending
        // LINEAR_CHANGE timer instead of reporting a timeout.
        if (isLinear) {
            start(ExpectedVpaidResponse.LINEAR_CHANGE);
        } else {
            timeoutHandler.removeMessages(ExpectedVpaidResponse.LINEAR_CHANGE);
        }
    }

    @Override
    public void onAdLoaded() {
        // Each awaited response cancels only the timers for its own code. Timers started for other
        // responses keep running.
        timeoutHandler.removeMessages(ExpectedVpaidResponse.LOADED);
    }

    @Override
    public void onAdSkipped(long playheadPosition, long duration) {
        // no-op
    }

    @Override
    public void onAdStarted(long playheadPosition, long duration) {
        timeoutHandler.removeMessages(ExpectedVpaidResponse.STARTED);
    }

    @Override
    public void onAdStopped(long playheadPosition, long duration) {
        timeoutHandler.removeMessages(ExpectedVpaidResponse.STOPPED);
    }

    @Override
    public void onAdUserClose(long playheadPosition, long duration) {
        // no-op
    }

    @Override
    public void onHandshakeVersionResult(String version) {
        timeoutHandler.removeMessages(ExpectedVpaidResponse.HANDSHAKE);
    }

    @Override
    public void onWrapperReady() {
        timeoutHandler.removeMessages(ExpectedVpaidResponse.READY);
    }

    /**
     * Set external listener for this instance.
     *
     * @param listener a valid implementation of {@link TimeoutListener}.
     */
    public void setListener(final TimeoutListener listener) {
        timeoutHandler.setListener(listener);
    }

    /**
     * Start timer for the incoming message.
     *
     * @param message marker of the incoming message.
     */
    public void start(@ExpectedVpaidResponse int message) {
        // A timeout of zero or less turns tracking off, so no message is posted. Starting the same
        // code twice queues two messages, and one matching response removes both.
        if (timeoutMillis > 0) {
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(message), timeoutMillis);
        }
    }

    /**
     * Stop current timer.
     */
    public void stop() {
        // A null token clears every pending message and callback on this handler, so all tracked
        // responses stop at once.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Subscribe for VPAID messages from the {@link VpaidJavascriptInterface}.
     *
     * @param jsInterface An instance of {@link VpaidJavascriptInterface}
     */
    public void subscribe(final VpaidJavascriptInterface jsInterface) {
        jsInterface.addBridgeCallbackListener(this);
        jsInterface.addAdStateChangeListener(this);
        jsInterface.addHandshakeResultListener(this);
    }

}
