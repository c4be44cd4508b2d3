/*
 * Wraps DefaultDiskStorage so that every insert and lookup first maps the key to a storage id
 * through idOf, and lookups must then pass the fits check before reaching the parent. An in-memory
 * width table, written only when a sized insert commits, drives fits.
 */
package com.facebook.cache.disk

import com.aldenor.android.common.widget.image.SizedCacheKey
import com.facebook.binaryresource.BinaryResource
import com.facebook.cache.common.CacheErrorLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Files a sized key (a url with a "~c5_WxH" size) under its ratio-bucketed id from AnoteCacheKeyUtil,
 * so one stored copy serves every size of about the same shape. A request wider than maxScaleRatio
 * times the stored copy misses, and the bigger copy fetched then replaces it. Widths are known for
 * copies written since start; older copies serve every size. Other keys keep the pipeline's id.
 */
class AnoteDefaultDiskStorage(
    rootDirectory: File,
    version: Int,
    cacheErrorLogger: CacheErrorLogger,
    private val maxScaleRatio: Float
) : DefaultDiskStorage(rootDirectory, version, cacheErrorLogger) {
    private val storedWidths = ConcurrentHashMap<String, Int>()

    private fun idOf(resourceId: String, key: Any?): String =
        if (key is SizedCacheKey && key.targetWidth > 0 && key.targetHeight > 0) {
            AnoteCacheKeyUtil.getFirstResourceId(key)
        } else {
            resourceId
        }

    private fun fits(id: String, key: Any?): Boolean {
        val storedWidth = storedWidths[id] ?: return true
        // With a stored width of 400 and a ratio of 1.5, a sized request of width 600 hits while
        // 601 misses; unsized keys always pass.
        return key !is SizedCacheKey || key.targetWidth <= storedWidth * maxScaleRatio
    }

    override fun insert(resourceId: String, debugInfo: Any?): DiskStorage.Inserter {
        val id = idOf(resourceId, debugInfo)
        val inserter = super.insert(id, debugInfo)
        // The ids differ only when idOf took the sized branch, so the cast below holds; an unsized
        // key gets the parent's inserter untouched.
        if (id == resourceId) return inserter
        val width = (debugInfo as SizedCacheKey).targetWidth
        return object : DiskStorage.Inserter by inserter {
            /**
             * The width is recorded only after commit returns, so a failed write leaves the old
             * width in place; the other Inserter calls are delegated unchanged.
             */
            override fun commit(debugInfo: Any?): BinaryResource =
                inserter.commit(debugInfo).also { storedWidths[id] = width }
        }
    }

    override fun getResource(resourceId: String, debugInfo: Any?): BinaryResource? =
        idOf(resourceId, debugInfo).let { if (fits(it, debugInfo)) super.getResource(it, debugInfo) else null }

    override fun contains(resourceId: String, debugInfo: Any?): Boolean =
        idOf(resourceId, debugInfo).let { fits(it, debugInfo) && super.contains(it, debugInfo) }

    override fun touch(resourceId: String, debugInfo: Any?): Boolean =
        idOf(resourceId, debugInfo).let { fits(it, debugInfo) && super.touch(it, debugInfo) }
}
