/*
 * Records a "comment_like" analytics event. create returns a new instance on each call, fills the
 * group pair from its arguments and on_user_id from the target's user, and picks between commentId
 * and replyId by the target's type. The from_group pair stays at its defaults unless the caller
 * sets it after create returns.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.comment

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.bach.common.datalog.paramenum.CommentType
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.router.GroupType

class CommentLikeEvent : BaseEvent() {
    companion object {
        fun create(
            gId: String,
            gType: GroupType,
            commentId: String,
            replyId: String,
            targetItem: CommentInfo
        ): CommentLikeEvent {
            val event = CommentLikeEvent()
            event.group_id = gId
            event.group_type = gType
            event.on_user_id = targetItem.user.id
            // type 12 marks a top-level comment, anything else is a reply
            if (targetItem.type == 12) {
                event.on_comment_type = CommentType.comment.name
                event.on_comment_id = commentId
            } else {
                event.on_comment_type = CommentType.reply.name
                event.on_comment_id = replyId
            }

            return event
        }
    }

    override val event_name: String = "comment_like"

    var on_comment_type = ""

    var on_comment_id = ""

    var on_user_id = ""

    var group_id = ""

    var group_type = GroupType.None

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None
}
