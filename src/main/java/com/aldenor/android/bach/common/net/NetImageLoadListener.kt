/*
 * Passes the outcome of each image fetch to ApiMonitor.a, with the same arguments a network
 * request supplies.
 */
package com.aldenor.android.bach.common.net

import com.aldenor.android.common.widget.image.LoaderMonitorListener
import org.json.JSONObject

/**
 * Reports image fetches to the API monitor, like any other network request.
 */
object NetImageLoadListener : LoaderMonitorListener {
    override fun onFetchSuccess(duration: Long, submitTime: Long, url: String, size: Long,
                                ttnetInfo: com.bytedance.ttnet.b.b?, exception: Throwable?, extraInfo: JSONObject?) {
        // The success path passes null in the exception slot. size, exception and extraInfo are
        // not passed on. Only the failure path below adds the exception.
        ApiMonitor.a(duration, submitTime, url, null, ttnetInfo)
    }

    override fun onFetchFailure(duration: Long, submitTime: Long, url: String?,
                                ttnetInfo: com.bytedance.ttnet.b.b?, exception: Throwable?, extraInfo: JSONObject?) {
        ApiMonitor.a(duration, submitTime, url, null, ttnetInfo, exception)
    }
}
