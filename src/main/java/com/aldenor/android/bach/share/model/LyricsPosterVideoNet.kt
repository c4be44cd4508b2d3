/*
 * Describes a listed video by vid, its video_image UrlInfo and an isGif flag, false by default.
 */
package com.aldenor.android.bach.share.model

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.UrlInfo

data class LyricsPosterVideoNet (
    val vid: String,
    val video_image: UrlInfo,
    var isGif: Boolean = false
) : BaseInfo
