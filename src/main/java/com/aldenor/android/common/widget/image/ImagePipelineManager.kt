/*
 * Configures and starts the Fresco image pipeline, then offers helpers that fetch, prefetch and
 * locate images through it. initialize builds two disk cache configs, a pipeline config with a
 * custom key factory, network fetcher, storage factory and bitmap cache sizing, and a drawee
 * config. It must run before the other functions here, because each of them calls
 * Fresco.getImagePipeline or getImagePipelineFactory; only clearCachesIfInitialized checks first.
 * The nested classes are the pieces initialize plugs in: a memory trim callback, a bitmap cache
 * size supplier and a progressive JPEG policy, plus the RxJava source behind
 * observeLocalImagePath.
 */
package com.aldenor.android.common.widget.image

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import com.aldenor.android.common.AppContextHolder
import com.facebook.binaryresource.BinaryResource
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.disk.AnoteDiskStorageCacheFactory
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.internal.Supplier
import com.facebook.common.logging.FLog
import com.facebook.common.memory.MemoryTrimType
import com.facebook.common.memory.MemoryTrimmable
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry
import com.facebook.common.util.ByteConstants
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.DraweeConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.decoder.ProgressiveJpegConfig
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.facebook.imagepipeline.image.QualityInfo
import com.facebook.imagepipeline.listener.RequestListener
import com.facebook.imagepipeline.listener.RequestLoggingListener
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

object ImagePipelineManager {
    fun initialize(context: Context, loaderListeners: List<LoaderMonitorListener>) {
        val appContext = context.applicationContext
        val cacheDir = appContext.cacheDir

        // The main disk cache sets only its folder under the app cache directory, so its size
        // limits stay at the DiskCacheConfig defaults.
        val mainDiskCacheConfig = DiskCacheConfig.newBuilder(context)
            .setBaseDirectoryName("image_cache")
            .setBaseDirectoryPath(cacheDir)
            .build()

        // The small image disk cache is capped at 10 MB and drops to 5 MB when the device reports
        // low disk space.
        val smallImageCacheConfig = DiskCacheConfig.newBuilder(context)
            .setBaseDirectoryPath(cacheDir)
            .setBaseDirectoryName("image_small_cache")
            .setMaxCacheSize((10 * ByteConstants.MB).toLong())
            .setMaxCacheSizeOnLowDiskSpace((5 * ByteConstants.MB).toLong())
            .build()
        FLog.setMinimumLoggingLevel(FLog.ERROR)

        val requestListeners = HashSet<RequestListener>().apply {
            add(RequestLoggingListener())
        }

        val memoryTrimmableRegistry = NoOpMemoryTrimmableRegistry.getInstance()
        memoryTrimmableRegistry.registerMemoryTrimmable(MemoryTrimListener)

        val builder = ImagePipelineConfig.newBuilder(context)
        // RGB_565 stores two bytes per pixel and has no alpha channel. A 1000 x 1000 bitmap
        // therefore takes 2,000,000 bytes instead of the 4,000,000 of ARGB_8888, and transparency
        // is lost.
        builder.setBitmapsConfig(Bitmap.Config.RGB_565) //打开downSampleEnabled
            .setDownsampleEnabled(true) //使用支持渐进式加载的JPEG，以便每读取到一部分图像各section的数据都可以显示
            .setProgressiveJpegConfig(ProgressiveJpegConfigImpl())
            .setCacheKeyFactory(ImageCacheKeyFactory())
            .setFileCacheFactory(
                AnoteDiskStorageCacheFactory(ScaledDiskStorageFactory(1.5F))
            )
            .setNetworkFetcher(RetrofitNetworkFetcher())
            .setRequestListeners(requestListeners)
            .setMemoryTrimmableRegistry(memoryTrimmableRegistry)
            .setBitmapMemoryCacheParamsSupplier(
                MemoryCacheParamsSupplier(
                    context.getSystemService(
                        Context.ACTIVITY_SERVICE
                    ) as ActivityManager
                )
            ).setMainDiskCacheConfig(mainDiskCacheConfig)
            .setSmallImageDiskCacheConfig(smallImageCacheConfig)
            .build()
        // Hands the caller's loader listeners to RetrofitNetworkFetcher through a call on the
        // class, not on the fetcher instance given to the builder above.
        RetrofitNetworkFetcher.addLoaderMonitorListeners(loaderListeners)
        // The hook must be set before builder.build() on the next line. That way the resulting
        // config makes the pipeline create its producers through ProducerFactoryMethodImpl and so
        // through EncodedMemoryCacheProducerFactory.
        builder.experiment().setProducerFactoryMethod(ProducerFactoryMethodImpl())
        val config = builder.build()

        val dvBuilder = DraweeConfig.newBuilder()
        dvBuilder.setPipelineDraweeControllerFactory(
            ImageDraweeControllerFactory()
        )
        // Fresco.initialize receives both configs; the drawee config installs
        // ImageDraweeControllerFactory as the controller factory for drawee views.
        Fresco.initialize(context, config, dvBuilder.build())
    }

