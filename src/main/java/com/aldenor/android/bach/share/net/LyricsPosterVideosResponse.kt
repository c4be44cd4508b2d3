/*
 * Response type whose videos list starts empty and holds LyricsPosterVideoNet entries.
 */
package com.aldenor.android.bach.share.net

import com.aldenor.android.bach.share.model.LyricsPosterVideoNet
import com.aldenor.android.common.net.BaseResponse

class LyricsPosterVideosResponse : BaseResponse () {
    val videos = ArrayList<LyricsPosterVideoNet>()
}
