package com.aldenor.android.bach.share.net

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.share.LyricsPosterTag

class LyricsPosterTagResponse : BaseResponse() {

    /**
     * Starts empty so a missing field leaves an empty list rather than null.
     */
    val tags : ArrayList<LyricsPosterTag> = ArrayList()
}
