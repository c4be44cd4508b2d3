/*
 * Builds the data-log event for posting a comment or reply through the companion's create, which
 * returns it typed as CommentBaseEvent. create classifies both the new comment and the comment it
 * answers. It also reads the current network type and stores the optional position enum's name.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.comment

import android.net.ConnectivityManager
import com.aldenor.android.bach.common.datalog.paramenum.CommentPositionEnum
import com.aldenor.android.bach.common.datalog.paramenum.CommentType
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.router.GroupType

class CommentPostEvent : CommentBaseEvent() {
    var position: String = ""

    companion object {

        fun create(
            gId: String,
            gType: GroupType,
            createdComment: String,
            rootCommentId: String,
            replyToId: String,
            replyToUser: String,
            replyContent: String,
            commentOwner: String,
            result: String,
            cpe: CommentPositionEnum?
        ): CommentBaseEvent {
            val event = CommentPostEvent()
            event.group_id = gId
            event.group_type = gType
            // A non-empty root or reply-to id makes the new comment a reply; when both are empty
            // it is a comment.
            if (rootCommentId.isNotEmpty() || replyToId.isNotEmpty()) {
                event.comment_type = CommentType.reply.name
            } else {
                event.comment_type = CommentType.comment.name
            }
            // Only a Wi-Fi connection maps to wifi; every other network type is logged as others.
            event.net_type = if(AppContextHolder.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                NetWorkEnum.wifi.name
            } else {
                NetWorkEnum.others.name
            }

            event.on_user_id = replyToUser
            event.comment_id = createdComment
            event.comment = replyContent

            // The target starts as the root id, but a reply-to id takes over. With root "r1" and
            // reply-to "x2", on_comment_id is "x2" and the type is reply. When both are empty,
            // on_comment_type stays at its default.
            var onCommentId = rootCommentId
            if (replyToId.isNotEmpty()) {
                event.on_comment_type = CommentType.reply.name
                onCommentId = replyToId
            }else if (rootCommentId.isNotEmpty()) {
                event.on_comment_type = CommentType.comment.name
            }

            event.on_comment_id = onCommentId
            event.on_user_id = commentOwner
            event.comment_status = result
            // A null position is logged as an empty string.
            event.position = cpe?.name ?: ""

            return event
        }
    }
}
