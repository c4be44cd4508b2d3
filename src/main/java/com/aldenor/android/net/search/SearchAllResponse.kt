/*
 * Carries the combined search result, with one section each for albums, tracks, artists, playlists
 * and users plus a list of top results. Each section pairs a list with a hasMore flag. Unlike the
 * single-type search responses, no section has a cursor.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserInfo

import java.util.ArrayList

open class SearchAllResponse() : BaseResponse() {

    var albums: SearchAllResponse.AlbumsInfo = AlbumsInfo()
    var tracks: SearchAllResponse.TracksInfo = TracksInfo()
    var artists: SearchAllResponse.ArtistsInfo = ArtistsInfo()
    var playlists: SearchAllResponse.PlaylistsInfo = PlaylistsInfo()
    var users: SearchAllResponse.UsersInfo = UsersInfo()
    /**
     * Starts empty and holds entries of mixed kinds, each described by ResultInfo.
     */
    var topResults: ArrayList<SearchAllResponse.ResultInfo> = ArrayList()

    /**
     * A top result keeps its kind in the type string and its content in the plain payload string,
     * not in one of the typed entity lists.
     */
    class ResultInfo : BaseInfo {
        var type: String = ""
        var payload: String = ""
    }

    class AlbumsInfo : BaseInfo {
        var hasMore: Boolean = false
        var albums: ArrayList<AlbumInfo> = ArrayList()

    }

    class TracksInfo :BaseInfo {
        var hasMore: Boolean = false
        var tracks: ArrayList<TrackInfo> = ArrayList()
    }

    class ArtistsInfo : BaseInfo {
        var hasMore: Boolean = false
        var artists: ArrayList<ArtistInfo> = ArrayList()
    }

    class PlaylistsInfo : BaseInfo {
        var hasMore: Boolean = false
        var playlists: ArrayList<PlaylistInfo> = ArrayList()
    }

    class UsersInfo : BaseInfo {
        var hasMore: Boolean = false
        var users: ArrayList<UserInfo> = ArrayList()
    }
}
