/*
 * Builds and edits comment data locally, without any server call. createTrackBean and
 * createReplyBean derive request beans from the CommentInfo a user acts on. createCommentInfo
 * turns a ReplyBean plus its new id into a CommentInfo authored by the current user. insertComment
 * and removeComment change a cached LinkedList in place. Type codes tie these together: 12 is a
 * top-level thread, 14 is a reply inside one, and 13 is the placeholder that keeps a list from
 * being empty.
 */
package com.aldenor.android.bach.common.comment

import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.common.info.CommentInfo
import java.util.LinkedList

/**
 *  完成与后台无交互的逻辑
 */
object CommentManager {

    private var defaultText = ""

    /**
     * action is "1" if the user has not dug the item yet and "3" if they have. A thread fills only
     * commentId; a reply puts its own id in replyId and its thread in commentId.
     */
    fun createTrackBean(targetItem: CommentInfo, trackId: String): TrackBean {

        return TrackBean().apply {
            this.trackId = trackId
            action = if(!targetItem.userDigged) {"1"} else { "3" }
            // 12: top-level comment thread
            if (targetItem.type == 12) {
                commentId = targetItem.id
            } else {
                replyId = targetItem.id
                commentId = targetItem.belongTo
            }
        }
    }

    fun createReplyBean(logSession: String, groupId: String, groupType: String, text: String, replyTo:CommentInfo?): ReplyBean {
        return ReplyBean(logSession).also {
            it.groupId = groupId
            it.groupType = groupType
            it.text = text
            it.replyTo = replyTo
            replyTo?.let { replyInfo ->
                when (replyInfo.type) {
                    // top-level comment thread
                    12 -> {
                        it.belongTo = replyInfo.id
                        it.userId = replyInfo.user.id   //  the person this reply send to
                    }
                    // reply inside a thread
                    14 -> {
                        it.text = "@${replyInfo.user.nickname} ${it.text}"
                        it.belongTo = replyInfo.belongTo   //  the conmment id
                        it.replyUserId = replyInfo.user.id
                        it.userId = replyInfo.user.id   //  the person this reply send to
                        it.commentId = replyInfo.id
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Only an empty list gains the type 13 item; a list that already has items is left as is.
     */
    fun ensurePlaceholder(commentList: LinkedList<CommentInfo>) {
        if (commentList.isEmpty()) {
            // 13: placeholder item shown for an empty list
            commentList.addLast(CommentInfo().apply { type = 13 })
        }
    }

    /**
     * An empty belongTo, as createReplyBean leaves it for a new thread, gives type 12; a thread id
     * gives type 14.
     */
    fun createCommentInfo(commentId: String, reply: ReplyBean, replyTo: CommentInfo?): CommentInfo {
        return CommentInfo().apply {
            this.id = commentId
            this.content = reply.text
            this.belongTo = reply.belongTo

            this.replyTo = replyTo
            this.timeCreated = System.currentTimeMillis()
            // 12: thread comment, 14: reply
            this.type = if (reply.belongTo.isEmpty()) 12 else 14

            AccountManager.getCurrentUser().run {
                this@apply.user.nickname = this.nickname
                this@apply.user.urlAvatar = this.avatarUrl
                this@apply.user.id = this.userId
            }
        }
    }

    fun insertComment(cacheCommentList: LinkedList<CommentInfo>, newComment: CommentInfo, replyTo: CommentInfo?): Boolean {
        // An empty cache takes the comment whatever its type and reports success.
        if (cacheCommentList.size == 0) {
            cacheCommentList.add(newComment)
            return true
        }

        when (newComment.type) {
            12 -> {
                // Stops at the first placeholder or thread. A placeholder makes the list hold just
                // the new comment, and a thread gets the new comment inserted before it. Each
                // branch returns right after changing the list, so the loop never continues over
                // it.
                cacheCommentList.forEachIndexed { index, element ->
                    if (element.type == 13) {
                        cacheCommentList.clear()
                        cacheCommentList.add(newComment)
                        ensurePlaceholder(cacheCommentList)
                        return true
                    }
                    if (element.type == 12) {
                        cacheCommentList.add(index, newComment)
                        return true
                    }
                }
                return false
            }
            // The parent thread is replyTo itself if it is a thread, else its belongTo. Only
            // top-level items are searched, and a null replyTo ends in false.
            14 -> replyTo?.let { message ->
                val parentId = if (message.type == 12) message.id else message.belongTo
                if (parentId.isEmpty()) {
                    return false
                }
                return cacheCommentList.firstOrNull {
                    it.id == parentId
                }?.apply {
                    replyComments.addFirst(newComment)
                } != null
            }
            else -> {
            }
        }

        return false
    }

    fun removeComment(cacheCommentList: LinkedList<CommentInfo>, commentId: String): Boolean {
        if(commentId.isEmpty()){
            return false
        }
        val isSuccess = removeCommentRecursively(cacheCommentList, commentId)
        if (cacheCommentList.isEmpty()) {
            ensurePlaceholder(cacheCommentList)
        }
        return isSuccess
    }

    /**
     * Walks depth-first and removes only the first element whose id or belongTo equals commentId.
     * Removing a thread also drops its replyComments, since they live inside that element.
     */
    private fun removeCommentRecursively(list: LinkedList<CommentInfo>, commentId: String): Boolean {
        if (list.isEmpty() || commentId.isEmpty()) {
            return false
        }
        list.iterator().let {
            while (it.hasNext()) {
                it.next().let { next ->
                    if (next.id == commentId || next.belongTo == commentId) {
                        it.remove()
                        return true
                    }
                    if (removeCommentRecursively(next.replyComments, commentId)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    class TrackBean {
        var action = ""
        var trackId = ""
        var commentId = ""
        var replyId = ""
    }

    class ReplyBean(val logSession:String){
        var replyTo:CommentInfo?=null
        var groupId = ""
        var groupType=""
        var belongTo = ""
        var userId = ""
        var commentId = ""
        var replyUserId = ""
        var text = ""
    }
}
