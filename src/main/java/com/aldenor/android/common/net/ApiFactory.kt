/*
 * Builds Retrofit instances for the app's API. create serves services from one shared, lazily
 * built instance, while createRetrofit builds a new one for any base URL with the shared
 * interceptors, a Gson set for underscore names and RxCallAdapterFactory. The default host comes
 * from key-value storage with a built-in fallback.
 */
package com.aldenor.android.common.net

import com.aldenor.android.common.kv.KVStorages
import com.bytedance.retrofit2.Retrofit
import com.bytedance.ttnet.b_2
import com.bytedance.ttnet.utils.RetrofitUtils
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

object ApiFactory {

    /**
     * Every Retrofit built here is given this list, which starts with ApiVersionInterceptor.
     */
    val interceptors: MutableList<com.bytedance.retrofit2.b.a> = mutableListOf(
        ApiVersionInterceptor()
    )

    /**
     * Built on the first create call, so baseHost is read once. A host stored later only
     * affects Retrofits from createRetrofit.
     */
    private val retrofit by lazy { buildDefaultRetrofit() }

    private fun buildDefaultRetrofit(): Retrofit {
        return createRetrofit(baseHost)
    }

    /**
     * Read from storage on each access; a stored value wins over DEFAULT_BASE_HOST.
     */
    val baseHost: String
         get() = storage.get(KEY_BASE_HOST, DEFAULT_BASE_HOST)

    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

    fun createRetrofit(baseUrl: String): Retrofit {
        b_2.a(object: b_2.b{
            override fun a(): Boolean {
                return true
            }
        })
        // With this policy Gson matches a Kotlin field such as statusCode to the JSON name
        // status_code.
        val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        return RetrofitUtils.a(
            baseUrl,
            interceptors,
            com.bytedance.frameworks.baselib.network.http.b.a.a.a.a(gson),
            RxCallAdapterFactory.create(),
            null
        );
    }

    private const val KEY_BASE_HOST = "key_base_host"
    private const val DEFAULT_BASE_HOST = "https://api.service.example/"

    private val storage by lazy { KVStorages.openStorage("global_app_config", 0) }

}
