/*
 * Describes the data-log event "comment_del" for deleting a comment. The companion's create builds
 * it from the group and a CommentInfo. create copies the group, the comment id and its author's
 * id, and sets comment_type from the comment's numeric type. The from_group fields keep their
 * empty or None defaults until a caller sets them.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.comment

import com.aldenor.android.analyse.BaseEvent
import com.aldenor.android.bach.common.datalog.paramenum.CommentType
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.router.GroupType

class CommentDelEvent : BaseEvent() {
    override val event_name: String
        get() = "comment_del"

    var comment_type: String = ""

    var comment_id: String = ""

    var on_user_id: String = ""

    var group_id: String = ""

    var group_type: GroupType = GroupType.None

    var from_group_id: String = ""

    var from_group_type: GroupType = GroupType.None

    companion object {

        fun create(
            gId: String,
            gType: GroupType,
            targetItem: CommentInfo
        ): CommentDelEvent {
            val event = CommentDelEvent()
            event.group_id = gId
            event.group_type = gType
            // on_user_id is the author of the deleted comment, read from targetItem.user.
            event.on_user_id = targetItem.user.id
            event.comment_id = targetItem.id
            // type 12 marks a top-level comment, anything else is a reply
            if (targetItem.type == 12) {
                event.comment_type = CommentType.comment.name
            } else {
                event.comment_type = CommentType.reply.name
            }

            return event
        }
    }
}
