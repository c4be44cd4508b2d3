package com.aldenor.android.net.album

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.TrackInfo
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query
import io.reactivex.q

interface AlbumApi {
    @GET("/anote/v1/album/detail")
    fun getAlbumDetail(@Query("album_id") albumId: String): q<AlbumDetailResponse>
}

class AlbumDetailResponse : BaseResponse() {
    var album: AlbumInfo = AlbumInfo()
    var tracks: ArrayList<TrackInfo> = ArrayList()
}
