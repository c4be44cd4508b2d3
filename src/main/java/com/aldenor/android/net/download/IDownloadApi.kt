/*
 * Declares one GET call that asks the server for download URLs for the tracks in vid_list at the
 * given quality.
 */
package com.aldenor.android.net.download

import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query

interface IDownloadApi {
    @GET("/anote/v1/downloader")
    fun getTracksDownloadUrl(@Query("vid_list") vid_list: String, @Query("quality") quality: String): b_2<Any>

    companion object DownloadApiCompanion
}
