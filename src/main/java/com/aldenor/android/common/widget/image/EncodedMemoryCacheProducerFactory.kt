/*
 * Gives the image pipeline a producer factory that changes only the encoded memory cache stage.
 * The class passes every constructor argument, in the same order, to ProducerFactory. It also
 * keeps the encoded memory cache and the cache key factory as its own properties, because its
 * single override needs them. ProducerFactoryMethodImpl creates it whenever the pipeline asks for
 * a producer factory.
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
import com.facebook.imagepipeline.core.ProducerFactory
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.decoder.ProgressiveJpegConfig
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.producers.EncodedMemoryCacheProducer
import com.facebook.imagepipeline.producers.Producer

/**
 * Only two constructor parameters are private vals, so that newEncodedMemoryCacheProducer can
 * reach them; the rest exist only to be passed to the base class. Adding or reordering a parameter
 * means changing the super call and ProducerFactoryMethodImpl to match.
 */
class EncodedMemoryCacheProducerFactory(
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
    private val encodedMemoryCache: MemoryCache<CacheKey, PooledByteBuffer>?,
    defaultBufferedDiskCache: BufferedDiskCache?,
    smallImageBufferedDiskCache: BufferedDiskCache?,
    mediaVariationsIndex: MediaVariationsIndex?,
    private val cacheKeyFactory: CacheKeyFactory?,
    platformBitmapFactory: PlatformBitmapFactory?,
    bitmapPrepareToDrawMinSizeBytes: Int,
    bitmapPrepareToDrawMaxSizeBytes: Int,
    bitmapPrepareToDrawForPrefetch: Boolean
) : ProducerFactory(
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
) {
    // Builds the stage that looks up encoded bytes in encodedMemoryCache, under keys from
    // cacheKeyFactory, and hands misses to inputProducer. Both properties are the same references
    // given to the base class, so this stage works on the pipeline's own encoded cache.
    override fun newEncodedMemoryCacheProducer(inputProducer: Producer<EncodedImage>?): EncodedMemoryCacheProducer {
        return EncodedMemoryCacheProducer(encodedMemoryCache, cacheKeyFactory, inputProducer)
    }
}
