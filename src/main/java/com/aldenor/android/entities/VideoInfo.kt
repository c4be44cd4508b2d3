/*
 * Every field has a default, so a new instance holds no nulls; posterUri starts as an empty
 * UrlInfo.
 */
package com.aldenor.android.entities

/**
 * A vibe's video as the server sends it. type 1 shows the local resource res, types 2 and 3 the
 * poster image.
 */
class VideoInfo {
    var vid: String = ""
    var type: Int = 0
    var res: Int = 0
    var width: Int = 0
    var height: Int = 0
    var duration: Long = 0
    var posterUri: UrlInfo = UrlInfo()
}
