/*
 * Holds the artist calls' answers: the full artist page, two cursor-paged lists, and the collect
 * and uncollect results. Every field starts non-null and empty, so hasMore reads false and the
 * cursors are empty until filled.
 */
package com.aldenor.android.net.artist

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.TrackInfo

class ArtistDetailResponse : BaseResponse() {
    var artistInfo: ArtistInfo = ArtistInfo()
    var hotTracks: ArrayList<TrackInfo> = ArrayList()
    var latestAlbum: AlbumInfo = AlbumInfo()
    var recentAlbums: ArrayList<AlbumInfo> = ArrayList()
    var similarArtists: ArrayList<ArtistInfo> = ArrayList()
}

class ArtistHotTracksResponse : BaseResponse() {
    var hotTracks: ArrayList<TrackInfo> = ArrayList()
    var maxCursor: String = ""
    var hasMore: Boolean = false
}

class ArtistAlbumsResponse : BaseResponse() {
    var albums: ArrayList<AlbumInfo> = ArrayList()
    var maxCursor: String = ""
    var hasMore: Boolean = false
}

class CollectArtistResponse : BaseResponse() {
    var collectedArtist: Long = 0
}

class UnCollectArtistResponse : BaseResponse() {
    /**
     * Typed as List rather than ArrayList, so callers can't add to it without copying it first.
     */
    var deletedArtists: List<Long> = ArrayList()
}
