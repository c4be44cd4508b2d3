/*
 * Response type carrying a posterId, an empty string until set.
 */
package com.aldenor.android.bach.share.net

import com.aldenor.android.common.net.BaseResponse

class LyricsVideoSyncResponse : BaseResponse() {

    var posterId = ""
}
