/*
 * Turns the outcome of each network request into a JSON extra object and reports it through e.a
 * and e.b. The failure callback gets a status and remote IP through c.a and adds exception details
 * and request indices, and the success callback does the same with the status fixed at 200. Both
 * then call packageRequestParameters, which adds bandwidth and Cronet fields before the request
 * timings, and which ApiMonitorListener also uses. Each callback catches Throwable around its
 * whole body, so a monitoring error is logged and never reaches the caller.
 */
package com.aldenor.android.bach.common.net

import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.NetworkUtils
import com.bytedance.common.utility.f
import com.bytedance.common.utility.k
import com.bytedance.framwork.core.monitor.e
import com.bytedance.ttnet.b.b
import com.bytedance.ttnet.b_2
import com.bytedance.ttnet.utils.g
import org.json.JSONException
import org.json.JSONObject

/**
 * Api请求回调信息构造、服务端埋点工具类
 */
internal object ApiMonitor : com.bytedance.frameworks.baselib.network.http.e.j<b> {

    /**
     * Failure callback. Example: status 503 on a non-download request counts as an error, as does
     * anything outside 200..399. It is logged when f.b() is true, the url goes to the config
     * object's h, and the event is reported through both e.b and e.a.
     */
    override fun a(duration: Long, sendTime: Long, url: String?, traceCode: String?, info: b?, throwable: Throwable?) {
        try {
            // One-slot array handed to c.a together with the throwable; when k.a later returns
            // true for the slot, info.a is used as the remote IP instead.
            val remote_ip = arrayOfNulls<String>(1)
            val status = com.ss.android.common.util.c.a(throwable, remote_ip)
            val t = JSONObject()
            if (throwable != null) {
                t.put("ex_name", throwable.javaClass.name)
                val messageOpen = e.a("ex_message_open") || e.a("debug_ex_message_open")
                // Exception text and the Cronet init message are added only when status is 1 and
                // e.a returns true for either key; any other status keeps just ex_name.
                if (status == 1 && messageOpen) {
                    var mes = g.a(throwable)
                    if (!k.a(mes)) {
                        t.put("ex_message", mes)
                    }
                    mes = b_2.a()
                    if (!k.a(mes)) {
                        t.put("cronet_init_ex_message", mes)
                    }
                }
            }
            if (k.a(remote_ip[0])) {
                if (info != null) {
                    remote_ip[0] = info.a
                    if (info.b != null) {
                        // info.b is cast to com.bytedance.ttnet.b.e, and any other type throws
                        // ClassCastException, which the outer catch logs, so the event goes
                        // unreported. Indices are written only when positive.
                        if ((info.b as com.bytedance.ttnet.b.e).g > 0) {
                            t.put("index", (info.b as com.bytedance.ttnet.b.e).g)
                        }
                        if ((info.b as com.bytedance.ttnet.b.e).f > 0) {
                            t.put("httpIndex", (info.b as com.bytedance.ttnet.b.e).f)
                        }
                    }
                }
            }
            packageRequestParameters(info, t)
            val networkType = NetworkUtils.f(AppContextHolder.getApp())
            networkType.value

            if (status >= 400 || status < 200) {
                if (f.b()) {
                    f.a("ApiMonitor", "status = " + status + " tr =", throwable)
                }
                com.bytedance.ttnet.config.a.a(AppContextHolder.getApp()).h(url)
            }

            // info.v is the download flag, which packageRequestParameters also writes as
            // "download". For downloads each report depends on e.a returning true for its key,
            // while other requests are always reported through both calls.
            if (info != null && info.v) {
                if (e.a("downloadFileError")) {
                    e.b(duration, sendTime, url, remote_ip[0], traceCode, status, t)
                }
                if (e.a("downloadFileSuccess")) {
                    e.a(duration, sendTime, url, remote_ip[0], traceCode, status, t)
                }
            } else {
                e.b(duration, sendTime, url, remote_ip[0], traceCode, status, t)
                e.a(duration, sendTime, url, remote_ip[0], traceCode, status, t)
            }
        } catch (ex: Throwable) {
            com.bytedance.article.common.a.h.b.a(ex)
            f.c("ApiMonitor", "monitorApiError error", ex)
        }

    }

