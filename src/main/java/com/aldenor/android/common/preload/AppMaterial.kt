/*
 * Holds one material entry and turns its JSON payload string into a typed object on first access.
 * Only the static_resource type is parsed, into StaticResource. Every other type, and any payload
 * Gson throws on, yields a plain Any.
 */
package com.aldenor.android.common.preload

import com.aldenor.android.common.BaseInfo
import com.google.gson.Gson

class AppMaterial : BaseInfo {

    companion object {
        const val TYPE_STATIC_RESOURCE = "static_resource"
        const val TYPE_LYRIC_POSTER_STYLE = "lyric_poster_style"
        // 图片
        const val TYPE_LYRIC_POSTER_IMAGE = "lyric_poster_image"
        // 视频
        const val TYPE_LYRIC_POSTER_VIDEO = "lyric_poster_video"
    }

    val id: String = ""

    val type: String = ""

    val groupKey: String = ""

    val payload: String = ""

    /**
     * Because it is lazy, parsing happens once per instance, even if it is read often.
     */
    val payloadObj: Any by lazy {
        when (type) {
            // 根据type 选择hold那种资源
            TYPE_STATIC_RESOURCE -> {
                try {
                    Gson().fromJson(payload, StaticResource::class.java)
                } catch (e: Exception) {
                    Any()
                }
            }
            else -> Any()
        }
    }
}
