// Stand-in for TTNet's app config (com.bytedance.ttnet.config, not served; minified a): a(ctx) the config;
// h(url) counts a failed request's host; a() whether Cronet is on (never: requests use HttpURLConnection).
package com.bytedance.ttnet.config

import android.content.Context
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

class a private constructor() {
    private val failures = ConcurrentHashMap<String, Int>()

    fun h(url: String?) {
        val host = url?.let { Uri.parse(it).host } ?: return
        failures.merge(host, 1, Int::plus)
    }

    fun a(): Boolean = false

    companion object {
        private val config = a()
        @JvmStatic fun a(context: Context): a = config
    }
}
