/*
 * Room converters that keep a UrlInfo as a JSON string column and rebuild it through CommonUtil.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.entities.UrlInfo

class UrlInfoConverter {
    @TypeConverter
    fun toUrlInfo(value: String): UrlInfo {
        // When fromJson returns null, a default UrlInfo() takes its place, so the result is
        // non-null.
        return CommonUtil.instance.fromJson(value, UrlInfo::class.java) ?: UrlInfo()
    }

    @TypeConverter
    fun fromUrlInfo(url: UrlInfo): String {
        return CommonUtil.instance.toJson(url)
    }
}
