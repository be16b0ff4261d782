/*
 * Holds NativeAd objects keyed by string on top of StrongRefAdCache, using whatever map the caller
 * passes in.
 */
package com.belbelix.sdk.nativeassets;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.belbelix.sdk.base.cache.StrongRefAdCache;

import java.util.HashMap;
import java.util.Map;

@Keep
class NativeAssetsAdCache extends StrongRefAdCache<NativeAd> {

    NativeAssetsAdCache(@NonNull final Map<String, NativeAd> adMap) {
        super(adMap);
    }

    @NonNull
    static NativeAssetsAdCache getDefault() {
        // Each call builds a separate cache with its own empty HashMap, so two default caches
        // never share entries.
        return new NativeAssetsAdCache(new HashMap<String, NativeAd>());
    }
}
