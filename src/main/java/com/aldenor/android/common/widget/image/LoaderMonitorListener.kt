/*
 * Defines the callbacks for watching image fetches: one reports a finished download with its size,
 * and the other reports a failure. Both receive timing, the URL, network info and any error.
 */
package com.aldenor.android.common.widget.image

import org.json.JSONObject

interface LoaderMonitorListener {
    fun onFetchSuccess(
        duration: Long,
        submitTime: Long,
        url: String,
        size: Long,
        ttnetInfo: com.bytedance.ttnet.b.b?,
        exception: Throwable?,
        extraInfo: JSONObject?
    )

    fun onFetchFailure(
        duration: Long,
        submitTime: Long,
        url: String?,
        ttnetInfo: com.bytedance.ttnet.b.b?,
        exception: Throwable?,
        extraInfo: JSONObject?
    )
}
