/*
 * Field holder for the group_share event, with typed group and page fields plus String status and
 * share_platform fields. The companion constants supply ready String values, but status and
 * share_platform accept any String, not only these.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class GroupShareEvent : BaseEvent() {

    companion object {
        const val BACKGROUND_TYPE_LOCAL = "local"

        /** 推荐具体的背景 */
        const val BACKGROUND_TYPE_RECOMMEND = "recommend"

        /** 相册中的图片 */
        const val BACKGROUND_TYPE_ALBUM = "album"

        /**
         * Values for share_platform, one per platform named in its comment.
         */
        const val PLATFORM_FACEBOOK = "facebook"
        const val PLATFORM_INSTAGRAM = "instagram"
        const val PLATFORM_WHATSAPP = "whatsapp"

        /**
         * Values for status, which starts empty until one of these or another String is assigned.
         */
        const val STATUS_FAILED = "failed"
        const val STATUS_SUCCESS = "success"
        const val STATUS_CANCELED = "canceled"

        /**
         * Plain String positions, separate from the PageType held by the position field.
         */
        const val POSITION_LIST = "list"
        const val POSITION_PLAYING = "playing"
    }

    var group_id: String = ""

    var group_type: GroupType = GroupType.None

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None

    var position: PageType = PageType.None

    var status: String = ""

    /** 分享平台：facebook、instagram、whatsapp */
    var share_platform: String = ""

    /**
     * group_share
     */
    override val event_name: String = "group_share"

}
