/*
 * A controller type for the Drawee pipeline that passes all its constructor arguments straight to
 * PipelineDraweeController and overrides nothing.
 */
package com.aldenor.android.common.widget.image

import android.content.res.Resources
import com.facebook.cache.common.CacheKey
import com.facebook.common.internal.ImmutableList
import com.facebook.common.internal.Supplier
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.components.DeferredReleaser
import com.facebook.imagepipeline.cache.MemoryCache
import com.facebook.imagepipeline.drawable.DrawableFactory
import com.facebook.imagepipeline.image.CloseableImage
import java.util.concurrent.Executor

/**
 * Custom drawable factories are not a constructor argument here; ImageDraweeControllerFactory sets
 * them after construction.
 */
class ImageDraweeController(
        resources: Resources?,
        deferredReleaser: DeferredReleaser?,
        animatedDrawableFactory: DrawableFactory?,
        uiThreadExecutor: Executor?,
        memoryCache: MemoryCache<CacheKey, CloseableImage>?,
        dataSourceSupplier: Supplier<DataSource<CloseableReference<CloseableImage>>>?,
        id: String?,
        cacheKey: CacheKey?,
        callerContext: Any?,
        globalDrawableFactories: ImmutableList<DrawableFactory>?
) : PipelineDraweeController(
        resources,
        deferredReleaser,
        animatedDrawableFactory,
        uiThreadExecutor,
        memoryCache,
        dataSourceSupplier,
        id,
        cacheKey,
        callerContext,
        globalDrawableFactories
)
