/*
 * Hooks a custom producer factory into the image pipeline. ImagePipelineManager.initialize
 * registers this class through the builder's experiment settings, and the pipeline then calls
 * createProducerFactory to get its ProducerFactory. The method hands every argument, unchanged and
 * in the same order, to EncodedMemoryCacheProducerFactory. The pipeline therefore gets the base
 * producers, except for the encoded memory cache stage that the class overrides.
 */
package com.aldenor.android.common.widget.image

import android.content.Context
import com.facebook.cache.common.CacheKey
import com.facebook.common.internal.Supplier
import com.facebook.common.memory.ByteArrayPool
import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferFactory
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.imagepipeline.cache.BufferedDiskCache
import com.facebook.imagepipeline.cache.CacheKeyFactory
import com.facebook.imagepipeline.cache.MediaVariationsIndex
import com.facebook.imagepipeline.cache.MemoryCache
import com.facebook.imagepipeline.core.ExecutorSupplier
import com.facebook.imagepipeline.core.ImagePipelineExperiments
import com.facebook.imagepipeline.core.ProducerFactory
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.decoder.ProgressiveJpegConfig
import com.facebook.imagepipeline.image.CloseableImage

class ProducerFactoryMethodImpl : ImagePipelineExperiments.ProducerFactoryMethod {

    /**
     * All arguments are passed by position, and several neighbours share a type: three Booleans,
     * two disk caches and two Ints. A reordered parameter here or in the constructor still
     * compiles but silently swaps settings, so keep this list, the constructor and its
     * ProducerFactory super call in the same order.
     */
    override fun createProducerFactory(
        context: Context?,
        byteArrayPool: ByteArrayPool?,
        imageDecoder: ImageDecoder?,
        progressiveJpegConfig: ProgressiveJpegConfig?,
        downsampleEnabled: Boolean,
        resizeAndRotateEnabledForNetwork: Boolean,
        decodeCancellationEnabled: Boolean,
        experimentalSmartResizingEnabled: Supplier<Boolean>?,
        executorSupplier: ExecutorSupplier?,
        pooledByteBufferFactory: PooledByteBufferFactory?,
        bitmapMemoryCache: MemoryCache<CacheKey, CloseableImage>?,
        encodedMemoryCache: MemoryCache<CacheKey, PooledByteBuffer>?,
        defaultBufferedDiskCache: BufferedDiskCache?,
        smallImageBufferedDiskCache: BufferedDiskCache?,
        mediaVariationsIndex: MediaVariationsIndex?,
        cacheKeyFactory: CacheKeyFactory?,
        platformBitmapFactory: PlatformBitmapFactory?,
        bitmapPrepareToDrawMinSizeBytes: Int,
        bitmapPrepareToDrawMaxSizeBytes: Int,
        bitmapPrepareToDrawForPrefetch: Boolean
    ): ProducerFactory {
        // Each call builds a new factory, and this method keeps no reference to it.
        return EncodedMemoryCacheProducerFactory(
            context,
            byteArrayPool,
            imageDecoder,
            progressiveJpegConfig,
            downsampleEnabled,
            resizeAndRotateEnabledForNetwork,
            decodeCancellationEnabled,
            experimentalSmartResizingEnabled,
            executorSupplier,
            pooledByteBufferFactory,
            bitmapMemoryCache,
            encodedMemoryCache,
            defaultBufferedDiskCache,
            smallImageBufferedDiskCache,
            mediaVariationsIndex,
            cacheKeyFactory,
            platformBitmapFactory,
            bitmapPrepareToDrawMinSizeBytes,
            bitmapPrepareToDrawMaxSizeBytes,
            bitmapPrepareToDrawForPrefetch
        )
    }
}
