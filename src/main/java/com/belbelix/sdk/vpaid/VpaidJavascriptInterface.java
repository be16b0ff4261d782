/*
 * Receives VPAID ad events and query answers from JavaScript running in a WebView and relays each
 * one to the Java listeners registered for that kind of event. Every @JavascriptInterface method
 * except onGetAdLinearResult and onGetAdVolumeResult writes a VASTLog debug line, then calls the
 * same-named method on each member of one listener set; onAdLog only logs. Listeners are kept in
 * concurrent sets, one per listener interface, and every set is also recorded in listenerSets so
 * clear() can empty them all at once. Callers register through the add methods before the ad
 * script starts firing events, and detach with the matching remove method or with clear().
 */
package com.belbelix.sdk.vpaid;

import android.webkit.JavascriptInterface;

import com.belbelix.sdk.vast.util.VASTLog;
import com.belbelix.sdk.vpaid.listeners.VpaidAcceptInvitationListener;
import com.belbelix.sdk.vpaid.listeners.VpaidAdSizeChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidAdStateChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidBridgeCallbackListener;
import com.belbelix.sdk.vpaid.listeners.VpaidCallbackHandler;
import com.belbelix.sdk.vpaid.listeners.VpaidCallbackResultListener;
import com.belbelix.sdk.vpaid.listeners.VpaidClickListener;
import com.belbelix.sdk.vpaid.listeners.VpaidDurationChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidErrorListener;
import com.belbelix.sdk.vpaid.listeners.VpaidExpandChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidHandshakeResultListener;
import com.belbelix.sdk.vpaid.listeners.VpaidImpressionListener;
import com.belbelix.sdk.vpaid.listeners.VpaidInteractionListener;
import com.belbelix.sdk.vpaid.listeners.VpaidPauseListener;
import com.belbelix.sdk.vpaid.listeners.VpaidPlayingListener;
import com.belbelix.sdk.vpaid.listeners.VpaidRemainingTimeChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidSkippableStateChangeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidUserMinimizeListener;
import com.belbelix.sdk.vpaid.listeners.VpaidVideoPlaybackListener;
import com.belbelix.sdk.vpaid.listeners.VpaidVolumeChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the same callback interfaces its subscribers do, so an instance can be passed
 * anywhere one of those listeners is expected, and every call it receives is relayed to its own
 * subscribers.
 */
