/*
 * Room calls the to- functions when reading a column and the from- functions when writing it, so
 * each pair must stay inverse for a list to read back equal. The three converters share one shape
 * and differ only in their element type.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.entities.RichText
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.entities.VideoInfo
import com.google.gson.reflect.TypeToken

/**
 * UserActivity's lists, each stored in one column as a JSON array; a null parse gives an empty list.
 */
class RichTextListConverter {
    /**
     * The anonymous TypeToken subclass keeps the List's element type, which erasure would
     * otherwise lose; it is built once per converter instance.
     */
    private val type = object : TypeToken<List<RichText>>() {}.type

    @TypeConverter
    fun toRichTextList(value: String): List<RichText> = CommonUtil.fromJson(value, type) ?: listOf()

    @TypeConverter
    fun fromRichTextList(list: List<RichText>): String = CommonUtil.toJson(list)
}

class UrlInfoListConverter {
    private val type = object : TypeToken<List<UrlInfo>>() {}.type

    @TypeConverter
    fun toUrlInfoList(value: String): List<UrlInfo> = CommonUtil.fromJson(value, type) ?: listOf()

    @TypeConverter
    fun fromUrlInfoList(list: List<UrlInfo>): String = CommonUtil.toJson(list)
}

class VideoInfoListConverter {
    private val type = object : TypeToken<List<VideoInfo>>() {}.type

    @TypeConverter
    fun toVideoInfoList(value: String): List<VideoInfo> = CommonUtil.fromJson(value, type) ?: listOf()

    @TypeConverter
    fun fromVideoInfoList(list: List<VideoInfo>): String = CommonUtil.toJson(list)
}
