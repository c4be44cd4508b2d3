/*
 * Turns cache keys into SHA-1 Base64 resource ids for disk storage. Multi-keys are expanded into
 * one id per inner key, and each id comes from secureHashKey, which hashes a SizedCacheKey's url
 * plus a bucketed aspect-ratio suffix and any other key's uri string, so sized requests with
 * similar shapes share an id. Encoding exceptions are rethrown unchecked.
 */
package com.facebook.cache.disk

import com.aldenor.android.common.widget.image.SizedCacheKey
import com.bytedance.common.utility.DebugLogger
import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.MultiCacheKey
import com.facebook.common.util.SecureHashUtil

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import kotlin.math.ceil

object AnoteCacheKeyUtil {
    private const val TAG = "AnoteCacheKeyUtil"

    /**
     * Keeps the inner keys' order; a key that is not a MultiCacheKey yields a one-element list.
     */
    fun getResourceIds(key: CacheKey): List<String> {
        try {
            val resourceIds: List<String>

            if (key is MultiCacheKey) {
                val cacheKeys = key.getCacheKeys()
                resourceIds = ArrayList<String>(cacheKeys.size)
                for (innerKey in cacheKeys){
                    resourceIds.add(secureHashKey(innerKey))
                }
            } else {
                resourceIds = ArrayList<String>(1)
                resourceIds.add(secureHashKey(key))
            }

            return resourceIds
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Hashes only the first inner key, so an empty MultiCacheKey throws IndexOutOfBoundsException.
     */
    fun getFirstResourceId(key: CacheKey): String {
        try {
            return if (key is MultiCacheKey) {
                secureHashKey(key.getCacheKeys().get(0))
            } else {
                secureHashKey(key)
            }
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun secureHashKey(key: CacheKey): String {
        // Sized keys hash the url together with a bucketed aspect ratio
        val hashKey: String
        if (key is SizedCacheKey) {
            val input = (key.targetUrl + "_" +
                    getConvergedRatioInfo(key.targetWidth, key.targetHeight)).toByteArray(Charset.forName("UTF-8"))
            hashKey = SecureHashUtil.makeSHA1HashBase64(input)
        } else {
            val inputString: String = key.getUriString()
            hashKey = SecureHashUtil.makeSHA1HashBase64(
                inputString.toByteArray(Charset.forName("UTF-8"))
            )
        }

        DebugLogger.log(
            TAG,
            "key: $key, hashKey: $hashKey"
        )
        return hashKey
    }

    /**
     * Landscape gives a plain bucket and anything else a leading minus: 400x300 gives "2", 300x400
     * gives "-2", and a square gives "-0".
     */
    private fun getConvergedRatioInfo(width: Int, height: Int): String {
        val ratio: String
        if (width > height) {
            ratio = getConvergedRatio(width, height).toString()
        } else {
            ratio = "-" + getConvergedRatio(height, width).toString()
        }
        return ratio
    }

    /**
     * Counts 0.2 steps of excess ratio, rounded up: 400/300 is 1.333, minus 1 is 0.333, divided by
     * 0.2 is 1.67, and ceil gives 2.
     */
    private fun getConvergedRatio(bigger: Int, smaller: Int): Int {
        return ceil((bigger.toFloat() / smaller.toFloat() - 1) / 0.2f).toInt()
    }
}
