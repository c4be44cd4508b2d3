/*
 * Turns an ImageMonitorRecord into two JSON objects, numeric metrics and string tags, and passes
 * both with the status code to e.a under the event name img_load_ex. The param and suffix tags
 * come from the url through two helpers that return an empty string instead of throwing.
 */
package com.aldenor.android.common.monitor

import android.text.TextUtils
import com.bytedance.common.utility.f
import com.bytedance.framwork.core.monitor.e
import org.json.JSONObject

object ImageMonitorUtil {

    enum class StatusCode(val value: Int) {
        OTHER(-1),
        NETWORK_SUCCESS(1),
        NETWORK_ERROR(2),
        CACHE(3)
    }

    /**
     * A record with an empty url is dropped, so callers must set url before reporting.
     */
    fun reportImageLoad(params: ImageMonitorRecord) {
        if (TextUtils.isEmpty(params.url)) {
            return
        }
        val metricsData = JSONObject()
        metricsData.put("duration", params.duration)
        metricsData.put("file_size", params.fileSize)
        metricsData.put("view_w", params.viewWidth)
        metricsData.put("view_h", params.viewHeight)

        val tags = JSONObject()
        val param = extractParam(params.url)
        val suffix = extractSuffix(params.url)
        tags.put("param", param)
        tags.put("url", params.url)
        tags.put("suffix", suffix)
        tags.put("view_id", params.viewId)

        e.a("img_load_ex", params.statusCode, metricsData, tags)

        f.b(
            "ImageMonitorUtil",
            "duration=${params.duration}, fileSize=${params.fileSize}, viewWidth=${params.viewWidth}, viewHeight=${params.viewHeight}, param=$param, suffix=$suffix, url=${params.url}, viewId=${params.viewId}, statusCode=${params.statusCode}"
        )
    }

    // Part of the url from the first '~' up to the last '.'
    private fun extractParam(url: String): String {
        return try {
            // For "a~b.webp" this gives "~b", with the tilde kept; no '~', or a '~' after the last
            // '.', makes substring throw and yields an empty string.
            val firstIndex = url.indexOf('~')
            val lastIndex = url.lastIndexOf('.')
            url.substring(firstIndex, lastIndex)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    // Part of the url after the last '.'
    private fun extractSuffix(url: String): String {
        return try {
            // For "a~b.webp" this gives "webp"; with no '.', lastIndex + 1 is 0 and the whole url
            // is returned.
            val lastIndex = url.lastIndexOf('.')
            url.substring(lastIndex + 1)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
