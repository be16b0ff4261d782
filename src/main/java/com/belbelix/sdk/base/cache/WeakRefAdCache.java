/*
 * Keyed ad cache that stores each ad behind a WeakReference in a caller-supplied map, so being
 * cached does not keep an ad alive.
 */
package com.belbelix.sdk.base.cache;

import android.support.annotation.Keep;

import com.belbelix.sdk.base.Ad;

import java.lang.ref.WeakReference;
import java.util.Map;

@Keep
public class WeakRefAdCache<T extends Ad> implements AdCache<String, T> {
    private final Map<String, WeakReference<T>> map;

    public WeakRefAdCache(Map<String, WeakReference<T>> map) {
        this.map = map;
    }

    @Override
    public T get(String unitId) {
        WeakReference<T> adRef = map.get(unitId);
        // Null both for a unit id never stored and for one whose ad was garbage-collected; a
        // cleared entry stays in the map until put or remove replaces it.
        return adRef == null ? null : adRef.get();
    }

    @Override
    public T put(String unitId, T ad) {
        WeakReference<T> adRef = map.put(unitId, new WeakReference<>(ad));
        return adRef == null ? null : adRef.get();
    }

    @Override
    public T remove(String unitId) {
        WeakReference<T> adRef = map.remove(unitId);
        return adRef == null ? null : adRef.get();
    }
}
