/*
 * Holds the create-playlist reply: the new playlist's ID as a string, plus an optional playlist
 * entity.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.PlaylistInfo

class CreatePlaylistResponse : BaseResponse() {
    var createdPlaylist: String = ""
    var playlist: PlaylistInfo?= null
}
