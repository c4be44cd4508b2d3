/*
 * Disk storage factory that builds storage from the cache config's fields plus a fixed
 * maxScaleRatio.
 */
package com.aldenor.android.common.widget.image

import com.facebook.cache.disk.AnoteDynamicDefaultDiskStorage
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.cache.disk.DiskStorage
import com.facebook.imagepipeline.core.DynamicDefaultDiskStorageFactory

internal class ScaledDiskStorageFactory(private val maxScaleRatio: Float) :
    DynamicDefaultDiskStorageFactory() {
    override fun get(diskCacheConfig: DiskCacheConfig): DiskStorage {
        diskCacheConfig.run {
            return AnoteDynamicDefaultDiskStorage(
                version,
                baseDirectoryPathSupplier,
                baseDirectoryName,
                cacheErrorLogger,
                maxScaleRatio
            )
        }
    }
}
