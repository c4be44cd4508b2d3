/*
 * Gives the account SDK its host, application context and network layer. getNetwork returns the
 * stateless AccountNetworkClient object, so every caller shares one instance. That object sends
 * GET and POST calls on to NetworkUtils, turning the POST parameter map into a NameValuePair list,
 * and reduces a thrown failure to an integer error code.
 */
package com.aldenor.android.account

import android.content.Context
import com.aldenor.android.common.net.ApiFactory
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException
import com.bytedance.sdk.account.AccountNetwork
import com.ss.android.AccountHostConfig
import com.ss.android.common.util.NetworkUtils
import com.ss.android.http.legacy.pair.NameValuePair

/** 账号服务层面的配置信息.  */
internal class AccountConfig(private val context: Context) : AccountHostConfig {
    /** The sign-in service is on the API host (https://api.service.example/ unless key_base_host names another). */
    override fun getHost(): String {
        return ApiFactory.baseHost
    }

    override fun getApplicationContext(): Context {
        // Returns the application-level context of the injected context, not the injected context
        // itself.
        return context.applicationContext
    }

    override fun getNetwork(): AccountNetwork {
        return AccountNetworkClient
    }

    object AccountNetworkClient : AccountNetwork {
        @Throws(Exception::class)
        override fun executeGet(
            maxLength: Int, url: String
        ): String {
            return NetworkUtils.executeGet(maxLength, url)
        }

        @Throws(Exception::class)
        override fun executePost(
            maxLength: Int, url: String,
            postParams: Map<String, String>
        ): String {

            // Copies each map entry into a pair in the map's own iteration order; an empty map
            // gives an empty list.
            val params = ArrayList<NameValuePair>()
            for (e in postParams.entries) {
                params.add(NameValuePair(e.key, e.value))
            }
            return NetworkUtils.executePost(maxLength, url, params)
        }

        /**
         * The code comes only from the exception type and HTTP status: a status of 503 gives 19,
         * any other status such as 404 gives 16, and a non-HTTP failure gives 0.
         */
        override fun getErrorCode(context: Context, e: Throwable): Int {
            if (e is HttpResponseException) {
                val statusCode = e.statusCode
                return if (statusCode == 503) 19 else 16
            }
            return 0
        }
    }
}