    /**
     * Clears the in-memory image caches on trim events, but only for the three trim types tested
     * below. Types are matched by suggestedTrimRatio value, not by identity, so any trim type that
     * shares a ratio with one of the three also triggers clearing.
     */
    private object MemoryTrimListener : MemoryTrimmable {
        override fun trim(trimType: MemoryTrimType) {
            val suggestedTrimRatio = trimType.suggestedTrimRatio
            com.bytedance.common.utility.f.b(
                String.format(
                    "Fresco onCreate suggestedTrimRatio : %f",
                    suggestedTrimRatio
                )
            )
            if (MemoryTrimType.OnCloseToDalvikHeapLimit.suggestedTrimRatio == suggestedTrimRatio ||
                MemoryTrimType.OnSystemLowMemoryWhileAppInBackground.suggestedTrimRatio == suggestedTrimRatio ||
                MemoryTrimType.OnSystemLowMemoryWhileAppInForeground.suggestedTrimRatio == suggestedTrimRatio
            ) {
                // clearMemoryCaches empties the bitmap and encoded memory caches and leaves both
                // disk caches untouched.
                Fresco.getImagePipeline().clearMemoryCaches()
            }
        }
    }

    /**
     * memoryCacheParams is a getter with no backing field, so each get call builds a new
     * MemoryCacheParams from the current memoryClass.
     */
    private class MemoryCacheParamsSupplier(
        private val activityManager: ActivityManager
    ) : Supplier<MemoryCacheParams> {
        override fun get(): MemoryCacheParams? {
            return memoryCacheParams
        }

        private val memoryCacheParams: MemoryCacheParams
            get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                MemoryCacheParams(
                    computeMemoryCacheSize(),
                    56,
                    Int.MAX_VALUE,
                    Int.MAX_VALUE,
                    Int.MAX_VALUE
                )
            } else {
                MemoryCacheParams(
                    computeMemoryCacheSize(),
                    256, // max count of entries to cache
                    Int.MAX_VALUE,  // max total size of entries in eviction queue
                    Int.MAX_VALUE,  // max count of entries in eviction queue
                    Int.MAX_VALUE // max entry size in cache
                )
            }

