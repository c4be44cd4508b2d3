/*
 * Describes one preloadable file taken from a material payload. Its mime type, url and name come
 * from JSON, while preloadStatus and localPath change during download. AppMaterialManager moves
 * the status to COMPLETE or FAILED, and isComplete checks for the success state.
 */
package com.aldenor.android.common.preload

import com.aldenor.android.entities.UrlInfo
import com.google.gson.annotations.SerializedName

class StaticResource {
    companion object {
        // 通过mimeType区分预加载类型
        const val MIME_TYPE_FONT = "font"
        const val MIME_TYPE_IMAGE = "image"
        const val MIME_TYPE_VIDEO = "video"
        const val MIME_YTEP_TRACK = "track"

        const val PRELOAD_STATUS_INIT = 0
        const val PRELOAD_STATUS_DOWNLOADING = 1
        const val PRELOAD_STATUS_COMPLETE = 2
        const val PRELOAD_STATUS_FAILED = 3
    }

    val id: String = ""
    @SerializedName("mime_type") val mimeType: String = ""
    @SerializedName("url") val url: UrlInfo = UrlInfo()
    @SerializedName("name") val name: String = ""
    // 预加载状态
    var preloadStatus: Int = PRELOAD_STATUS_INIT
    // 本地静态图片、视频地址
    var localPath: String = ""

    fun isComplete() = preloadStatus == PRELOAD_STATUS_COMPLETE
}
