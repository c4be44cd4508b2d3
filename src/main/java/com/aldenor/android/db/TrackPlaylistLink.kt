/*
 * Links one track to one playlist; the composite key allows each pair only once.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Entity

@Entity(tableName = "track_playlist", primaryKeys = ["trackId","playlistId"])
class TrackPlaylistLink {
    var trackId: String = ""
    var playlistId: String = ""
    var sortIndex: Long = 0
    var createTime: Long = 0
}
