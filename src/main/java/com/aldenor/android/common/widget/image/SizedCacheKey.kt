/*
 * Simple cache key that also carries a parsed target URL and size.
 */
package com.aldenor.android.common.widget.image

import com.facebook.cache.common.SimpleCacheKey

class SizedCacheKey(
    key: String?,
    val targetUrl: String,
    val targetWidth: Int,
    val targetHeight: Int
) : SimpleCacheKey(key)
