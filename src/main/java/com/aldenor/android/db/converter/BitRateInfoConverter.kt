/*
 * Room type converters that store a BitRateInfo as a JSON text column and rebuild it with the
 * CommonUtil JSON helpers.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.entities.BitRateInfo

class BitRateInfoConverter {
    @TypeConverter
    fun toBitRateInfo(json: String): BitRateInfo {
        // If fromJson yields null, a default BitRateInfo() is returned instead, so the result is
        // non-null.
        return CommonUtil.instance.fromJson(json, BitRateInfo::class.java) ?: BitRateInfo()
    }

    @TypeConverter
    fun fromBitRateInfo(value: BitRateInfo): String {
        return CommonUtil.instance.toJson(value)
    }
}
