/*
 * Holds the collect-playlist reply; collectedPlaylist stays null unless the reply sets it.
 */
package com.aldenor.android.net.playlist

import com.aldenor.android.common.net.BaseResponse

class CollectPlaylistResponse : BaseResponse() {
  val collectedPlaylist : Long ? = null
}
