package com.facebook.cache.disk

import com.facebook.imagepipeline.core.DiskStorageCacheFactory
import com.facebook.imagepipeline.core.DiskStorageFactory

/**
 * The pipeline's file cache factory: a DiskStorageCache over the storage that [diskStorageFactory]
 * builds for each disk cache config.
 */
class AnoteDiskStorageCacheFactory(diskStorageFactory: DiskStorageFactory) :
    DiskStorageCacheFactory(diskStorageFactory)
