// Stand-in for the vendor's TTNet Retrofit helper (com.bytedance.ttnet.utils, not served): builds a
// com.bytedance.retrofit2.Retrofit for a base url, or straight away the service of a host.
package com.bytedance.ttnet.utils

import com.bytedance.retrofit2.CallAdapter
import com.bytedance.retrofit2.Converter
import com.bytedance.retrofit2.Retrofit

object RetrofitUtils {
    /** The interceptor list is kept, not copied; [client] is unused: HttpURLConnection sends. */
    @JvmStatic
    fun a(baseUrl: String, interceptors: List<com.bytedance.retrofit2.b.a>?, converterFactory: Converter.Factory?,
          callAdapterFactory: CallAdapter.Factory?, client: Any?): Retrofit =
        Retrofit(baseUrl, interceptors ?: emptyList(), listOfNotNull(converterFactory), listOfNotNull(callAdapterFactory))

    /** The Retrofit of a base url, with no interceptors. */
    @JvmStatic
    fun b(baseUrl: String): Retrofit = a(baseUrl, null, null, null, null)

    @JvmStatic
    fun <T> a(baseUrl: String, service: Class<T>): T = a(baseUrl, null, null, null, null).create(service)
}
