/*
 * Holds the cover-upload reply: the updated playlist's ID and the new cover's URL info, with
 * defaults when absent.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.UrlInfo

class UploadPlaylistCoverResponse : BaseResponse() {
    var updatedPlaylist: String = ""
    var urlCover: UrlInfo = UrlInfo()
}
