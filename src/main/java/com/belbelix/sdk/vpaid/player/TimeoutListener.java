package com.belbelix.sdk.vpaid.player;

/**
 * Told when an expected VPAID response did not arrive in time.
 */
public interface TimeoutListener {
    /**
     * @param code the {@link ExpectedVpaidResponse} code that timed out
     */
    void onTimeout(int code);
}
