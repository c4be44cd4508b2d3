/*
 * Carries out h's three request methods, a GET, a form POST and a raw-data POST, through a
 * Retrofit SSNetworkApi. Each one splits the url with parseUrl, turns the header map into a list,
 * and reads options.a as the add-common-params flag, which is false when options is null. It then
 * calls the API with -1 as the first argument and returns .a().e() of the result. The two POST
 * methods convert any Exception into CommonHttpException carrying the HTTP status, or 0 when there
 * is none, while the GET lets exceptions pass unchanged.
 */
package com.aldenor.android.bach.common.net

import android.net.Uri
import android.util.Log
import android.util.Pair
import com.bytedance.common.utility.CommonHttpException
import com.bytedance.common.utility.f
import com.bytedance.common.utility.h
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException
import com.bytedance.retrofit2.a.b
import com.bytedance.ttnet.utils.RetrofitUtils

internal class SsNetworkClient : h() {

    /**
     * Returns an empty list for null headers, and otherwise one b per entry in the map's iteration
     * order.
     */
    private fun toHeaderList(headers: Map<String, String>?): List<b> {
        val headerList = ArrayList<b>()
        if (headers == null) {
            return headerList
        } else {
            val itr = headers.entries.iterator()
            while (itr.hasNext()) {
                val entry = itr.next()
                val key = entry.key
                val value = entry.value
                headerList.add(b(key, value))
            }
            return headerList
        }
    }

    // Splits a url into "scheme://host:port" and "path?query"
    private fun parseUrl(url: String): Pair<String, String> {
        val uri = Uri.parse(url)
        val builder = StringBuilder()
        val scheme = uri.scheme
        val host = uri.host
        val port = uri.port

        if (host != null) {
            if (scheme != null) {
                builder.append("$scheme://")
            }

            builder.append(host)
            if (port > 0) {
                builder.append(':').append(port)
            }
        }

        val baseUrl = builder.toString()
        val path = uri.path
        val query = uri.query
        // The query stays with the path, since only this second part is passed to the API call.
        val pathAndQuery = if (query != null) "$path?$query" else path

        return Pair(baseUrl, pathAndQuery)
    }

    override fun a(url: String, headers: Map<String, String>?, options: h.a?): String {
        val ssApi: SSNetworkApi
        val host: String
        val path: String

        val urlWrapper = parseUrl(url)
        host = urlWrapper.first
        path = urlWrapper.second

        // The Retrofit service is built against the scheme, host and port part only.
        ssApi = RetrofitUtils.a(host, SSNetworkApi::class.java)

        val headerList = toHeaderList(headers)

        val addCommonParams: Boolean
        if (options != null) {
            addCommonParams = options.a
        } else {
            addCommonParams = false
        }

        // There is no catch here, so any exception from the GET reaches the caller as thrown.
        return ssApi.get(-1, path, headerList, addCommonParams).a().e()
    }

    override fun a(url: String, paramList: List<Pair<String, String>>?, headers: Map<String, String>?, options: h.a?): String {
        try {
            val addCommonParams: Boolean
            val message = StringBuilder()
            message.append("url:").append(url)
            f.c("SSNetworkClient", message.toString())

            val urlWrapper = parseUrl(url)
            val host = urlWrapper.first
            val path = urlWrapper.second
            val ssApi = RetrofitUtils.a(url, SSNetworkApi::class.java)
            val headerList = toHeaderList(headers)
            // Form fields keep the order of paramList, and a repeated name keeps only its last
            // value.
            val formParams = LinkedHashMap<String, String>()

            if (paramList != null) {
                for (item in paramList) {
                    formParams.put(item.first, item.second)
                }
            }

            if (options != null) {
                addCommonParams = options.a
            } else {
                addCommonParams = false
            }

            return ssApi.postForm(-1, path, formParams, headerList, addCommonParams).a().e()
        } catch (e: Exception) {
            // HttpResponseException keeps its status code, and any other exception becomes status
            // 0.
            if (e is HttpResponseException) {
                throw CommonHttpException(e.statusCode, e.message)
            } else {
                throw CommonHttpException(0, e.message)
            }
        }
    }

    override fun a(url: String, data: ByteArray, headers: MutableMap<String, String>?, options: h.a?): String {
        try {
            val message = StringBuilder()
            message.append("url:").append(url)
            f.b(message.toString())

            val urlWrapper = parseUrl(url)
            val host = urlWrapper.first
            val path = urlWrapper.second
            val ssApi = RetrofitUtils.a(host, SSNetworkApi::class.java)

            var contentType: String?
            if (headers != null) {
                // Content-Type is taken out of the caller's map, which is changed in place, so it
                // is not sent as an ordinary header. Its value, or null when absent, goes with
                // data into the request body.
                contentType = headers.get("Content-Type")
                headers.remove("Content-Type")
            } else {
                contentType = null
            }

            val headerList = toHeaderList(headers)
            var addCommonParams: Boolean
            if (options != null) {
                addCommonParams = options.a
            } else {
                addCommonParams = false
            }
            return ssApi.postData(-1, path, com.bytedance.retrofit2.c.d(contentType, data), headerList, addCommonParams).a().e()
        } catch (e: Exception) {
            f.e("SSNetworkClient", "Exception caught int post:" + Log.getStackTraceString(e))
            if (e is HttpResponseException) {
                throw CommonHttpException(e.statusCode, e.message)
            } else {
                throw CommonHttpException(0, e.message)
            }
        }
    }

}
