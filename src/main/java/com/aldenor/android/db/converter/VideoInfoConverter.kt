/*
 * Room converters that serialize a VideoInfo to JSON text and deserialize it back through
 * CommonUtil.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.entities.VideoInfo

class VideoInfoConverter {
    @TypeConverter
    fun toVideoInfo(value: String): VideoInfo {
        // A null from fromJson is replaced with a default VideoInfo(), so the column never reads
        // as null.
        return CommonUtil.instance.fromJson(value, VideoInfo::class.java) ?: VideoInfo()
    }

    @TypeConverter
    fun fromVideoInfo(url: VideoInfo): String {
        return CommonUtil.instance.toJson(url)
    }
}
