/*
 * Maps keys to weakly held values. Each value sits in a ValueRef registered with one shared
 * ReferenceQueue, and every public operation first drains that queue to drop keys whose values
 * were collected. get, put and remove unwrap the reference, so a value that was collected but not
 * yet drained reads as null. The other AbstractMap methods, size included, go through entrySet,
 * which builds a snapshot of the live pairs.
 */
package com.bytedance.react.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map holding its values weakly: an entry goes once its value is collected. Putting null
 * removes the key.
 */
public class WeakValueHashMap<K, V> extends AbstractMap<K, V> {
    private final HashMap<K, ValueRef<K, V>> map = new HashMap<>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<>();

    private static class ValueRef<K, V> extends WeakReference<V> {
        /**
         * The key travels with the reference so that expunge can find the entry after the value is
         * gone.
         */
        final K key;

        ValueRef(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    @SuppressWarnings("unchecked")
    private void expunge() {
        ValueRef<K, V> ref;
        while ((ref = (ValueRef<K, V>) queue.poll()) != null) {
            // Removes only if the key still maps to this very reference; a later put under the
            // same key has replaced it, and that newer entry must stay.
            if (map.get(ref.key) == ref) {
                map.remove(ref.key);
            }
        }
    }

    @Override
    public V get(Object key) {
        expunge();
        ValueRef<K, V> ref = map.get(key);
        return ref == null ? null : ref.get();
    }

    @Override
    public V put(K key, V value) {
        expunge();
        ValueRef<K, V> old = value == null ? map.remove(key) : map.put(key, new ValueRef<>(key, value, queue));
        return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        expunge();
        ValueRef<K, V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        expunge();
        Set<Entry<K, V>> entries = new HashSet<>();
        for (Map.Entry<K, ValueRef<K, V>> e : map.entrySet()) {
            V value = e.getValue().get();
            if (value != null) {
                // The set is a fresh copy, so changes to it or to its entries never reach the map.
                entries.add(new SimpleImmutableEntry<>(e.getKey(), value));
            }
        }
        return entries;
    }
}
