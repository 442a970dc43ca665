package com.garlavo.android.common.connection.cache.memory;

/**
 * A key to value cache held in memory.
 */
public interface MemoryCache<K, V> {

    /**
     * @return true when the value was stored
     */
    boolean put(K key, V value);

    /**
     * @return the value stored under key, or def when there is none
     */
    V get(K key, V def);

    void remove(K key, V value);

    void clear();
}
