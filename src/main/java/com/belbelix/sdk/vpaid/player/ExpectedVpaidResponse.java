/*
 * Integer markers for the VPAID replies whose arrival is timed, plus a check that a handler
 * message code is one of them.
 */
package com.belbelix.sdk.vpaid.player;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

/**
 * Defines VPAID responses subject for timeout observation.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ExpectedVpaidResponse {
    int HANDSHAKE = 0;
    int READY = 1;
    int LOADED = 2;
    int STARTED = 3;
    int STOPPED = 4;
    int LINEAR_CHANGE = 5;

    class ValidResponses {

        private static final List<Integer> validCodes =
                Arrays.asList(HANDSHAKE, READY, LOADED, STARTED, STOPPED, LINEAR_CHANGE);

        /**
         * Returns true only for the six markers 0 to 5; any other code, such as 9, gives false.
         */
        static boolean isValid(int code) {
            return validCodes.contains(code);
        }
    }
}
