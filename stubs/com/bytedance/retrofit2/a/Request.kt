// Stand-in for the vendor's Retrofit request and raw response (com.bytedance.retrofit2, not
// served): what interceptors see; c() headers, i() a builder whose a(headers) / a() rebuild it.
package com.bytedance.retrofit2.a

import com.bytedance.retrofit2.c.d
import com.bytedance.retrofit2.c.e

class Request(val method: String, val url: String, private val headers: List<b>, val body: d?) {
    fun c(): List<b> = headers
    fun i(): Builder = Builder(this)

    class Builder(private val request: Request) {
        private var headers = request.c()
        fun a(headers: List<b>): Builder = apply { this.headers = headers }
        fun a(): Request = Request(request.method, request.url, headers, request.body)
    }
}

/** a() url, b() status, c() headers, f() metrics; body is the unconverted answer. */
class RawResponse(private val url: String, private val status: Int, val reason: String,
                  private val headers: List<b>, val body: e) {
    fun a(): String = url
    fun b(): Int = status
    fun c(): List<b> = headers
    /** TTNet's request metrics (ttnet.b.b); HttpURLConnection gathers none. */
    fun f(): Any? = null
}