    /**
     * Success callback: builds the same extra object without exception fields and reports status
     * 200 through e.a only.
     */
    override fun a(duration: Long, sendTime: Long, url: String?, traceCode: String?, info: b?) {
        try {
            val remote_ip = arrayOfNulls<String>(1)
            val t = JSONObject()
            // This is a plain substring test, so the marker is found only when config_retry=b
            // follows an '&', not when it is the first query parameter.
            if (url != null && url.contains("&config_retry=b")) {
                t.put("log_config_retry", 1)
            }
            if (k.a(remote_ip[0])) {
                if (info != null) {
                    remote_ip[0] = info.a
                    if (info.b != null) {
                        if ((info.b as com.bytedance.ttnet.b.e).g > 0) {
                            t.put("index", (info.b as com.bytedance.ttnet.b.e).g)
                        }
                        if ((info.b as com.bytedance.ttnet.b.e).f > 0) {
                            t.put("httpIndex", (info.b as com.bytedance.ttnet.b.e).f)
                        }
                    }
                }
            }

            packageRequestParameters(info, t)

            if (info != null && info.v) {
                if (e.a("downloadFileSuccess")) {
                    e.a(duration, sendTime, url, remote_ip[0], traceCode, 200, t)
                }
            } else {
                e.a(duration, sendTime, url, remote_ip[0], traceCode, 200, t)
            }
        } catch (ex: Throwable) {
            com.bytedance.article.common.a.h.b.a(ex)
            f.d("ApiMonitor", "monitorApiOk error", ex)
        }

    }

    /**
     * Adds bandwidth readings, the config's Cronet switch and TtNetDepend.b(), which is always
     * true, to extra. A failure partway through leaves the fields already written in place and is
     * logged, not thrown.
     */
    private fun addCronetInfo(extra: JSONObject?) {
        if (extra == null) {
            return
        }

        try {
            val connectionClassManager = com.bytedance.frameworks.baselib.network.connectionclass.c.b()
            extra.put("nt_band_width", connectionClassManager.c())
            val rrentBandwidth = com.bytedance.frameworks.baselib.network.connectionclass.a.a().c()
            extra.put("cdn_nt_band_width", rrentBandwidth)
            val appConfig = com.bytedance.ttnet.config.a.a(AppContextHolder.getApp())
            extra.put("cronet_open", appConfig.a())
            extra.put("cronet_plugin_install", TtNetDepend.b())
            extra.put("cronet_crash", true)
        } catch (ex: Throwable) {
            com.bytedance.article.common.a.h.b.a(ex)
            f.c("ApiMonitor", "tryAddCronetSwitchAndOther failed ", ex)
        }

    }

    /**
     * Fills extra in place from info and does nothing when either argument is null, so callers may
     * pass nullable values. Only JSONException is caught here, and other errors reach the caller's
     * own catch.
     */
    fun packageRequestParameters(info: b?, extra: JSONObject?) {
        if (info == null || extra == null) return
        addCronetInfo(extra)

        try {
            extra.put("requestStart", info.c)
            extra.put("responseBack", info.d)
            extra.put("completeReadResponse", info.e)
            extra.put("requestEnd", info.f)
            extra.put("recycleCount", info.g)
            // timing_* fields are written only when info.s is 0; for any other value only the
            // start, end, recycle and download fields appear.
            if (info.s == 0) {
                extra.put("timing_dns", info.h)
                extra.put("timing_connect", info.i)
                extra.put("timing_ssl", info.j)
                extra.put("timing_send", info.k)
                extra.put("timing_waiting", info.o)
                extra.put("timing_receive", info.m)
                extra.put("timing_total", info.p)
                extra.put("timing_isSocketReused", info.n)
                extra.put("timing_totalSendBytes", info.q)
                extra.put("timing_totalReceivedBytes", info.r)
                extra.put("timing_remoteIP", info.a)
            }

            if (info.u != null) {
                extra.put("req_info", info.u)
            }

            extra.put("download", info.v)
            f.c("ApiMonitor", "packageRequestParamters " + b_2.b() + " : " + extra)
        } catch (ex: JSONException) {
            f.c("ApiMonitor", "packageRequestParamters failed ", ex)
            com.bytedance.article.common.a.h.b.a(ex)
        }

    }
}
