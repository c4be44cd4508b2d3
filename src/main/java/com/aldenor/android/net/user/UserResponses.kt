/*
 * Holds the user calls' answers that carry image urls or music tags, each starting as an empty
 * list or a blank UrlInfo.
 */
package com.aldenor.android.net.user

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.UrlInfo
import com.aldenor.android.entities.UserMusicTag

class TrackImagesResponse : BaseResponse() {
    var track_image_urls: ArrayList<UrlInfo> = arrayListOf()
}

class MusicTagsResponse : BaseResponse() {
    var tags: ArrayList<UserMusicTag> = arrayListOf()
}

class RecommendImagesResponse : BaseResponse() {
    var imageUrls: ArrayList<UrlInfo> = arrayListOf()
}

/** The id of the user changed and the image urls the server made from uploaded pictures. */
class UpdateUserInfoResponse : BaseResponse() {
    /**
     * Empty until the answer fills it; it is a String here, while SignUpResponse's id is a Long.
     */
    var updatedUserId: String = ""
    var avatarUrl: UrlInfo = UrlInfo()
    var bgImageUrl: UrlInfo = UrlInfo()
}
