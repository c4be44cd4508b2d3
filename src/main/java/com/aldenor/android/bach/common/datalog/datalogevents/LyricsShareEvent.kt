/*
 * Holds the parameters of one "lyrics_share" analytics event as mutable properties on a BaseEvent
 * subclass, which a caller creates, fills in and passes on. Text fields start empty and enum
 * fields start at GroupType.None or PageType.None, except three that start from companion
 * constants. The companion object gathers the string values the text fields are meant to carry, so
 * callers use shared constants instead of literals.
 */
package com.aldenor.android.bach.common.datalog.datalogevents

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType

class LyricsShareEvent : BaseEvent() {
    override val event_name: String = "lyrics_share"

    /**
     * The from_group pair and the group pair further down are separate; nothing in this class
     * links them, so each pair has to be set on its own.
     */
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None

    var position: PageType = PageType.None

    var status: String = ""

    var content_type: String = ""

    var background_id: String = ""

    var background_type: String = ""

    var background_position: String = ""

    var background_tag: String = ""

    var effect_tag: String = ""

    var effect_position: String = ""

    var lyrics_num: String = ""

    var duration: String = ""

    var share_platform: String = ""

    var group_id: String = ""

    var group_type: GroupType = GroupType.None

    /**
     * Starts as "default" rather than empty, so an event whose choice is never set still carries
     * "default"; callers assign SHARE_CHOICE_CANCELED to record a cancel.
     */
    var sharing_choice: String = SHARE_CHOICE_DEFAULT

    var font_tag: String = ""

    /**
     * font_size and font_align also start from constants, "normal" and "left", rather than from an
     * empty string.
     */
    var font_size: String = FONT_SIZE_NORMAL

    var font_align: String = FONT_ALIGN_LEFT

    companion object {
        const val STATUS_RAW = "raw"
        const val STATUS_EDIT = "edit"
        const val STATUS_CANCELED = "canceled"
        const val STATUS_SUCCESS = "success"
        const val STATUS_FAILED = "failed"

        const val FONT_SIZE_SMALL = "small"
        const val FONT_SIZE_NORMAL = "normal"
        const val FONT_SIZE_BIG = "big"

        const val FONT_ALIGN_LEFT = "left"
        const val FONT_ALIGN_MIDDLE = "middle"
        const val FONT_ALIGN_RIGHT = "right"

        const val BACKGROUND_TYPE_ALBUM = "album"
        const val BACKGROUND_TYPE_RECOMMEND = "recommend"
        const val BACKGROUND_TYPE_LOCAL = "local"
        const val BACKGROUND_YTPE_GIF = "gif"

        const val PLATFORM_INSTAGRAM = "instagram"
        const val PLATFORM_FACEBOOK = "facebook"
        const val PLATFORM_WHATSAPP = "whatsapp"

        const val CONTENT_TYPE_VIDEO = "video"
        const val CONTENT_TYPE_PICTURE = "picture"

        const val SHARE_CHOICE_DEFAULT = "default"
        const val SHARE_CHOICE_CANCELED = "canceled"

        const val POSITION_PLAYING = "playing"
        const val POSITION_LIST = "list"
    }
}
