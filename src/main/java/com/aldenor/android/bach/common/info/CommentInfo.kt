/*
 * Holds one comment, or a header, title, placeholder or reply row, for a multi-type list.
 * getItemType reports the row kind from type, which defaults to TYPE_COMMENT, and replies nest
 * through replyComments and replyTo.
 */
package com.aldenor.android.bach.common.info

import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.UserBrief
import com.chad.library.adapter.base.entity.MultiItemEntity
import java.util.LinkedList

class CommentInfo : BaseInfo, MultiItemEntity {
    companion object {
        const val TYPE_HEADER = 10
        const val TYPE_TITLE = 11
        const val TYPE_COMMENT = 12
        const val TYPE_PLACE_HOLDER = 13
        const val TYPE_REPLY = 14
    }

    override fun getInfoId(): String = id

    override fun getItemType(): Int {
        return type
    }

    var id: String = ""
    var content: String = ""
    var replyTo: CommentInfo? = null
    var timeCreated: Long = 0
    var replyComments: LinkedList<CommentInfo> = LinkedList()
    var user: UserBrief = UserBrief()
    var userDigged: Boolean = false
    var belongTo: String = ""
    var countDigged: Int = 0
    var type = TYPE_COMMENT

    /**
     * Only the id is compared, so a lookup by equality such as List.indexOf still finds a comment
     * after its content or counts change.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CommentInfo) {
            return false
        }

        return other.getInfoId() == id
    }
}
