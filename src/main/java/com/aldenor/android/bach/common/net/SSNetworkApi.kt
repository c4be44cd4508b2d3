/*
 * Declares the three text requests of the network client in Retrofit's annotation style. Each
 * method names no address in its annotation, so the path comes from the @Url argument at call
 * time, and headers come from the list argument. The call object each method returns carries a
 * String answer.
 */
package com.aldenor.android.bach.common.net

import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.http.Body
import com.bytedance.retrofit2.http.FieldMap
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.HeaderList
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Url

/**
 * Plain text requests of the network client (SsNetworkClient): a GET, a form POST and a data POST
 * to a path of the service's host. maxLength and addCommonParams are passed on as given.
 */
internal interface SSNetworkApi {
    @GET("")
    fun get(maxLength: Int, @Url path: String, @HeaderList headers: List<com.bytedance.retrofit2.a.b>,
            addCommonParams: Boolean): b_2<String>

    /**
     * fields are sent as a form-encoded body, one entry per map key.
     */
    @POST("")
    fun postForm(maxLength: Int, @Url path: String, @FieldMap fields: Map<String, String>,
                 @HeaderList headers: List<com.bytedance.retrofit2.a.b>, addCommonParams: Boolean): b_2<String>

    /**
     * body is sent as is, as the request body; nothing is form-encoded.
     */
    @POST("")
    fun postData(maxLength: Int, @Url path: String, @Body body: com.bytedance.retrofit2.c.d,
                 @HeaderList headers: List<com.bytedance.retrofit2.a.b>, addCommonParams: Boolean): b_2<String>
}
