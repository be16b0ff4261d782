/*
 * Tells VastPlayer which media player calls a state allows. Seeking, querying the position or
 * duration, and starting all need the media to be prepared. Pausing needs a Playing state, and
 * preparing needs a Loading state.
 */
package com.belbelix.sdk.vast.player;

/**
 * Which VastPlayer calls each state allows, after Android's MediaPlayer state rules.
 */
public class PlaybackRules {

    static boolean isPaused(VastPlayerState state) {
        return state instanceof VastPlayerState.Paused;
    }

    /**
     * True once the media is prepared: Prepared, Playing, Paused or Completed.
     */
    private static boolean isPrepared(VastPlayerState state) {
        return state instanceof VastPlayerState.Prepared
                || state instanceof VastPlayerState.Playing
                || isPaused(state)
                || state instanceof VastPlayerState.Completed;
    }

    boolean canPrepare(VastPlayerState state) {
        return state instanceof VastPlayerState.Loading;
    }

    boolean canQueryPosition(VastPlayerState state) {
        return isPrepared(state);
    }

    boolean canQueryDuration(VastPlayerState state) {
        return isPrepared(state);
    }

    boolean canPause(VastPlayerState state) {
        return state instanceof VastPlayerState.Playing;
    }

    boolean canSeek(VastPlayerState state) {
        return isPrepared(state);
    }

    boolean canSetVolume(VastPlayerState state) {
        // Every state except Error and End allows a volume change, including Loading before
        // preparation.
        return !(state instanceof VastPlayerState.Error || state instanceof VastPlayerState.End);
    }

    boolean canStart(VastPlayerState state) {
        // Paused, Prepared and Completed can start, while Playing, Loading and Error cannot.
        return isPrepared(state) && !(state instanceof VastPlayerState.Playing);
    }
}
