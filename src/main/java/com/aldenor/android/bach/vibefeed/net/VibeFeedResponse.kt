/*
 * Holds a parsed feed page: the BaseResponse fields plus the list of vibes.
 */
package com.aldenor.android.bach.vibefeed.net

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.VibeInfo

class VibeFeedResponse : BaseResponse() {
  var vibes = ArrayList<VibeInfo>()
}
