// Stand-in for the vendor's bandwidth sampler (com.bytedance.frameworks.baselib.network.connectionclass,
// not served; minified b): a() the sampler, c() starts and d() stops a sampling session; it only counts them.
package com.bytedance.frameworks.baselib.network.connectionclass

import java.util.concurrent.atomic.AtomicInteger

object b {
    private val sessions = AtomicInteger()
    @JvmStatic fun a(): b = this
    fun c() { sessions.incrementAndGet() }
    fun d() { sessions.updateAndGet { if (it > 0) it - 1 else 0 } }
}
