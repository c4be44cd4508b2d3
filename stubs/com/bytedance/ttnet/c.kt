// Stand-in for TTNet's Retrofit client (com.bytedance.ttnet, not served; minified c): c() the shared client.
package com.bytedance.ttnet

class c private constructor() : com.bytedance.retrofit2.a.a("ttnet") {
    companion object {
        private val client = c()
        @JvmStatic fun c(): c = client
    }
}
