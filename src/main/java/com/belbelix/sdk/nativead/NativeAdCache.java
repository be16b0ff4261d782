package com.belbelix.sdk.nativead;

import android.support.annotation.Keep;

import com.belbelix.sdk.base.cache.WeakRefAdCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds ad wrappers by weak reference keyed by string, so unreferenced ads can be collected.
 */
@Keep
class NativeAdCache extends WeakRefAdCache<NativeAdWrapper> {

    NativeAdCache(Map<String, WeakReference<NativeAdWrapper>> weakCacheStore) {
        super(weakCacheStore);
    }

    /**
     * Creates and returns an {@link NativeAdCache} object, which is used by
     * {@link NativeAdPool} to store and retrieve {@link NativeAdWrapper}s.
     *
     * @return an instance of {@link NativeAdCache}
     */
    static NativeAdCache getDefault() {
        return new NativeAdCache(new HashMap<String, WeakReference<NativeAdWrapper>>());
    }
}
