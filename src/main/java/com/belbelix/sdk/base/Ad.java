package com.belbelix.sdk.base;

/**
 * Marks the SDK's ad objects, which the ad caches hold.
 */
public interface Ad {
}
