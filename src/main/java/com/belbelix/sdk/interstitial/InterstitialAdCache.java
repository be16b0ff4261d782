/*
 * Specializes the weak-reference ad cache for interstitial wrappers; getDefault gives each
 * instance a fresh, empty HashMap keyed by unit id.
 */
package com.belbelix.sdk.interstitial;

import android.support.annotation.Keep;

import com.belbelix.sdk.base.cache.WeakRefAdCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@Keep
class InterstitialAdCache extends WeakRefAdCache<InterstitialAdWrapper> {


    InterstitialAdCache(Map<String, WeakReference<InterstitialAdWrapper>> map) {
        super(map);
    }

    static InterstitialAdCache getDefault() {
        return new InterstitialAdCache(new HashMap<String, WeakReference<InterstitialAdWrapper>>());
    }

}
