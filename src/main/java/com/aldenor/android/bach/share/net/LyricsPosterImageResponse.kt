/*
 * Response type whose images list starts empty and holds LyricsPosterImage entries.
 */
package com.aldenor.android.bach.share.net

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.share.LyricsPosterImage

class LyricsPosterImageResponse : BaseResponse() {

    val images = ArrayList<LyricsPosterImage>()
}
