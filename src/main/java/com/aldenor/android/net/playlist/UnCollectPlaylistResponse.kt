/*
 * Holds the uncollect reply; deletedPlaylists stays null unless the reply sets it.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse

class UnCollectPlaylistResponse : BaseResponse() {
  val deletedPlaylists : List<Long> ? = null
}
