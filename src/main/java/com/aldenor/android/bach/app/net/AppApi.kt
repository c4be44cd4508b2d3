/*
 * Retrofit interface declaring two GET endpoints, a version check and a launch call, each
 * returning its parsed response.
 */
package com.aldenor.android.bach.app.net

import com.aldenor.android.entities.CheckVersionResponse
import com.bytedance.retrofit2.http.GET
import io.reactivex.q

interface AppApi {

    @GET(value = "/check_version/v6/")
    fun checkVersion(): q<CheckVersionResponse>

    @GET(value = "/anote/v1/launch")
    fun launch(): q<LaunchResponse>

    companion object
}
