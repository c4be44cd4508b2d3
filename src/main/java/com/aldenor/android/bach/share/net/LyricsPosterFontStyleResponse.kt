/*
 * Response type whose styles list starts empty and holds LyricsPosterFontStyle entries.
 */
package com.aldenor.android.bach.share.net

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.share.LyricsPosterFontStyle

class LyricsPosterFontStyleResponse : BaseResponse() {

    val styles = ArrayList<LyricsPosterFontStyle>()
}
