/*
 * Holds the edit-tracks reply; editPlaylistId defaults to empty if the reply omits it.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse

class EditTracksResponse : BaseResponse() {
    var editPlaylistId: String = ""
}
