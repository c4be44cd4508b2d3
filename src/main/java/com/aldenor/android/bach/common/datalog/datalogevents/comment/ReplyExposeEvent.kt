/*
 * Has the same fields and fill as CommentExposeEvent; only the event name differs.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.comment

import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.router.GroupType

/** A reply shown under its comment, logged as "reply_show". */
class ReplyExposeEvent : CommentExposeEvent() {
    companion object {
        /**
         * fill still picks comment or reply by item.type, so a type 12 item is logged here with
         * comment_type comment.
         */
        fun create(gId: String, gType: GroupType, commentId: String, replyId: String, targetItem: CommentInfo): ReplyExposeEvent =
            ReplyExposeEvent().apply { fill(gId, gType, commentId, replyId, targetItem) }
    }

    override val event_name: String = "reply_show"
}
