/*
 * Font style choice for a lyrics poster: a name from the constructor, a cover image, a layout
 * string, a font name and a font resource given as UrlInfo.
 */
package com.aldenor.android.entities.share

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.UrlInfo

class LyricsPosterFontStyle(val name: String = "") : BaseInfo {
    val coverImage = UrlInfo()
    var layout = ""
    val fontName = ""
    var fontResource = UrlInfo()
}
