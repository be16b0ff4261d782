package com.belbelix.sdk.base.cache;

/**
 * Keeps ads by key.
 */
public interface AdCache<K, V> {
    /**
     * Keys and values are whatever the implementing cache chooses.
     */
    V get(K key);

    V put(K key, V value);

    V remove(K key);
}
