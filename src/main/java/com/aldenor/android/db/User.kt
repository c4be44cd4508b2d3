/*
 * Room row for a user profile, filled from a UserInfo by updateFromUserInfo, which also copies the
 * counters through applyStats. Fields Room cannot store directly go through the nested converters:
 * account source as an int, and tags as a JSON array of Tag. Tag is parcelable, so it can travel
 * in a Parcel, and it compares by id only.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverter
import android.arch.persistence.room.TypeConverters
import android.os.Parcel
import android.os.Parcelable
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.db.converter.GenderConverter
import com.aldenor.android.db.converter.UrlInfoConverter
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.entities.UserAccountSource
import com.aldenor.android.entities.UserInfo
import com.aldenor.android.entities.UserStats
import com.aldenor.android.enums.Gender
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

@Entity(tableName = "user")
class User {
    @PrimaryKey
    @ColumnInfo(name = "uid")
    var userId: String = ""
    var shortId: String = ""
    var nickname: String = ""
    var uniqueName: String = ""
    var birthday: String = ""
    @ColumnInfo(name="countRecentlyPlayed")
    var countRecentlyPlayed: Int = 0
    var countRecentPlayedPlaylists = 0
    var countRecentPlayedAlbums = 0
    var countTrackCollection = 0
    var countAlbumCollection = 0
    var countArtistCollection = 0
    var countPlaylistCollection = 0
    @TypeConverters(UrlInfoConverter::class)
    var avatarUrl: UrlInfo = UrlInfo()
    @TypeConverters(UrlInfoConverter::class)
    var backgroundUrl: UrlInfo = UrlInfo()
    @TypeConverters(GenderConverter::class)
    var gender: Gender = Gender.None
    var signature: String = ""
    var region: String = ""
    @TypeConverters(AccountSourceConverter::class)
    var accountSource: UserAccountSource = UserAccountSource.MOBILE
    /**
     * This TagListConverter is the nested class below, not the one in the converter package,
     * because this file does not import that one.
     */
    @TypeConverters(TagListConverter::class)
    var tags: List<Tag> = listOf()

    /**
     * Room stores neither list, so both start empty after a database load.
     */
    @Ignore
    var pendingTags: ArrayList<PlaylistEntity> = arrayListOf()

    @Ignore
    val extraTags: ArrayList<PlaylistEntity> = arrayListOf()

    /**
     * Copies the seven counters only, so it can refresh counts without touching profile fields.
     */
    fun applyStats(stats: UserStats) {
        countRecentlyPlayed = stats.countRecentlyPlayed
        countRecentPlayedPlaylists = stats.countRecentPlayedPlaylists
        countRecentPlayedAlbums = stats.countRecentPlayedAlbums
        countTrackCollection = stats.countTrackCollection
        countAlbumCollection = stats.countAlbumCollection
        countArtistCollection = stats.countArtistCollection
        countPlaylistCollection = stats.countPlaylistCollection
    }

    fun updateFromUserInfo(userInfo: UserInfo) {
        userId = userInfo.id
        shortId = userInfo.shortId
        nickname = userInfo.nickname
        uniqueName = userInfo.uniqueName
        birthday = userInfo.birthday
        avatarUrl = userInfo.urlAvatar
        backgroundUrl = userInfo.urlBackground
        gender = Gender.from(userInfo.gender)
        signature = userInfo.signature
        region = userInfo.region
        accountSource = userInfo.userSource
        // Only the id and name of each incoming tag are kept, in a new list that replaces the old
        // one.
        tags = userInfo.tags.map {
            Tag(it.id, it.name)
        }
        applyStats(userInfo.stats)
    }

    class AccountSourceConverter {
        @TypeConverter
        fun accountSourceFromInt(value: Int): UserAccountSource {
            // Any value other than 0 reads back as FACEBOOK, so a stored 7 becomes FACEBOOK and is
            // written back as 1.
            return when (value) {
                0 -> UserAccountSource.MOBILE
                else -> UserAccountSource.FACEBOOK
            }
        }

        @TypeConverter
        fun accountSourceToInt(value: UserAccountSource): Int {
            // This when has no else branch, so adding a UserAccountSource value stops this from
            // compiling until that value gets its own number.
            return when (value) {
                UserAccountSource.MOBILE -> 0
                UserAccountSource.FACEBOOK -> 1
            }
        }
    }

    class TagListConverter {
        private val tagType: Type

        init {
            // The TypeToken keeps the ArrayList<Tag> element type that erasure would otherwise
            // lose, so the JSON reader can rebuild Tag objects. It is built once per converter
            // instance.
            tagType = object : TypeToken<ArrayList<Tag>>() {
            }.type
        }

        @TypeConverter
        fun tagsFromJson(value: String): List<Tag> {
            // A null result from fromJson becomes an empty list.
            return CommonUtil.instance.fromJson(value, tagType) as ArrayList<Tag>? ?: ArrayList()
        }

        @TypeConverter
        fun tagsToJson(tags: List<Tag>): String {
            return CommonUtil.instance.toJson(tags)
        }
    }

    class Tag(val id: String, val name: String) : Parcelable {

        /**
         * Reads id and then name, the order writeToParcel writes them, and a null string becomes
         * an empty one.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "") {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Tags with the same id are equal whatever their names, and a non-Tag falls back to
         * identity comparison.
         */
        override fun equals(other: Any?): Boolean {
            if (other is Tag) {
                return this.id == other.id
            }
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }


        /**
         * Android finds a Parcelable's creator through a static field named CREATOR, which this
         * companion's name supplies.
         */
        companion object CREATOR : Parcelable.Creator<Tag> {
            override fun createFromParcel(parcel: Parcel): Tag {
                return Tag(parcel)
            }

            override fun newArray(size: Int): Array<Tag?> {
                return arrayOfNulls(size)
            }
        }

    }
}
