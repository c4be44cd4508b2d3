/*
 * Room converters that store Gender as its label string and parse it back with Gender.fromLabel.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.enums.Gender
import com.bytedance.common.utility.DebugLogger

class GenderConverter {
    @TypeConverter
    fun toGender(value: String): Gender {
        return try {
            Gender.fromLabel(value)
        } catch (e: Exception) {
            DebugLogger.e("异常数据", e.message)
            Gender.None
        }
    }

    @TypeConverter
    fun fromGender(value: Gender): String {
        return value.label
    }
}
