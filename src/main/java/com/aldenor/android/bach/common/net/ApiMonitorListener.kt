/*
 * Forwards image-loader fetch results to ImageMonitor.recordRequest, using
 * ApiMonitor.packageRequestParameters to add request details to the extra object. Every error in
 * either callback is swallowed, so monitoring cannot disturb a fetch.
 */
package com.aldenor.android.bach.common.net

import com.aldenor.android.common.widget.image.LoaderMonitorListener
import com.bytedance.article.common.monitor.ImageMonitor
import com.bytedance.common.utility.k
import com.bytedance.ttnet.b.b
import org.json.JSONObject

object ApiMonitorListener : LoaderMonitorListener {

    override fun onFetchFailure(duration: Long, sendTime: Long, url: String?, info: b?, throwable: Throwable?, extra: JSONObject?) {
        try {
            val remote_ip = arrayOfNulls<String>(1)
            // Status and remote IP are derived as in ApiMonitor's failure callback, with info.a as
            // the fallback IP.
            val status = com.ss.android.common.util.c.a(throwable, remote_ip)
            if (k.a(remote_ip[0]) && info != null) {
                remote_ip[0] = info.a
            }
            ApiMonitor.packageRequestParameters(info, extra)
            var objs: JSONObject?
            if (extra != null) {
                objs = extra
            } else {
                objs = JSONObject()
            }

            ImageMonitor.getInstance().recordRequest(url, status, remote_ip[0], duration, objs)
        } catch (e: Throwable) {
        }
    }

    override fun onFetchSuccess(duration: Long, sendTime: Long, url: String, requestTime: Long, info: b?, throwable: Throwable?, extra: JSONObject?) {
        if (info != null) {
            try {
                val result = info.a
                // A success is recorded only when info.a is a non-empty string; a null info or an
                // empty value records nothing.
                if (result != null && result.length != 0) {
                    ApiMonitor.packageRequestParameters(info, extra)
                    var objs : JSONObject
                    // The caller's extra object, already filled by packageRequestParameters, is
                    // reused when given.
                    objs = extra ?: JSONObject()

                    ImageMonitor.getInstance().recordRequest(url, 200, info.a, duration, objs)
                }
            } catch (e: Throwable) {
            }
        }
    }
}
