/*
 * Room converters that turn an ArrayList of RecommendReason into JSON text and back through
 * CommonUtil.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.entities.RecommendReason
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class RecommendReasonListConverter {
    /**
     * The TypeToken subclass keeps the full generic type ArrayList<RecommendReason>, so fromJson
     * receives the element type despite erasure.
     */
    class RecommendReasonListType : TypeToken<ArrayList<RecommendReason>>()

    /**
     * The result stays nullable: a null from fromJson passes through as a null list.
     */
    @TypeConverter
    fun toRecommendReasonList(jsonStr: String) =
        CommonUtil.instance.fromJson(jsonStr, RecommendReasonListType().type) as ArrayList<RecommendReason>?

    @TypeConverter
    fun fromRecommendReasonList(recommendReasonList: ArrayList<RecommendReason>) =
        CommonUtil.instance.toJson(recommendReasonList)
}
