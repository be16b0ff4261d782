/*
 * Runs a VPAID ad inside a VpaidWebView and keeps an integer state that both gates control calls
 * and follows ad events. prepare configures the web view, attaches the JavaScript interface,
 * registers this object for every callback kind and loads adUrl. Later callbacks drive the flow:
 * wrapper ready triggers the handshake request, the handshake result, load, start, stop, skip and
 * completion each move the state. Timeouts from the web view arrive in onTimeout and become
 * errors. Each control call asks stateValidator whether the current state allows it and silently
 * does nothing otherwise. Every real state change is reported to the optional PlayerStateListener.
 */
package com.belbelix.sdk.vpaid.player;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belbelix.sdk.vast.util.VASTLog;
import com.belbelix.sdk.vpaid.VpaidAd;
import com.belbelix.sdk.vpaid.VpaidAdParams;
import com.belbelix.sdk.vpaid.VpaidJavascriptInterface;
import com.belbelix.sdk.vpaid.view.callbacks.OnPageFinishedListener;
import com.belbelix.sdk.vpaid.view.VpaidAdContainer;
import com.belbelix.sdk.vpaid.view.VpaidWebView;
import com.belbelix.sdk.vpaid.listeners.PlayerStateListener;
import com.belbelix.sdk.vpaid.listeners.VpaidAdStateChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidBridgeCallbackListener;
import com.belbelix.sdk.vpaid.listeners.VpaidClickListener;
import com.belbelix.sdk.vpaid.listeners.VpaidErrorListener;
import com.belbelix.sdk.vpaid.listeners.VpaidExpandChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidHandshakeResultListener;
import com.belbelix.sdk.vpaid.listeners.VpaidSkippableStateChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidVideoPlaybackListener;

/**
 * VPAID player
 */
