/*
 * One page of albums with a total count and a String cursor; hasMore can be read anywhere but
 * assigned only inside the class.
 */
package com.aldenor.android.net.mymusic

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.AlbumInfo

class AlbumListResponse : BaseResponse() {
    var hasMore: Boolean = false
        private set

    var totalNum: Int = 0

    var albums: ArrayList<AlbumInfo> = arrayListOf()

    var cursor: String = ""
}
