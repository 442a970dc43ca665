/*
 * Memory cache that keeps each value inside a Reference built by the subclass, stored in a
 * synchronized HashMap. The chained overloads apply the same put, get or remove to a second cache
 * as well.
 */
package com.garlavo.android.common.connection.cache.memory;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseReferenceMemoryCache<K, V> implements MemoryCache<K, V> {

    private final Map<K, Reference<V>> mCache = Collections.synchronizedMap(new HashMap<K, Reference<V>>());

    @Override
    public final boolean put(K key, V value) {
        this.mCache.put(key, generateReference(value));
        return true;
    }

    @Override
    public final V get(K key, V def) {
        Reference<V> ref = this.mCache.get(key);
        // If the reference has been cleared, null is returned rather than def.
        return ref != null ? ref.get() : def;
    }

    @Override
    public final void remove(K key, V value) {
        // The value argument is ignored; removal is by key only.
        this.mCache.remove(key);
    }

    @Override
    public final void clear() {
        this.mCache.clear();
    }

    public void put(K key, V value, MemoryCache<K, V> chain) {
        if (chain != null) chain.put(key, value);
        put(key, value);
    }

    public V get(K key, MemoryCache<K, V> chain) {
        // The local result is passed to the chain's get as its default value.
        V value = get(key, (V) null);
        if (chain != null) value = chain.get(key, value);
        return value;
    }

    public void remove(K key, MemoryCache<K, V> chain) {
        V value = get(key, (V) null);
        if (chain != null) chain.remove(key, value);
        remove(key, value);
    }

    protected abstract Reference<V> generateReference(V value);

}
