/*
 * Declares the cloudpush endpoints for the client that PushManager.init builds. updateToken sends
 * query parameters, while the POST methods send form fields; every result is typed b_2<Any>.
 */
package com.aldenor.android.bach.push.net

import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query

interface Api {

    @POST("/cloudpush/update_sender/")
    fun updateSender(
            @Field("push_sdk") pushSdk: List<String>,
            @Field("notice") notice: String,
            @Field("system_notify_status") status: String
    ): b_2<Any>

    @GET("/cloudpush/update_token/")
    fun updateToken(
            @Query("token") token: String,
            @Query("type") type: String
    ): b_2<Any>

    @POST("/cloudpush/app_notice_status/")
    fun updateNoticeStatus(@Field("notice") notice: String, @Field("system_notify_status") status: String): b_2<Any>

    companion object
}
