/*
 * Declares the material request: the scene goes into the query string, and the Observable result
 * is a return type RxCallAdapterFactory adapts.
 */
package com.aldenor.android.common.preload

import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query
import io.reactivex.Observable

interface ResourcePreloadApi {
    @GET("/anote/v1/material")
    fun preloadResources(@Query("scene") scene: String): Observable<PreloadResponse>

    companion object Holder
}
