/*
 * Holds the update-playlist reply, which returns the updated playlist's ID as a string.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse

class UpdatePlaylistResponse : BaseResponse() {
    var updatedPlaylist: String = ""
}