public class VpaidJavascriptInterface implements VpaidBridgeCallbackListener, VpaidCallbackHandler,
        VpaidCallbackResultListener, VpaidHandshakeResultListener {

    /**
     * Holds every listener set, filled by createListenerSet as the fields below initialise. It
     * must stay declared above them: field initialisers run in source order, so a later
     * declaration would still be null when createListenerSet first runs, and the constructor would
     * throw NullPointerException. The 20 is only an initial capacity; the fields below add 19
     * sets.
     */
    private final List<Set<?>> listenerSets = new ArrayList<>(20);
    /**
     * Receives the answers to getter queries: duration, expanded, linear, remaining time,
     * skippable state and volume.
     */
    private final Set<VpaidCallbackResultListener> callbackResultListeners = createListenerSet();
    private final Set<VpaidBridgeCallbackListener> bridgeCallbackListeners = createListenerSet();
    /**
     * Shared by seven lifecycle events: inited, linear change, loaded, skipped, started, stopped
     * and user close, so one listener here sees the whole ad state sequence.
     */
    private final Set<VpaidAdStateChangeListener> adStateChangeListeners = createListenerSet();
    private final Set<VpaidErrorListener> errorListeners = createListenerSet();
    private final Set<VpaidClickListener> clickListeners = createListenerSet();
    private final Set<VpaidExpandChangeListener> expandChangeListeners = createListenerSet();
    /**
     * Shared by the five playback progress events: start, first quartile, midpoint, third quartile
     * and complete.
     */
    private final Set<VpaidVideoPlaybackListener> videoPlaybackListeners = createListenerSet();
    private final Set<VpaidSkippableStateChangeListener> skippableStateChangeListeners = createListenerSet();
    private final Set<VpaidVolumeChangeListener> volumeChangeListeners = createListenerSet();
    private final Set<VpaidAcceptInvitationListener> acceptInvitationListeners = createListenerSet();
    private final Set<VpaidUserMinimizeListener> userMinimizeListeners = createListenerSet();
    private final Set<VpaidDurationChangeListener> durationChangeListeners = createListenerSet();
    private final Set<VpaidRemainingTimeChangeListener> remainingTimeChangeListeners = createListenerSet();
    private final Set<VpaidAdSizeChangeListener> adSizeChangeListeners = createListenerSet();
    private final Set<VpaidPauseListener> pauseListeners = createListenerSet();
    private final Set<VpaidPlayingListener> playingListeners = createListenerSet();
    private final Set<VpaidImpressionListener> impressionListeners = createListenerSet();
    private final Set<VpaidInteractionListener> interactionListeners = createListenerSet();
    private final Set<VpaidHandshakeResultListener> handshakeResultListeners = createListenerSet();

    /**
     * Backs each set with a ConcurrentHashMap. As a result, adding or removing null throws
     * NullPointerException, and adding the same listener twice keeps one entry, so it gets each
     * event once and a single remove detaches it. Iteration is weakly consistent, so a listener
     * may add or remove listeners while an event is being dispatched without a
     * ConcurrentModificationException. Dispatch order is unspecified, not registration order.
     */
    private <T> Set<T> createListenerSet() {
        final Set<T> listenerSet = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>(0));
        // Recording the set here is what lets clear() reach it; a set created any other way would
        // survive clear().
        listenerSets.add(listenerSet);
        return listenerSet;
    }

    /**
     * Every add method below follows the same rules: equality is by equals/hashCode, a duplicate
     * is ignored, null throws, and a listener added during dispatch may or may not receive the
     * event in progress.
     */
    public void addAcceptInvitationListener(final VpaidAcceptInvitationListener listener) {
        acceptInvitationListeners.add(listener);
    }

    public void addAdSizeChangeListener(final VpaidAdSizeChangeListener listener) {
        adSizeChangeListeners.add(listener);
    }

    public void addAdStateChangeListener(final VpaidAdStateChangeListener listener) {
        adStateChangeListeners.add(listener);
    }

    public void addBridgeCallbackListener(final VpaidBridgeCallbackListener listener) {
        bridgeCallbackListeners.add(listener);
    }

    public void addCallbackResultListener(final VpaidCallbackResultListener listener) {
        callbackResultListeners.add(listener);
    }

    public void addClickListener(final VpaidClickListener listener) {
        clickListeners.add(listener);
    }

    public void addDurationChangeListener(final VpaidDurationChangeListener listener) {
        durationChangeListeners.add(listener);
    }

    public void addErrorListener(final VpaidErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addExpandChangeListener(final VpaidExpandChangeListener listener) {
        expandChangeListeners.add(listener);
    }

    public void addHandshakeResultListener(final VpaidHandshakeResultListener listener) {
        handshakeResultListeners.add(listener);
    }

    public void addImpressionListener(final VpaidImpressionListener listener) {
        impressionListeners.add(listener);
    }

    public void addInteractionListener(final VpaidInteractionListener listener) {
        interactionListeners.add(listener);
    }

    public void addPauseListener(final VpaidPauseListener listener) {
        pauseListeners.add(listener);
    }

    public void addPlayingListener(final VpaidPlayingListener listener) {
        playingListeners.add(listener);
    }

    public void addRemainingTimeChangeListener(final VpaidRemainingTimeChangeListener listener) {
        remainingTimeChangeListeners.add(listener);
    }

    public void addSkippableStateChangeListener(final VpaidSkippableStateChangeListener listener) {
        skippableStateChangeListeners.add(listener);
    }

    public void addUserMinimizeListener(final VpaidUserMinimizeListener listener) {
        userMinimizeListeners.add(listener);
    }

    public void addVideoPlaybackListener(final VpaidVideoPlaybackListener listener) {
        videoPlaybackListeners.add(listener);
    }

    public void addVolumeChangeListener(final VpaidVolumeChangeListener listener) {
        volumeChangeListeners.add(listener);
    }

    /**
     * Empties each set but keeps the set objects, so the instance stays usable and later add calls
     * work normally. An event being dispatched on another thread while this runs may still reach
     * some listeners that were just cleared.
     */
    public void clear() {
        for (Set<?> set : listenerSets) {
            set.clear();
        }
    }

    @JavascriptInterface
    @Override
    public void onAdClickThrough(final String url, final String id, final boolean playerHandles, long width, long height) {
        VASTLog.d("VPAID Interface: onAdClickThrough(url: " + url + ", id:" + id + ", playerHandles: " + playerHandles);

        // Width and height reach the listeners unchanged; acting on playerHandles, for example
        // opening the url, is left entirely to the listeners.
        for (VpaidClickListener listener : clickListeners) {
            listener.onAdClickThrough(url, id, playerHandles, width, height);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdDurationChange(long duration) {
        VASTLog.d("VPAID Interface: onAdDurationChange");

        // The duration is relayed as received, with no unit conversion or range check here.
        for (VpaidDurationChangeListener listener : durationChangeListeners) {
            listener.onAdDurationChange(duration);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdError(final String message) {
        // A null message is concatenated as the text null and is still forwarded unchanged.
        VASTLog.d("VPAID Interface: onAdError" + message);

        for (VpaidErrorListener listener : errorListeners) {
            listener.onAdError(message);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdExpandedChange(final boolean expanded) {
        VASTLog.d("VPAID Interface: onAdExpandedChange");

        for (VpaidExpandChangeListener listener : expandChangeListeners) {
            listener.onAdExpandedChange(expanded);
        }
    }

    /**
     * The played and remaining times, as with the other timed events below, are forwarded exactly
     * as the script supplied them; nothing here checks that they add up to the duration.
     */
    @JavascriptInterface
    @Override
    public void onAdImpression(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdImpression");

        for (VpaidImpressionListener listener : impressionListeners) {
            listener.onAdImpression(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdInited() {
        // This and the other six lifecycle methods all iterate adStateChangeListeners, so removing
        // a listener from that set silences every one of those events for it.
        VASTLog.d("VPAID Interface: onAdInited");

        for (VpaidAdStateChangeListener listener : adStateChangeListeners) {
            listener.onAdInited();
        }
    }

    @JavascriptInterface
    @Override
    public void onAdInteraction(final String id) {
        // The id string is passed through without checks and may be null.
        VASTLog.d("VPAID Interface: onAdInteraction(id: " + id + ")");

        for (VpaidInteractionListener listener : interactionListeners) {
            listener.onAdInteraction(id);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdLinearChange(final boolean linear) {
        VASTLog.d("VPAID Interface: onAdLinearChange");

        for (VpaidAdStateChangeListener listener : adStateChangeListeners) {
            listener.onAdLinearChange(linear);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdLoaded() {
        VASTLog.d("VPAID Interface: onAdLoaded");

        for (VpaidAdStateChangeListener listener : adStateChangeListeners) {
            listener.onAdLoaded();
        }
    }

    @JavascriptInterface
    public void onAdLog(String message) {
        VASTLog.d("VPAID Interface: onAdLog " + message);
    }

    @JavascriptInterface
    @Override
    public void onAdPaused(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdPaused");

        // Pause and playing go to separate sets, so a listener that needs both must be added with
        // addPauseListener and with addPlayingListener.
        for (VpaidPauseListener listener : pauseListeners) {
            listener.onAdPaused(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdPlaying(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdPlaying");

        for (VpaidPlayingListener listener : playingListeners) {
            listener.onAdPlaying(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdRemainingTimeChange(long remaining) {
        VASTLog.d("VPAID Interface: onAdRemainingTimeChange");

        // Only the new remaining value arrives here, unlike the timed events that carry both
        // played and remaining milliseconds.
        for (VpaidRemainingTimeChangeListener listener : remainingTimeChangeListeners) {
            listener.onAdRemainingTimeChange(remaining);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdSizeChange(final int width, final int height) {
        VASTLog.d("VPAID Interface: onAdSizeChange");

        // The size arrives as int, while onAdClickThrough carries its width and height as long;
        // each value goes to its listeners without conversion.
        for (VpaidAdSizeChangeListener listener : adSizeChangeListeners) {
            listener.onAdSizeChange(width, height);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdSkippableStateChange(final boolean skippable) {
        VASTLog.d("VPAID Interface: onAdSkippableStateChange");

        // A push notification from the ad; the answer to an explicit query arrives separately
        // through onGetAdSkippableStateResult.
        for (VpaidSkippableStateChangeListener listener : skippableStateChangeListeners) {
            listener.onAdSkippableStateChange(skippable);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdSkipped(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdSkipped");

        // Skipped, stopped and user close are all delivered to the same set, so listeners tell
        // them apart by which method is called, not by the times passed.
        for (VpaidAdStateChangeListener listener : adStateChangeListeners) {
            listener.onAdSkipped(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdStarted(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdStarted");

        for (VpaidAdStateChangeListener listener : adStateChangeListeners) {
            listener.onAdStarted(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdStopped(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdStopped");

        for (VpaidAdStateChangeListener listener : adStateChangeListeners) {
            listener.onAdStopped(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdUserAcceptInvitation(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdUserAcceptInvitation");

        // Accept invitation and user minimize each have their own set, apart from the lifecycle
        // set used for close and skip.
        for (VpaidAcceptInvitationListener listener : acceptInvitationListeners) {
            listener.onAdUserAcceptInvitation(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdUserClose(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdUserClose");

        for (VpaidAdStateChangeListener listener : adStateChangeListeners) {
            listener.onAdUserClose(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdUserMinimize(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdUserMinimize");

        for (VpaidUserMinimizeListener listener : userMinimizeListeners) {
            listener.onAdUserMinimize(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdVideoComplete(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdVideoComplete");

        // Complete is delivered like the quartile events, through videoPlaybackListeners, not
        // through the lifecycle set that receives onAdStopped.
        for (VpaidVideoPlaybackListener listener : videoPlaybackListeners) {
            listener.onAdVideoComplete(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdVideoFirstQuartile(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdVideoFirstQuartile");

        for (VpaidVideoPlaybackListener listener : videoPlaybackListeners) {
            listener.onAdVideoFirstQuartile(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdVideoMidpoint(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdVideoMidpoint");

        for (VpaidVideoPlaybackListener listener : videoPlaybackListeners) {
            listener.onAdVideoMidpoint(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdVideoStart(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdVideoStart");

        for (VpaidVideoPlaybackListener listener : videoPlaybackListeners) {
            listener.onAdVideoStart(playedMillis, remainingMillis);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdVideoThirdQuartile(long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdVideoThirdQuartile");

        for (VpaidVideoPlaybackListener listener : videoPlaybackListeners) {
            listener.onAdVideoThirdQuartile(playedMillis, remainingMillis);
        }
    }

    /**
     * The volume float is forwarded without clamping or validation.
     */
    @JavascriptInterface
    @Override
    public void onAdVolumeChange(final float volume, long playedMillis, long remainingMillis) {
        VASTLog.d("VPAID Interface: onAdVolumeChanged");

        for (VpaidVolumeChangeListener listener : volumeChangeListeners) {
            listener.onAdVolumeChange(volume, playedMillis, remainingMillis);
        }
    }

    /**
     * Every registered result listener receives each answer, whether or not it issued the query.
     * Nothing here pairs an answer with a request, so two outstanding queries for the same value
     * cannot be told apart.
     */
    @JavascriptInterface
    @Override
    public void onGetAdDurationResult(long duration) {
        VASTLog.d("VPAID Interface: onGetAdDurationResult: " + duration);

        for (VpaidCallbackResultListener listener : callbackResultListeners) {
            listener.onGetAdDurationResult(duration);
        }
    }

    @JavascriptInterface
    @Override
    public void onGetAdExpandedResult(boolean expanded) {
        VASTLog.d("VPAID Interface: onGetAdExpandedResult: " + expanded);

        for (VpaidCallbackResultListener listener : callbackResultListeners) {
            listener.onGetAdExpandedResult(expanded);
        }
    }

    /**
     * Unlike the neighbouring result methods, this one writes no log line before relaying.
     */
    @JavascriptInterface
    @Override
    public void onGetAdLinearResult(boolean linear) {
        for (VpaidCallbackResultListener listener : callbackResultListeners) {
            listener.onGetAdLinearResult(linear);
        }
    }

    @JavascriptInterface
    @Override
    public void onGetAdRemainingTimeResult(long remainingTime) {
        VASTLog.d("VPAID Interface: onGetAdRemainingTimeResult: " + remainingTime);

        for (VpaidCallbackResultListener listener : callbackResultListeners) {
            listener.onGetAdRemainingTimeResult(remainingTime);
        }
    }

    @JavascriptInterface
    @Override
    public void onGetAdSkippableStateResult(boolean skippable) {
        VASTLog.d("VPAID Interface: onGetAdSkippableStateResult: " + skippable);

        for (VpaidCallbackResultListener listener : callbackResultListeners) {
            listener.onGetAdSkippableStateResult(skippable);
        }
    }

    /**
     * Also relayed without a log line. The volume is forwarded as received, without a range check.
     */
    @JavascriptInterface
    @Override
    public void onGetAdVolumeResult(float volume) {
        for (VpaidCallbackResultListener listener : callbackResultListeners) {
            listener.onGetAdVolumeResult(volume);
        }
    }

    /**
     * The version string is logged and forwarded as received; nothing here parses or compares it.
     */
    @JavascriptInterface
    @Override
    public void onHandshakeVersionResult(final String version) {
        VASTLog.d("VPAID Interface: handshakeVersion(" + version + ")");

        for (VpaidHandshakeResultListener listener : handshakeResultListeners) {
            listener.onHandshakeVersionResult(version);
        }
    }

    /**
     * Carries no data. It only signals bridgeCallbackListeners that the script side has reported
     * readiness.
     */
    @JavascriptInterface
    @Override
    public void onWrapperReady() {
        VASTLog.d("VPAID Interface: onWrapperReady");

        for (VpaidBridgeCallbackListener listener : bridgeCallbackListeners) {
            listener.onWrapperReady();
        }
    }

    /**
     * Every remove method below follows the same rules: it matches by equals/hashCode, does
     * nothing for a listener that is not registered, throws for null, and leaves the other sets
     * untouched, so a listener added to several sets must be removed from each.
     */
    public void removeAcceptInvitationListener(final VpaidAcceptInvitationListener listener) {
        acceptInvitationListeners.remove(listener);
    }

    public void removeAdSizeChangeListener(final VpaidAdSizeChangeListener listener) {
        adSizeChangeListeners.remove(listener);
    }

    public void removeAdStateChangeListener(final VpaidAdStateChangeListener listener) {
        adStateChangeListeners.remove(listener);
    }

    public void removeBridgeCallbackListener(final VpaidBridgeCallbackListener listener) {
        bridgeCallbackListeners.remove(listener);
    }

    public void removeCallbackResultListener(final VpaidCallbackResultListener listener) {
        callbackResultListeners.remove(listener);
    }

    public void removeClickListener(final VpaidClickListener listener) {
        clickListeners.remove(listener);
    }

    public void removeDurationChangeListener(final VpaidDurationChangeListener listener) {
        durationChangeListeners.remove(listener);
    }

    public void removeErrorListener(final VpaidErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void removeExpandChangeListener(final VpaidExpandChangeListener listener) {
        expandChangeListeners.remove(listener);
    }

    public void removeHandshakeResultListener(final VpaidHandshakeResultListener listener) {
        handshakeResultListeners.remove(listener);
    }

    public void removeImpressionListener(final VpaidImpressionListener listener) {
        impressionListeners.remove(listener);
    }

    public void removeInteractionListener(final VpaidInteractionListener listener) {
        interactionListeners.remove(listener);
    }

    public void removePauseListener(final VpaidPauseListener listener) {
        pauseListeners.remove(listener);
    }

    public void removePlayingListener(final VpaidPlayingListener listener) {
        playingListeners.remove(listener);
    }

    public void removeRemainingTimeChangeListener(final VpaidRemainingTimeChangeListener listener) {
        remainingTimeChangeListeners.remove(listener);
    }

    public void removeSkippableStateChangeListener(final VpaidSkippableStateChangeListener listener) {
        skippableStateChangeListeners.remove(listener);
    }

    public void removeUserMinimizeListener(final VpaidUserMinimizeListener listener) {
        userMinimizeListeners.remove(listener);
    }

    public void removeVideoPlaybackListener(final VpaidVideoPlaybackListener listener) {
        videoPlaybackListeners.remove(listener);
    }

    public void removeVolumeChangeListener(final VpaidVolumeChangeListener listener) {
        volumeChangeListeners.remove(listener);
    }

}
