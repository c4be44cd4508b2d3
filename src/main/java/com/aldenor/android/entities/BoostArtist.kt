/*
 * Artist entry that nests related artists of the same type and carries selection and loading
 * flags.
 */
package com.aldenor.android.entities

import android.arch.persistence.room.TypeConverters

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.converter.UrlInfoConverter
import com.google.gson.annotations.SerializedName

class BoostArtist : BaseInfo {


    /**
     * Room uses UrlInfoConverter for this field.
     */
    @TypeConverters(value = arrayOf(UrlInfoConverter::class))
    var urlPic = UrlInfo()
    var name = ""
    var id = ""
    /**
     * Gson maps the JSON key related_artists onto this list.
     */
    @SerializedName(value = "related_artists")
    var relatedArtists = arrayListOf<BoostArtist>()
    var isSelected = false
    var hasRelatedLoaded = false

}
