/*
 * UserInfo holds a user profile and converts it to and from the db User entity. setData copies a
 * User into this object, and getData builds a new User from these fields. Gender is kept here as a
 * label string and is turned back into a Gender value with Gender.fromLabel. Tags are rebuilt item
 * by item in each direction.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.User
import com.aldenor.android.enums.Gender

class UserInfo() : BaseInfo {
    var shortId: String = ""
    var id: String = ""
    var nickname: String = ""
    var uniqueName: String = ""
    var birthday: String = ""
    var urlAvatar: UrlInfo = UrlInfo()
    var urlBackground: UrlInfo = UrlInfo()
    var gender: String = "unknown"
    var signature: String = ""
    var region: String = ""
    var userSource: UserAccountSource = UserAccountSource.MOBILE
    val tags = ArrayList<UserMusicTag>()
    var stats = UserStats()
    constructor(userId: String, source: UserAccountSource) : this() {
        id = userId
        userSource = source
    }
    override fun getInfoId(): String {
        return id
    }

    /**
     * The avatar and background UrlInfo objects are assigned by reference, so both objects then
     * share them.
     */
    fun setData(user: User) {
        id = user.userId
        shortId = user.shortId
        nickname = user.nickname
        uniqueName = user.uniqueName
        birthday = user.birthday
        urlAvatar = user.avatarUrl
        urlBackground = user.backgroundUrl
        gender = user.gender.label
        signature = user.signature
        region = user.region
        userSource = user.accountSource

        // Only five counters are copied here; the two recent-played album and playlist counts keep
        // their current values.
        stats.countTrackCollection = user.countTrackCollection
        stats.countAlbumCollection = user.countAlbumCollection
        stats.countArtistCollection = user.countArtistCollection
        stats.countPlaylistCollection = user.countPlaylistCollection
        stats.countRecentlyPlayed = user.countRecentlyPlayed

        // Adds one new UserMusicTag for each User tag; the tags list is not cleared first, so each
        // call adds the tags again.
        user.tags.forEach {
            val tag = UserMusicTag()
            tag.id = it.id
            tag.name = it.name
            tags.add(tag)
        }
    }

    fun getData(): User {
        val user = User()
        user.avatarUrl = urlAvatar
        user.backgroundUrl = urlBackground
        user.birthday = birthday
        user.nickname = nickname
        user.uniqueName = uniqueName
        // Turns the label string back into a Gender; the field's default label is "unknown".
        user.gender = Gender.fromLabel(gender)
        user.userId = id
        user.shortId = shortId
        user.region = region
        user.signature = signature
        user.accountSource = userSource
        val tagsData = arrayListOf<User.Tag>()
        tags.forEach {
            tagsData.add(User.Tag(it.id, it.name))
        }
        user.tags = tagsData
        user.applyStats(stats)
        return user
    }
}
