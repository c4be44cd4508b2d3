/*
 * Adds x-anote-api-version and x-anote-timezone pairs to each request: it copies the list from
 * request.c(), appends both, and passes on a request rebuilt with that list.
 */
package com.aldenor.android.common.net

import com.bytedance.retrofit2.v
import java.util.Calendar

class ApiVersionInterceptor : com.bytedance.retrofit2.b.a {
    private val apiVersion: String = "2018-11-30"
    override fun a(chain: com.bytedance.retrofit2.b.a.a_2): v<*> {
        val request = chain.a()
        val list = ArrayList(request.c())
        list.add(com.bytedance.retrofit2.a.b("x-anote-api-version", apiVersion))
        val cal = Calendar.getInstance()
        // The value is the default timezone's id, for example "Europe/Paris".
        cal.timeZone?.also { tz ->
            list.add(com.bytedance.retrofit2.a.b("x-anote-timezone", tz.id))
        }
        return chain.a(
            request.i()
                .a(list)
                .a()
        )
    }
}
