/*
 * Builds image pipeline cache keys from URLs carrying a "~c5_WxH.webp" size suffix. The suffix is
 * stripped for memory keys, so size variants of one image share a URL and are told apart by resize
 * options. Encoded-cache keys keep the full URL and carry the parsed target URL and size
 * alongside.
 */
package com.aldenor.android.common.widget.image

import android.net.Uri
import com.facebook.cache.common.CacheKey
import com.facebook.imagepipeline.cache.BitmapMemoryCacheKey
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.request.ImageRequest

class ImageCacheKeyFactory : DefaultCacheKeyFactory() {
    /**
     * Uses the stripped URL and no postprocessor fields.
     */
    override fun getBitmapCacheKey(
        request: ImageRequest,
        callerContext: Any?
    ): CacheKey? {
        val url = request.sourceUri.toString()
        val sized = parseSizedKey(url)
        return BitmapMemoryCacheKey(
            sized.targetUrl,
            request.resizeOptions,
            request.rotationOptions,
            request.imageDecodeOptions,
            null,
            null,
            callerContext
        )
    }

    /**
     * Same as getBitmapCacheKey, but adds the postprocessor's cache key and class name when one is
     * set, so blurred and plain results get different keys.
     */
    override fun getPostprocessedBitmapCacheKey(
        request: ImageRequest,
        callerContext: Any?
    ): CacheKey {
        val postprocessorKey: CacheKey?
        var postprocessorName: String? = null
        val postprocessor = request.postprocessor
        if (postprocessor != null) {
            postprocessorKey = postprocessor.postprocessorCacheKey
            postprocessorName = postprocessor.javaClass.name
        } else {
            postprocessorKey = null
        }

        val url = request.sourceUri.toString()
        val sized = parseSizedKey(url)

        return BitmapMemoryCacheKey(
            sized.targetUrl,
            request.resizeOptions,
            request.rotationOptions,
            request.imageDecodeOptions,
            postprocessorKey,
            postprocessorName,
            callerContext
        )
    }

    /**
     * Example: "h/a.jpg~c5_200x300.webp" yields targetUrl "h/a.jpg" with 200 and 300. Non-numeric
     * sizes still strip the URL but give 0 and 0. URLs without the prefix come back unchanged with
     * 0 and 0.
     */
    private fun parseSizedKey(url: String): ImageRequestMeta {
        var newUrl = url
        val start = url.indexOf(CACHE_PREFIX)
        val end = url.indexOf(".webp")
        var meta: ImageRequestMeta
        if (start >= 0 && end > start) {
            val rest = url.subSequence(start + CACHE_PREFIX.length, end)
            val xPosition = rest.indexOf("x")
            val w = rest.subSequence(0, xPosition)
            val h = rest.subSequence(xPosition + 1, rest.length)
            newUrl = url.substring(0, start)
            meta = try {
                val wi = w.toString().toInt()
                val hi = h.toString().toInt()
                ImageRequestMeta(newUrl, wi, hi)
            } catch (e: Exception) {
                ImageRequestMeta(newUrl, 0, 0)
            }
        } else {
            meta = ImageRequestMeta(newUrl, 0, 0)
        }
        return meta
    }

    /**
     * The key string is the full source URI, so each size suffix is stored separately.
     */
    override fun getEncodedCacheKey(request: ImageRequest?, sourceUri: Uri?, callerContext: Any?): CacheKey {
        val sized = parseSizedKey(sourceUri.toString())
        return SizedCacheKey(sourceUri.toString(), sized.targetUrl, sized.targetWidth, sized.targetHeight)
    }

    companion object {
        private const val CACHE_PREFIX = "~c5_"
    }
}
