/*
 * Builds a "comment_dislike" analytics event through create. create copies the group id and type,
 * takes on_user_id from the target CommentInfo's user, and uses the target's type to choose which
 * id and comment type to record. create leaves from_group_id and from_group_type at "" and
 * GroupType.None, so callers set them afterwards when needed.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.comment

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.bach.common.datalog.paramenum.CommentType
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.router.GroupType

class CommentDislikeEvent : BaseEvent() {
    companion object {
        fun create(
            gId: String,
            gType: GroupType,
            commentId: String,
            replyId: String,
            targetItem: CommentInfo,
        ): CommentDislikeEvent {
            val event = CommentDislikeEvent()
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

    override val event_name: String = "comment_dislike"

    var on_comment_type = ""

    var on_comment_id = ""

    var on_user_id = ""

    var group_id = ""

    var group_type = GroupType.None

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None
}
