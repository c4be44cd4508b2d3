// Stand-in for the vendor's Retrofit Response (com.bytedance.retrofit2, not served; minified v):
// a() raw response, b() status, c() headers, d() 2xx, e() converted body.
package com.bytedance.retrofit2

import com.bytedance.retrofit2.a.RawResponse

class v<T>(private val raw: RawResponse, private val body: T?) {
    fun a(): RawResponse = raw
    fun b(): Int = raw.b()
    fun c(): List<com.bytedance.retrofit2.a.b> = raw.c()
    fun d(): Boolean = raw.b() in 200..299
    @Suppress("UNCHECKED_CAST")
    fun e(): T = body as T
}
