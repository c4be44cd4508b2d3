/*
 * Declares the album endpoints: fetching an album with its tracks, and adding it to or removing it
 * from the user's collection through form-encoded POSTs. Each call yields the matching response
 * class below, all built on BaseResponse.
 */
package com.aldenor.android.net.album

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.TrackInfo
import com.bytedance.retrofit2.http.Field
import com.bytedance.retrofit2.http.FormUrlEncoded
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface AlbumApi {
    @GET("/anote/v1/album/detail")
    fun getAlbumDetail(@Query("album_id") albumId: String): q<AlbumDetailResponse>

    @FormUrlEncoded
    @POST("/anote/v1/me/collection/album")
    fun collectAlbum(@Field("album_id") albumId: String): q<CollectAlbumResponse>

    /**
     * Takes a field named album_ids, unlike the single album_id of collectAlbum, and its answer
     * lists the deleted ids.
     */
    @FormUrlEncoded
    @POST("/anote/v1/me/collection/album/delete")
    fun uncollectAlbum(@Field("album_ids") albumIds: String): q<UnCollectAlbumResponse>
}

class AlbumDetailResponse : BaseResponse() {
    var album: AlbumInfo = AlbumInfo()
    var tracks: ArrayList<TrackInfo> = ArrayList()
}

class CollectAlbumResponse : BaseResponse() {
    var collectedAlbum: Long = 0
}

class UnCollectAlbumResponse : BaseResponse() {
    var deletedAlbums: ArrayList<Long> = ArrayList()
}
