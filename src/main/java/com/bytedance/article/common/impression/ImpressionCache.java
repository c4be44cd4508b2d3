/*
 * An LruCache that only remembers which keys were recorded recently. Every value is one shared
 * placeholder, so the default sizing counts keys and the least recently recorded key drops out
 * first.
 */
package com.bytedance.article.common.impression;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImpressionCache<K> extends LruCache<K, Object> {

    /* used to represent an object in the impression cache */
    private static final Object PLACEHOLDER = new Object();

    public ImpressionCache(int maxSize) {
        super(maxSize);
    }

    public void recordKey(K key) {
        super.put(key, PLACEHOLDER);
    }
}
