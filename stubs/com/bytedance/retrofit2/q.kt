// Stand-in for the vendor's Retrofit builder (com.bytedance.retrofit2, not served; minified q): q.a() a new
// builder; a(url) base url, a(client provider), a(executor), a(converter factory), a() builds the Retrofit.
package com.bytedance.retrofit2

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class q {
    private var baseUrl = ""
    private var client: com.bytedance.retrofit2.a.a.a_2? = null
    private var executor: Executor = Executors.newCachedThreadPool()
    private val converters = ArrayList<Converter.Factory>()

    fun a(url: String): q = apply { baseUrl = url }
    fun a(provider: com.bytedance.retrofit2.a.a.a_2): q = apply { client = provider }
    fun a(executor: Executor): q = apply { this.executor = executor }
    fun a(factory: Converter.Factory): q = apply { converters.add(factory) }
    /** The stand-in Retrofit sends with HttpURLConnection itself, so the client provider is only kept. */
    fun a(): Retrofit = Retrofit(baseUrl, emptyList(), converters, emptyList(), executor)

    companion object {
        fun a(): q = q()
    }
}
