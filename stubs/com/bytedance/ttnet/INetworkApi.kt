// Stand-in for TTNet's generic download service (com.bytedance.ttnet, not served), for the Retrofit
// stand-in: GET of a url relative to the service's host, with the given headers. The stand-in reads every
// body whole, so the streaming flag and the max length are not used; nor is the request info.
package com.bytedance.ttnet

import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.HeaderList
import com.bytedance.retrofit2.http.HeaderMap
import com.bytedance.retrofit2.http.Url

interface INetworkApi {
    @GET("")
    fun downloadFile(
        streaming: Boolean, maxLength: Int, @Url url: String, @HeaderMap headers: Map<String, String>?,
        @HeaderList extraHeaders: List<com.bytedance.retrofit2.a.b>?, requestInfo: Any?
    ): b_2<com.bytedance.retrofit2.c.e>
}
