/*
 * Pipeline controller factory that creates ImageDraweeController instances instead of the default
 * controller.
 */
package com.aldenor.android.common.widget.image

import android.content.res.Resources
import com.facebook.cache.common.CacheKey
import com.facebook.common.internal.ImmutableList
import com.facebook.common.internal.Supplier
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerFactory
import com.facebook.drawee.components.DeferredReleaser
import com.facebook.imagepipeline.cache.MemoryCache
import com.facebook.imagepipeline.drawable.DrawableFactory
import com.facebook.imagepipeline.image.CloseableImage
import java.util.concurrent.Executor

class ImageDraweeControllerFactory : PipelineDraweeControllerFactory() {

    /**
     * Receives the same arguments as the base factory and forwards all but customDrawableFactories
     * to the constructor.
     */
    override fun internalCreateController(
        resources: Resources?,
        deferredReleaser: DeferredReleaser?,
        animatedDrawableFactory: DrawableFactory?,
        uiThreadExecutor: Executor?,
        memoryCache: MemoryCache<CacheKey, CloseableImage>?,
        globalDrawableFactories: ImmutableList<DrawableFactory>?,
        customDrawableFactories: ImmutableList<DrawableFactory>?,
        dataSourceSupplier: Supplier<DataSource<CloseableReference<CloseableImage>>>?,
        id: String?,
        cacheKey: CacheKey?,
        callerContext: Any?
    ): PipelineDraweeController {
        val controller = ImageDraweeController(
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
        // Applied after construction because the ImageDraweeController constructor does not take
        // custom factories.
        controller.setCustomDrawableFactories(customDrawableFactories)
        return controller
    }
}
