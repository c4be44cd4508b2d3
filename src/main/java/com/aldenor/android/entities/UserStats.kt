/*
 * Holds a user's collection and recently-played counters, all starting at zero; UserInfo.setData
 * fills five of them from a User.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class UserStats : BaseInfo {
    var countTrackCollection: Int = 0
    var countAlbumCollection: Int = 0
    var countArtistCollection: Int = 0
    var countPlaylistCollection: Int = 0
    var countRecentlyPlayed: Int = 0
    /**
     * UserInfo.setData does not set this counter or the next one.
     */
    var countRecentPlayedAlbums: Int = 0
    var countRecentPlayedPlaylists: Int = 0
    override fun getInfoId(): String {
        return super.getInfoId()
    }
}
