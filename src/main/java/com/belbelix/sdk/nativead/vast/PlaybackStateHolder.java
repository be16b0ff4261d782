/*
 * Passes playback between the inline player and the fullscreen one through a process-wide holder.
 * One side stores a State carrying the VastModel for the other to read, and a SavedState captures
 * a player's position and volume at the moment it is built; the holder never clears either, so
 * each stays until replaced and is null before the first set.
 */
package com.belbelix.sdk.nativead.vast;

import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;

/**
 * Hands the playing ad from the inline view to FullscreenActivity (State), and the position and
 * volume where fullscreen stopped back to the inline view (SavedState).
 */
class PlaybackStateHolder {

    /**
     * Created with the class, so getInstance never returns null.
     */
    private static final PlaybackStateHolder instance = new PlaybackStateHolder();

    private State state;
    private SavedState savedState;

    static PlaybackStateHolder getInstance() {
        return instance;
    }

    State getState() {
        return state;
    }

    void setState(final State state) {
        this.state = state;
    }

    SavedState getSavedState() {
        return savedState;
    }

    void setSavedState(final SavedState savedState) {
        this.savedState = savedState;
    }

    static class State {

        final VastModel vastModel;

        private State(final VastModel vastModel) {
            this.vastModel = vastModel;
        }

        static class StateBuilder {

            private VastModel vastModel;

            StateBuilder setVastModel(final VastModel vastModel) {
                this.vastModel = vastModel;
                return this;
            }

            State build() {
                return new State(vastModel);
            }
        }
    }

    static class SavedState extends PlaybackState {

        private SavedState(final long position, final float volume) {
            super(position, volume);
        }

        static class SavedStateBuilder {

            private VastPlayer vastPlayer;

            SavedStateBuilder setVastPlayer(final VastPlayer vastPlayer) {
                this.vastPlayer = vastPlayer;
                return this;
            }

            /**
             * Takes the player's current position and volume.
             */
            SavedState build() {
                // vastPlayer must be set first; later changes to the player do not change the
                // built state.
                return new SavedState(vastPlayer.getCurrentPosition(), vastPlayer.getVolume());
            }
        }
    }
}
