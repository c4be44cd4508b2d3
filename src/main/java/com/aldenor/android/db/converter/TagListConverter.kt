/*
 * Room converters that store an ArrayList of String tags as JSON text and parse them back through
 * CommonUtil.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.common.CommonUtil
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class TagListConverter {
    class TagListType : TypeToken<ArrayList<String>>()

    /**
     * The generic Type is built once for each converter instance and reused by every toTagList
     * call.
     */
    private val tagType = TagListType().type

    @TypeConverter
    fun toTagList(value: String): ArrayList<String> {
        var tags = CommonUtil.instance.fromJson(value, tagType) as ArrayList<String>?
        if (tags == null) {
            tags = arrayListOf()
        }
        return tags
    }

    @TypeConverter
    fun fromTagList(tags: ArrayList<String>): String {
        return CommonUtil.instance.toJson(tags)
    }
}
