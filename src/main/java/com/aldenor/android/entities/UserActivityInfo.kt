/*
 * Carries one user activity and maps it onto a db UserActivity, placing each field into one of
 * that entity's slots.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.db.UserActivity

class UserActivityInfo : BaseInfo {
    val id = ""
    val user = UserInfo()
    val contentType = ""
    val texts: List<RichText> = arrayListOf()
    val images: List<UrlInfo> = arrayListOf()
    val videos: List<VideoInfo> = arrayListOf()
    val shareUrl = ""
    val source = ""
    val sourceId = ""
    private var createTime: Long = 0
    override fun getInfoId(): String {
        return super.getInfoId()
    }

    /**
     * Copies one to one: id to activityId2, the user's id to message, contentType to title, and
     * shareUrl, source and sourceId to extra1, extra2 and desc. The lists are assigned by
     * reference.
     */
    fun toUserActivity(): UserActivity {
        val userActivity = UserActivity()
        userActivity.apply {
            activityId2 = id
            message = this@UserActivityInfo.user.id
            userActivity.user.updateFromUserInfo(this@UserActivityInfo.user)
            // createTime is scaled by 1000, so 1700 is stored as 1700000.
            timestamp = createTime * 1000
            title = contentType
            richTexts = texts
            urlInfos = images
            videoInfos = videos
            extra1 = shareUrl
            extra2 = source
            desc = sourceId
        }
        return userActivity
    }

    fun getCreateTime() = createTime
}
