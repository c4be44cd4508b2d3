/*
 * Sets up the networking stack at startup, and this object also serves as its callback. init first
 * runs the Cronet dependency load and three registrations inside a try that only logs a failure.
 * It then always passes true, SamplingFilter, this object, the context and finally both together
 * to e.a, v.a and d_2.a, in that order. The overrides supply a cookie header name and a map of
 * device and locale values, and pass URLs and parameters through to v.a.
 */
package com.aldenor.android.bach.app.startup

import android.os.Build
import com.aldenor.android.bach.app.config.GlobalConfig
import com.aldenor.android.bach.common.net.ApiMonitor
import com.aldenor.android.bach.common.net.CronetDependAdapter
import com.aldenor.android.bach.common.net.SsNetworkClient
import com.aldenor.android.bach.common.net.TtNetDepend
import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.h
import com.bytedance.frameworks.baselib.network.http.e
import com.bytedance.ttnet.b.b
import com.bytedance.ttnet.d_2
import com.ss.android.common.applog.v
import com.ss.android.common.applog.x
import java.util.Calendar
import java.util.HashMap

object TtnetInitializer : e.a<b>, e.e_2, v.b {

    private val TAG = "TTNet"

    // Returns true for roughly one call in ten.
    object SamplingFilter : e.f {
        override fun a(s: String): Boolean {
            // Holds when the clock's last decimal digit is 1, e.g. 1000001 passes and 1000002 does
            // not; s is ignored.
            return System.currentTimeMillis() % 10 == 1L
        }
    }

    override fun a(url: String, isStdUrl: Boolean): String {
        return v.a(url, isStdUrl)
    }

    override fun a(params: MutableMap<String, String>, isStdUrl: Boolean) {
        v.a(params, isStdUrl)
    }

    override fun a() {
        x.a()
    }

    override fun b(): String {
        return "Set-Cookie"
    }

    /**
     * Builds a new map on every call, so each call gets the current time zone offset and region
     * values.
     */
    override fun c(): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["device_model"] = Build.MODEL
        map["dpi"] = map["resolution"] ?: ""
        map["package"] = AppContextHolder.getPackageName()

        val ca2 = Calendar.getInstance()
        ca2.timeZone?.let {
            // getOffset at the current instant includes daylight saving and is in milliseconds,
            // e.g. UTC+8 gives 28800000 / 1000 = "28800".
            map["tz_offset"] = "${it.getOffset(System.currentTimeMillis()) / 1000}"
            map["tz_name"] = it.id
        }

        // These come from GlobalConfig already lowercased; geo_region stays "" until setIpRegion
        // stores a region.
        map["os_region"] = GlobalConfig.osRegion
        map["language"] = GlobalConfig.language2
        map["geo_region"] = GlobalConfig.ipRegion
        map["sim_region"] = GlobalConfig.simRegion
        return map
    }

    override fun a(url: String, consume: Long, info: b) {

    }

    override fun a(url: String, e: Throwable, consume: Long, info: b) {

    }

    override fun a(values: MutableList<String>) {

    }

    /**
     * Returns url unchanged and ignores the extra arguments.
     */
    override fun a(url: String, isStdUrl: Boolean, vararg extra: Any?): String {
        return url
    }

    fun init(context: AppInfoProvider) {
        try {
            CronetDependAdapter.loadCronetDepend()
            d_2.a(TtNetDepend)
            com.bytedance.frameworks.baselib.network.http.impl.g.a(false)
            h.a(SsNetworkClient())
        } catch (t: Throwable) {
            com.bytedance.common.utility.f.d(TAG, "initTtnet error", t)
        }

        e.a(true)
        e.a(SamplingFilter)
        v.a(this)
        // The cast throws ClassCastException unless the provider also implements a_2.
        v.a(context as com.ss.android.common.a_2)
        // context.app is passed twice, and this object fills two callback positions, with
        // ApiMonitor between them.
        d_2.a(context.app, context.app, this, ApiMonitor, this, true)
    }
}
