/*
 * Holds the fields of a comment-show log event, filled from a CommentInfo by create; subclasses
 * reuse fill and change only event_name.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.comment

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.bach.common.datalog.paramenum.CommentType
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.router.GroupType

/** A comment shown in the list, logged as "comment_show"; the comment or reply it is, as CommentLikeEvent names it. */
open class CommentExposeEvent : BaseEvent() {
    companion object {
        fun create(gId: String, gType: GroupType, commentId: String, replyId: String, targetItem: CommentInfo): CommentExposeEvent =
            CommentExposeEvent().apply { fill(gId, gType, commentId, replyId, targetItem) }
    }

    /**
     * Overridden by ReplyExposeEvent; every field below is shared with it.
     */
    override val event_name: String = "comment_show"
    var comment_type = ""
    var comment_id = ""
    var on_user_id = ""
    var group_id = ""
    var group_type = GroupType.None
    /**
     * fill does not set these; they stay empty and None unless a caller sets them.
     */
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None

    protected fun fill(gId: String, gType: GroupType, commentId: String, replyId: String, item: CommentInfo) {
        group_id = gId
        group_type = gType
        on_user_id = item.user.id
        // type 12 marks a top-level comment, anything else is a reply
        comment_type = if (item.type == 12) CommentType.comment.name else CommentType.reply.name
        // Example: type 12 with commentId c1 and replyId r1 logs comment and c1, while type 13
        // logs reply and r1.
        comment_id = if (item.type == 12) commentId else replyId
    }
}
