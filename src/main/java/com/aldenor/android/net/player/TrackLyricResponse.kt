/*
 * Lyric response holding the lyric text and lyric_t, a string-to-string map that starts empty.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse

class TrackLyricResponse : BaseResponse() {
    var lyric: String = ""
    var lyric_t: HashMap<String, String> = HashMap()
}
