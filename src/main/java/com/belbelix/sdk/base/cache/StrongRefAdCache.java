/*
 * Keyed ad cache that holds ads by strong reference in a caller-supplied map, so an entry lives
 * until removed or replaced; each method delegates straight to the map and returns its previous or
 * found value.
 */
package com.belbelix.sdk.base.cache;

import android.support.annotation.Keep;

import com.belbelix.sdk.base.Ad;

import java.util.Map;

@Keep
public class StrongRefAdCache<T extends Ad> implements AdCache<String, T> {
    private final Map<String, T> map;

    public StrongRefAdCache(Map<String, T> map) {
        this.map = map;
    }

    @Override
    public T get(String unitId) {
        return map.get(unitId);
    }

    @Override
    public T put(String unitId, T ad) {
        return map.put(unitId, ad);
    }

    @Override
    public T remove(String unitId) {
        return map.remove(unitId);
    }
}
