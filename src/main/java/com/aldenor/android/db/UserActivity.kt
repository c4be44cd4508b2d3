/*
 * Room entity for one user activity, keyed by the string activityId2, with its rich text, URL and
 * video lists stored as columns through list type converters. The attached User is held only in
 * memory, so activities loaded from the table carry a new empty User.
 */
package com.aldenor.android.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.aldenor.android.db.converter.RichTextListConverter
import com.aldenor.android.db.converter.UrlInfoListConverter
import com.aldenor.android.db.converter.VideoInfoListConverter
import com.aldenor.android.entities.RichText
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.entities.VideoInfo

@Entity(tableName = "user_activity")
class UserActivity {

    var timestamp: Long = 0

    @PrimaryKey
    var activityId2: String = ""

    var message: String = ""

    @Ignore
    var user: User = User()

    var title: String = ""

    @TypeConverters(RichTextListConverter::class)
    var richTexts: List<RichText> = mutableListOf()
    @TypeConverters(UrlInfoListConverter::class)
    var urlInfos: List<UrlInfo> = mutableListOf()
    @TypeConverters(VideoInfoListConverter::class)
    var videoInfos: List<VideoInfo> = mutableListOf()

    var extra1 = ""

    var extra2 = ""

    var desc = ""

    companion object
}