        /**
         * Converts memoryClass from megabytes to bytes and maps it to a cache size: under 32 MB
         * gives 2 MB, under 64 MB gives 6 MB, and anything else gives one eighth. For example,
         * memoryClass 48 gives 50,331,648 bytes, which is below 64 MB, so the result is 6,291,456.
         * memoryClass 256 gives 268,435,456 bytes and a cache of 33,554,432 bytes (32 MB).
         */
        private fun computeMemoryCacheSize(): Int {
            var maxMemory = Math.min(
                activityManager.memoryClass * 1024 * 1024,
                Int.MAX_VALUE
            )
            com.bytedance.common.utility.f.b(String.format("Fresco Max memory [%d] MB", maxMemory / 1024 / 1024))
            if (maxMemory < 32 * 1024 * 1024) {
                maxMemory = 2 * 1024 * 1024
            } else if (maxMemory < 64 * 1024 * 1024) {
                maxMemory = 6 * 1024 * 1024
            } else {
                maxMemory /= 8
            }
            return maxMemory
        }

    }

    /**
     * After each decoded scan, the next one decoded is two scans later, for example 1, 3, 5. The
     * quality value is the scan number itself. Results from scan 5 on are marked good enough, and
     * none is marked full quality.
     */
    internal class ProgressiveJpegConfigImpl : ProgressiveJpegConfig {
        override fun getQualityInfo(scanNumber: Int): QualityInfo {
            val qualityInfo: QualityInfo = ImmutableQualityInfo.of(
                scanNumber, scanNumber >= 5, false
            )
            return qualityInfo
        }

        override fun getNextScanNumberToDecode(scanNumber: Int): Int {
            return scanNumber + 2
        }
    }

    /**
     * The initialization check lets this run before initialize without touching the pipeline.
     */
    fun clearCachesIfInitialized(id: Int) {
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches()
        }
    }

    /**
     * CallerThreadExecutor runs the subscriber on whichever thread delivers the result, so the
     * subscriber must switch threads itself before touching views. With a null subscriber the
     * fetch still starts, but nobody observes its result.
     */
    fun fetchImage(uri: Uri, bitmapSubscriber: BaseBitmapDataSubscriber?) {
        val imagePipeline = Fresco.getImagePipeline()
        val request = ImageRequestBuilder
            .newBuilderWithSource(uri)
            .build()
        val dataSource = imagePipeline.fetchDecodedImage(request, null)
        if (null != bitmapSubscriber) {
            dataSource.subscribe(bitmapSubscriber, CallerThreadExecutor.getInstance())
        }
    }

    /**
     * When toBitmapCache is false, only the encoded file is stored in the disk cache; when it is
     * true, the image is decoded into the bitmap memory cache. Both paths pass the context from
     * AppContextHolder as the caller context.
     */
    fun prefetchImage(
        uriPath: String,
        toBitmapCache: Boolean,
        subscriber: DataSubscriber<Void>?,
    ) {
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uriPath))
            .build()
        val imagePipeline = Fresco.getImagePipeline()
        val dataSource: DataSource<Void> = if (!toBitmapCache) {
            //仅缓存到磁盘
            imagePipeline.prefetchToDiskCache(
                imageRequest, AppContextHolder.getContext()
            )
        } else {
            imagePipeline.prefetchToBitmapCache(
                imageRequest, AppContextHolder.getContext()
            )
        }
        // The subscribers (the view models' save steps) set LiveData values: they are told on the main thread.
        if (null != subscriber) {
            dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance())
        }
    }

    /**
     * Each subscription runs its own disk cache lookup and, on a miss, its own prefetch.
     */
    fun observeLocalImagePath(uri: String): Observable<String> {
        return Observable.create(LocalImagePathOnSubscribe(uri))
    }

    private class LocalImagePathOnSubscribe(private val uri: String) :
        ObservableOnSubscribe<String> {
        /**
         * Looks for the file of uri in the main disk cache and emits its absolute path. On a miss,
         * or when the cached resource is not a FileBinaryResource, it prefetches to disk and looks
         * again once the prefetch reports a result. Failure, cancellation or a still-missing file
         * arrive downstream as onError.
         */
        override fun subscribe(emitter: ObservableEmitter<String>) {
            val imagePipeline = Fresco.getImagePipeline()
            // The key is built from the URI alone, with null request and caller context. The
            // lookup finds the file only if this key equals the one the pipeline stored it under.
            val cacheKey =
                imagePipeline.cacheKeyFactory.getEncodedCacheKey(null, Uri.parse(uri), null)
            val imagePipelineFactory: ImagePipelineFactory = Fresco.getImagePipelineFactory()
            val resource: BinaryResource? = imagePipelineFactory.mainFileCache.getResource(cacheKey)
            if (resource is FileBinaryResource) {
                val file = resource.file
                emitter.onNext(file.absolutePath)
            } else {
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                    .build()
                val dataSource = Fresco.getImagePipeline().prefetchToDiskCache(
                    imageRequest, AppContextHolder.getContext()
                )
                // Callbacks run on the thread that completes the prefetch, so emissions reach
                // downstream there unless the subscriber shifts threads with observeOn.
                dataSource.subscribe(object : DataSubscriber<Void> {
                    override fun onFailure(dataSource: DataSource<Void>?) {
                        emitter.onError(Exception("image load failure"))
                    }

                    override fun onCancellation(dataSource: DataSource<Void>?) {
                        emitter.onError(Exception("image load canceled"))
                    }

                    override fun onNewResult(dataSource: DataSource<Void>?) {
                        // The cache is read again with the same cacheKey, because a prefetch
                        // result carries no file path.
                        val classicFactory: ImagePipelineFactory =
                            Fresco.getImagePipelineFactory()
                        val newResource: BinaryResource? =
                            classicFactory.mainFileCache.getResource(cacheKey)
                        if (newResource is FileBinaryResource) {
                            val file = newResource.file
                            emitter.onNext(file.absolutePath)
                        } else {
                            emitter.onError(Exception("file not exists"))
                        }
                    }

                    override fun onProgressUpdate(dataSource: DataSource<Void>?) = Unit
                }, CallerThreadExecutor.getInstance())
            }
        }
    }
}