public class VpaidPlayer
        implements
        VpaidAd,
        OnPageFinishedListener,
        VpaidAdStateChangeListener,
        VpaidBridgeCallbackListener,
        VpaidClickListener,
        VpaidErrorListener,
        VpaidExpandChangeListener,
        VpaidHandshakeResultListener,
        VpaidSkippableStateChangeListener,
        VpaidVideoPlaybackListener,
        TimeoutListener {

    /**
     * Owned by this player: destroy releases it, and control calls and event replies pass through
     * it.
     */
    private VpaidWebView webView;
    private VpaidPlayerStateValidator stateValidator;

    private String adUrl;

    private String fallbackUrl;

    private PlayerStateListener playerStateListener;
    private boolean skippable;

    /**
     * Starts at the int default 0 before prepare; every change goes through updateState. Control
     * methods read it on the caller's thread while callbacks write it, hence volatile.
     */
    private volatile int state;

    /**
     * Constructor
     *
     * @param webView        The web view that runs the VPAID ad.
     * @param stateValidator Decides which calls the current state allows.
     * @param adUrl          Url of the ad that prepare loads.
     * @param fallbackUrl    Url opened on a click-through whose ad gives none.
     */
    public VpaidPlayer(VpaidWebView webView, VpaidPlayerStateValidator stateValidator,
            String adUrl, String fallbackUrl) {

        this.webView = webView;
        this.stateValidator = stateValidator;
        this.adUrl = adUrl;
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * The listener is optional and destroy clears it, so the null check also silences reports
     * during and after teardown.
     */
    private void notifyStateListener(int newState) {
        if (playerStateListener != null) {
            playerStateListener.onStateChange(newState);
        }
    }

    /**
     * A null or empty url opens nothing. FLAG_ACTIVITY_NEW_TASK lets the intent start from the web
     * view's context, which need not be an Activity. If no app can handle the url, the failure is
     * logged rather than thrown.
     */
    private static void openUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                VASTLog.e("Cannot open " + intent.toUri(0));
            }
        }
    }

    /**
     * The same instance subscribes to eight listener kinds, so every event callback below is fed
     * by this interface.
     */
    private void registerListeners(VpaidJavascriptInterface jsInterface) {
        jsInterface.addBridgeCallbackListener(this);
        jsInterface.addAdStateChangeListener(this);
        jsInterface.addErrorListener(this);
        jsInterface.addClickListener(this);
        jsInterface.addVideoPlaybackListener(this);
        jsInterface.addExpandChangeListener(this);
        jsInterface.addSkippableStateChangeListener(this);
        jsInterface.addHandshakeResultListener(this);
    }

    /**
     * Equal states are dropped without notifying. For example, onAdStarted and then onAdVideoStart
     * both give 5, and the listener hears 5 only once.
     */
    private void updateState(int newState) {
        if (newState != state) {
            state = newState;
            notifyStateListener(newState);
        }
    }

    @Override
    public void collapseAd() {
        if (stateValidator.canControlAd(state)) {
            webView.collapseAd();
        }
    }

    /**
     * The listener is cleared before the final state change, so that change is stored but not
     * reported. The web view is released last.
     */
    public void destroy() {
        playerStateListener = null;
        updateState(11);
        webView.release();
    }

    @Override
    public void expandAd() {
        if (stateValidator.canControlAd(state)) {
            webView.expandAd();
        }
    }

    /**
     * The state changes before the web view call, so a load reply that comes back from initAd
     * finds the new state already set.
     */
    @Override
    public void initAd(VpaidAdParams adParams) {
        if (stateValidator.canInitAd(state)) {
            updateState(3);
            webView.initAd(adParams);
        }
    }

    /**
     * Nothing happens unless the player is asked to handle the click. The ad's url wins over
     * fallbackUrl. For example, an empty url with a fallback set opens the fallback, and with both
     * empty only a log line is written.
     */
    @Override
    public void onAdClickThrough(String url, String id, boolean playerHandles, long playhead,
            long duration) {
        if (playerHandles) { // player handles
            if (!TextUtils.isEmpty(url)) { // Ad provides url
                openUrl(webView.getContext(), url);
            } else if (!TextUtils.isEmpty(fallbackUrl)) { // Handle fallback url
                openUrl(webView.getContext(), fallbackUrl);
            } else {
                VASTLog.e("VPAID Ad provides no url to handle");
            }
        }
    }

    /**
     * Also the common end of every timeout path, so a timeout and an ad-reported error leave the
     * same state, -1.
     */
    @Override
    public void onAdError(String message) {
        VASTLog.e("VPAID error: " + message);
        updateState(-1);
    }

    @Override
    public void onAdExpandedChange(boolean isExpanded) {
        // no-op
    }

    @Override
    public void onAdInited() {
        // no-op
    }

    /**
     * Only a switch to linear changes state; a report of non-linear leaves the state as it was.
     */
    @Override
    public void onAdLinearChange(boolean isLinear) {
        if (isLinear) {
            updateState(10);
        }
    }

    @Override
    public void onAdLoaded() {
        updateState(4);
    }

    /**
     * Stored so that skipAd can refuse while the ad is not skippable.
     */
    @Override
    public void onAdSkippableStateChange(boolean skip) {
        skippable = skip;
    }

    @Override
    public void onAdSkipped(long playheadPosition, long duration) {
        updateState(8);
    }

    @Override
    public void onAdStarted(long playheadPosition, long duration) {
        updateState(5);
    }

    @Override
    public void onAdStopped(long playheadPosition, long duration) {
        updateState(7);
    }

    /**
     * Closing by the user leaves the same state as a stop, 7.
     */
    @Override
    public void onAdUserClose(long playheadPosition, long duration) {
        updateState(7);
    }

    @Override
    public void onAdVideoComplete(long playheadPosition, long duration) {
        updateState(9);
    }

    @Override
    public void onAdVideoFirstQuartile(long playheadPosition, long duration) {
        // no-op
    }

    @Override
    public void onAdVideoMidpoint(long playheadPosition, long duration) {
        // no-op
    }

    @Override
    public void onAdVideoStart(long playheadPosition, long duration) {
        updateState(5);
    }

    @Override
    public void onAdVideoThirdQuartile(long playheadPosition, long duration) {
        // no-op
    }

    /**
     * A handshake reply arriving in a state the validator rejects is ignored, so a late or
     * repeated reply cannot move the state back.
     */
    @Override
    public void onHandshakeVersionResult(String version) {
        if (stateValidator.canCompleteHandshake(state)) {
            updateState(2);
        }
    }

    /**
     * The listener is detached after the first call, so later page finishes do not run
     * handlePageFinished again.
     */
    @Override
    public void onPageFinished() {
        webView.handlePageFinished();
        webView.setOnPageFinishedListener(null);
    }

    /**
     * Turns the timed-out marker into an error naming the request that got no reply; any unknown
     * code gets the generic message.
     */
    @Override
    public void onTimeout(@ExpectedVpaidResponse int trackedMessage) {
        switch (trackedMessage) {
            case ExpectedVpaidResponse.HANDSHAKE:
                onAdError("Handshake request timeout");
                break;
            case ExpectedVpaidResponse.READY:
                onAdError("initAdWrapper() request timeout");
                break;
            case ExpectedVpaidResponse.LOADED:
                onAdError("initAd() request timeout");
                break;
            case ExpectedVpaidResponse.STARTED:
                onAdError("startAd() request timeout");
                break;
            case ExpectedVpaidResponse.STOPPED:
                onAdError("stopAd() request timeout");
                break;
            case ExpectedVpaidResponse.LINEAR_CHANGE:
                onAdError("Linear change request timeout");
                break;
            default:
                onAdError("VPAID response timeout");
                break;
        }
    }

    /**
     * The wrapper being ready triggers the handshake request with version string "2.0"; its answer
     * returns through onHandshakeVersionResult.
     */
    @Override
    public void onWrapperReady() {
        webView.getHandshakeVersion("2.0");
    }

    @Override
    public void pauseAd() {
        if (stateValidator.canControlAd(state)) {
            webView.pauseAd();
        }
    }

    /**
     * Every listener and the interface are attached before loadAd, so replies from the loading
     * page have receivers when they arrive. A call in a state the validator rejects does nothing
     * at all, not even loading.
     */
    public void prepare(VpaidJavascriptInterface jsInterface) {
        if (stateValidator.canPrepare(state)) {
            updateState(1);

            webView.configure();
            webView.setJavascriptInterface(jsInterface);
            registerListeners(jsInterface);
            webView.setOnPageFinishedListener(this);
            webView.setTimeoutListener(this);
            webView.loadAd(adUrl);
        }
    }

    @Override
    public void resizeAd(int width, int height, String viewMode) {
        if (stateValidator.canControlAd(state)) {
            webView.resizeAd(width, height, viewMode);
        }
    }

    @Override
    public void resumeAd() {
        if (stateValidator.canControlAd(state)) {
            webView.resumeAd();
        }
    }

    @Override
    public void setAdVolume(float volume) {
        if (stateValidator.canControlAd(state)) {
            webView.setAdVolume(volume);
        }
    }

    /**
     * The web view fills the container in both directions.
     */
    public void setContentView(VpaidAdContainer container) {
        container.addView(
                webView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPlayerStateListener(PlayerStateListener playerStateListener) {
        this.playerStateListener = playerStateListener;
    }

    /**
     * Needs both a controllable state and the last skippable report being true.
     */
    @Override
    public void skipAd() {
        if (stateValidator.canControlAd(state) && skippable) {
            webView.skipAd();
        }
    }

    /**
     * Uses its own validator check rather than canControlAd, so starting can be allowed in states
     * where other controls are not.
     */
    @Override
    public void startAd() {
        if (stateValidator.canStartAd(state)) {
            webView.startAd();
        }
    }

    @Override
    public void stopAd() {
        if (stateValidator.canControlAd(state)) {
            webView.stopAd();
        }
    }
}
