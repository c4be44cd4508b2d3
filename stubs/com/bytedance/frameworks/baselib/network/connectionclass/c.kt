// Stand-in for the vendor's connection-class manager (com.bytedance.frameworks.baselib.network.connectionclass,
// not served; minified c and a, the bandwidth sampler): c() the measured bandwidth in kbit/s; nothing is
// measured here, so 0.
package com.bytedance.frameworks.baselib.network.connectionclass

object c {
    @JvmStatic fun b(): c = this
    fun c(): Double = 0.0
}

object a {
    @JvmStatic fun a(): a = this
    fun c(): Double = 0.0
}
