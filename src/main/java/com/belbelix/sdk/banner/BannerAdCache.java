/*
 * Specializes the weak-reference ad cache for banner wrappers; getDefault gives each new instance
 * its own empty HashMap keyed by unit id.
 */
package com.belbelix.sdk.banner;

import android.support.annotation.Keep;

import com.belbelix.sdk.base.cache.WeakRefAdCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@Keep
class BannerAdCache extends WeakRefAdCache<BannerAdWrapper> {


    BannerAdCache(Map<String, WeakReference<BannerAdWrapper>> map) {
        super(map);
    }

    static BannerAdCache getDefault() {
        return new BannerAdCache(new HashMap<String, WeakReference<BannerAdWrapper>>());
    }

}
