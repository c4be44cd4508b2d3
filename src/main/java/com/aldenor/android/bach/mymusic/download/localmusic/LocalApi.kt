/*
 * Declares a form-encoded POST to the preference endpoint that sends a tracks string and a ug_info
 * string, returning BaseResponse.
 */
package com.aldenor.android.bach.mymusic.download.localmusic

import com.aldenor.android.common.net.BaseResponse
import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.POST
import io.reactivex.q

interface LocalApi {

  companion object

  @FormUrlEncoded
  @POST("/anote/v1/me/preference")
  fun uploadLocalPlaylist(@Field("tracks") tracks: String,
    @Field("ug_info") appsflyerUid: String): q<BaseResponse>
}
