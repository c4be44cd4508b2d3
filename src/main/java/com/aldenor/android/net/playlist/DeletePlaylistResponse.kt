/*
 * Holds the delete-playlist reply: the string IDs of the playlists that were removed.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse

class DeletePlaylistResponse : BaseResponse() {
    var deletedPlaylists: ArrayList<String> = arrayListOf()
}
