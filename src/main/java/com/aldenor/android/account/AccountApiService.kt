/*
 * Declares the account endpoints for a Retrofit-style client, which builds the HTTP calls; each
 * method returns its response wrapped in q.
 */
package com.aldenor.android.account

import com.aldenor.android.net.user.MyInfoResponse
import com.aldenor.android.net.user.SignUpResponse
import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface AccountApiService {
  companion object

  @GET("/anote/v1/me")
  fun getMyInfo(@Query("id") userId: String): q<MyInfoResponse>

  @FormUrlEncoded
  @POST("/anote/v1/sign_up")
  fun signUp(@Field("uid") uid: String): q<SignUpResponse>
}
