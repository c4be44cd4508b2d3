/*
 * Bundles a DiskCacheConfig with one extra setting, maxScaleRatio. The nested Builder owns a
 * DiskCacheConfig.Builder and forwards each standard setter to it, so callers set both through one
 * fluent chain. build() hands the Builder to the constructor, which builds the delegate config at
 * that moment and copies the ratio, so later changes to the Builder do not reach a config already
 * returned.
 */
package com.facebook.cache.disk

import android.content.Context

import com.facebook.cache.common.CacheErrorLogger
import com.facebook.cache.common.CacheEventListener
import com.facebook.common.disk.DiskTrimmableRegistry
import com.facebook.common.internal.Supplier

import java.io.File

class AnoteDiskCacheConfig(builder: Builder) {
    private val builder: Builder
    private val delegateConfig: DiskCacheConfig
    /**
     * Copied from the Builder; it is 1.0f when setMaxScaleRatio is never called.
     */
    val maxScaleRatio: Float

    init {
        this.builder = builder
        // Built once here; getDelegateConfig returns this same instance on every call.
        delegateConfig = builder.delegateConfigBuilder.build()
        maxScaleRatio = builder.maxScaleRatio
    }

    fun getDelegateConfig(): DiskCacheConfig {
        return delegateConfig
    }

    /**
     * Starts from DiskCacheConfig.newBuilder(context), so any setting left unset keeps that
     * builder's default.
     */
    class Builder(context: Context) {
        internal val delegateConfigBuilder: DiskCacheConfig.Builder
        internal var maxScaleRatio: Float

        init {
            delegateConfigBuilder = DiskCacheConfig.newBuilder(context)
            maxScaleRatio = 1.0f
        }

        /**
         * Stored without range checks; no value is rejected.
         */
        fun setMaxScaleRatio(ratio: Float): Builder {
            this.maxScaleRatio = ratio
            return this
        }

        /**
         * Like the other setters below, only forwards to the delegate builder and returns this
         * Builder for chaining.
         */
        fun setVersion(version: Int): Builder {
            delegateConfigBuilder.setVersion(version)
            return this
        }

        fun setBaseDirectoryName(baseDirectoryName: String): Builder {
            delegateConfigBuilder.setBaseDirectoryName(baseDirectoryName)
            return this
        }

        fun setBaseDirectoryPath(baseDirectoryPath: File): Builder {
            delegateConfigBuilder.setBaseDirectoryPath(baseDirectoryPath)
            return this
        }

        fun setBaseDirectoryPathSupplier(baseDirectoryPathSupplier: Supplier<File>): Builder {
            delegateConfigBuilder.setBaseDirectoryPathSupplier(baseDirectoryPathSupplier)
            return this
        }

        fun setMaxCacheSize(maxCacheSize: Long): Builder {
            delegateConfigBuilder.setMaxCacheSize(maxCacheSize)
            return this
        }

        fun setMaxCacheSizeOnLowDiskSpace(maxCacheSizeOnLowDiskSpace: Long): Builder {
            delegateConfigBuilder.setMaxCacheSizeOnLowDiskSpace(maxCacheSizeOnLowDiskSpace)
            return this
        }

        fun setMaxCacheSizeOnVeryLowDiskSpace(maxCacheSizeOnVeryLowDiskSpace: Long): Builder {
            delegateConfigBuilder.setMaxCacheSizeOnVeryLowDiskSpace(maxCacheSizeOnVeryLowDiskSpace)
            return this
        }

        fun setEntryEvictionComparatorSupplier(supplier: EntryEvictionComparatorSupplier): Builder {
            delegateConfigBuilder.setEntryEvictionComparatorSupplier(supplier)
            return this
        }

        fun setCacheErrorLogger(cacheErrorLogger: CacheErrorLogger): Builder {
            delegateConfigBuilder.setCacheErrorLogger(cacheErrorLogger)
            return this
        }

        fun setCacheEventListener(cacheEventListener: CacheEventListener): Builder {
            delegateConfigBuilder.setCacheEventListener(cacheEventListener)
            return this
        }

        fun setDiskTrimmableRegistry(diskTrimmableRegistry: DiskTrimmableRegistry): Builder {
            delegateConfigBuilder.setDiskTrimmableRegistry(diskTrimmableRegistry)
            return this
        }

        fun setIndexPopulateAtStartupEnabled(indexEnabled: Boolean): Builder {
            delegateConfigBuilder.setIndexPopulateAtStartupEnabled(indexEnabled)
            return this
        }

        /**
         * Each call creates a new config, with a new delegate DiskCacheConfig built from the
         * current settings.
         */
        fun build(): AnoteDiskCacheConfig {
            return AnoteDiskCacheConfig(this)
        }
    }

    companion object {
        /**
         * Same as calling the Builder constructor directly.
         */
        fun newBuilder(context: Context): Builder {
            return Builder(context)
        }
    }
}
