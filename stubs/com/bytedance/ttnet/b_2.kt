// Stand-in for the vendor's TTNet switch holder (com.bytedance.ttnet, not served; minified b_2):
// a(callback) registers the callback that answers whether TTNet is enabled; a() the Cronet start error (none:
// no Cronet here), b() the name of the transport in use.
package com.bytedance.ttnet

object b_2 {
    interface b {
        fun a(): Boolean
    }

    @Volatile
    private var callback: b? = null

    @JvmStatic
    fun a(callback: b) {
        this.callback = callback
    }

    @JvmStatic
    fun a(): String? = null

    @JvmStatic
    fun b(): String = "HttpURLConnection"
}
