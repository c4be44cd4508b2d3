/*
 * Room converters that store a QUALITY constant by its enum name and restore it with valueOf.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.enums.QUALITY
import com.bytedance.common.utility.DebugLogger

class QualityConverter {
    @TypeConverter
    fun toQuality(value: String): QUALITY {
        return try {
            QUALITY.valueOf(value)
        } catch (e: Exception) {
            DebugLogger.e("异常数据", e.message)
            QUALITY.higher
        }
    }

    @TypeConverter
    fun fromQuality(value: QUALITY): String {
        return value.name
    }
}
