/*
 * Response holding the user's collected artists; the list starts empty.
 */
package com.aldenor.android.net.mymusic

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.ArtistInfo

class ArtistListResponse : BaseResponse() {
    var artists: ArrayList<ArtistInfo> = arrayListOf()
}
