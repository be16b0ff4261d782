/*
 * Models the player's states as small classes with a visitor-style accept. Each state calls the
 * StateListener overload for its own type, so the listener gets the concrete state and its data
 * without casts. Idle and End call nothing, so entering them is never reported.
 */
package com.belbelix.sdk.vast.player;

public interface VastPlayerState {
    void accept(VastPlayer.StateListener listener);

    class Idle implements VastPlayerState {
        @Override
        public void accept(VastPlayer.StateListener listener) {
        }
    }

    class Loading implements VastPlayerState {
        @Override
        public void accept(VastPlayer.StateListener listener) {
            listener.proceed(this);
        }
    }

    class Prepared implements VastPlayerState {
        @Override
        public void accept(VastPlayer.StateListener listener) {
            listener.proceed(this);
        }
    }

    class Playing implements VastPlayerState {
        /**
         * VastPlayer.start sets this to true when Playing was entered from a paused state.
         */
        public final boolean resuming;

        Playing(boolean resuming) {
            this.resuming = resuming;
        }

        @Override
        public void accept(VastPlayer.StateListener listener) {
            listener.proceed(this);
        }
    }

    class Paused implements VastPlayerState {
        @Override
        public void accept(VastPlayer.StateListener listener) {
            listener.proceed(this);
        }
    }

    class Completed implements VastPlayerState {
        @Override
        public void accept(VastPlayer.StateListener listener) {
            listener.proceed(this);
        }
    }

    class Error implements VastPlayerState {
        /**
         * A VAST error code, such as 401 for a null URI or a code mapped from a media error.
         */
        public final int errorCode;

        public Error(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public void accept(VastPlayer.StateListener listener) {
            listener.proceed(this);
        }
    }

    class End implements VastPlayerState {
        @Override
        public void accept(VastPlayer.StateListener listener) {
        }
    }
}
