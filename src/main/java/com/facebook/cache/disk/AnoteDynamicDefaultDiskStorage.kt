/*
 * Lazily builds and caches an AnoteDefaultDiskStorage, passing along maxScaleRatio, in place of
 * the parent's default storage. When the cached storage or its root directory is missing, get()
 * clears old storage and then creates a new one, so a deleted cache directory is recreated on the
 * next call.
 */
package com.facebook.cache.disk

import com.facebook.cache.common.CacheErrorLogger
import com.facebook.common.internal.Preconditions
import com.facebook.common.internal.Supplier

import java.io.File
import java.io.IOException

class AnoteDynamicDefaultDiskStorage(
    private val version: Int,
    private val baseDirectoryPathSupplier: Supplier<File>?,
    private val baseDirectoryName: String?,
    private val cacheErrorLogger: CacheErrorLogger,
    private val maxScaleRatio: Float
) :
    DynamicDefaultDiskStorage(version, baseDirectoryPathSupplier, baseDirectoryName, cacheErrorLogger) {
    @Throws(IOException::class)
    override fun get(): DiskStorage {
        if (shouldCreateNewStorage()) {
            deleteOldStorageIfNecessary()
            createStorage()
        }
        // Fails with an exception if no delegate has been set in the current state.
        return Preconditions.checkNotNull<DiskStorage>(mCurrentState.delegate!!)
    }

    @Throws(IOException::class)
    private fun createStorage() {
        // A null supplier leaves just baseDirectoryName, a path relative to the working directory.
        val baseDirectoryPath = File(baseDirectoryPathSupplier?.get(), baseDirectoryName)
        createRootDirectoryIfNecessary(baseDirectoryPath)
        val storage = AnoteDefaultDiskStorage(
            baseDirectoryPath,
            version,
            cacheErrorLogger,
            maxScaleRatio
        )
        mCurrentState = DynamicDefaultDiskStorage.State(baseDirectoryPath, storage)
    }

    private fun shouldCreateNewStorage(): Boolean {
        return (mCurrentState.delegate == null
                || mCurrentState.rootDirectory == null
                || !mCurrentState.rootDirectory!!.exists())
    }
}
