/*
 * Declares the Retrofit-style endpoints for the settings screen: reading and writing the user's
 * setting at one shared path, and posting feedback. The read uses GET, while both writes send
 * form-encoded bodies. Each call returns a q of its own response type.
 */
package com.aldenor.android.bach.setting.net

import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FieldMap
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST

import io.reactivex.q

interface SettingApi {

    @GET("/anote/v1/me/setting")
    fun loadUserSetting(): q<ProfileSettingsResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/setting")
    fun updateUserSetting(@FieldMap params: HashMap<String, Int>): q<UpdateSettingResponse>

    @FormUrlEncoded
    @POST("/anote/v1/feedback")
    fun feedback(@Field("contact") contact:String,
                 @Field("pictures") pictures: List<String>,
                 @Field("type") type: String,
                 @Field("content") content: String): q<FeedbackResponse>

    companion object

}
