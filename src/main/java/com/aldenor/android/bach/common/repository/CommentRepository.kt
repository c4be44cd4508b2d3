package com.aldenor.android.bach.common.repository

import com.aldenor.android.bach.common.base.BaseRepository
import com.aldenor.android.bach.common.comment.CommentApi
import com.aldenor.android.bach.common.comment.response.CommentListResponse
import com.aldenor.android.bach.common.comment.response.CreateCommentResponse
import com.aldenor.android.bach.common.comment.response.DeleteCommentResponse
import com.aldenor.android.bach.common.comment.response.LikeCommentResponse
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.extensions.observeOnMain
import com.aldenor.android.common.net.ApiFactory
import io.reactivex.q
import java.util.LinkedList
import java.util.UUID

class CommentRepository : BaseRepository() {
    private val commentApi: CommentApi =
        ApiFactory.create(CommentApi::class.java)
    private var pendingComments = LinkedList<CommentInfo>()
    private val pageSize = "20"

    fun createComment(
        groupId: String,
        groupType: String,
        commentInfo: CommentInfo
    ): q<CreateCommentResponse> {
        val content = commentInfo.content
        val belongTo = commentInfo.belongTo
        val replyId = commentInfo.replyTo?.id
        val replyUserId = commentInfo.replyTo?.user?.id
        return commentApi.createComment(
            groupId,
            groupType,
            content,
            belongTo,
            replyId,
            replyUserId,
            UUID.randomUUID().toString()
        ).observeOnMain()
    }

    fun getComments(groupId: String, cursor: String): q<CommentListResponse> {
        return commentApi.getCommentList(groupId, cursor, pageSize).observeOnMain()
    }

    fun deleteComment(commentId: String, replyId: String): q<DeleteCommentResponse> {
        return commentApi.deleteComment(commentId, replyId).observeOnMain()
    }

    fun likeComment(
        commentId: String,
        replyId: String,
        groupId: String,
        type: String
    ): q<LikeCommentResponse> {
        return commentApi.likeComment(commentId, replyId, groupId, type).observeOnMain()
    }

    // Emits the first comment of the detail response
    fun getCommentDetail(id: String, groupId: String): q<CommentInfo?> {
        return commentApi.commentDetail(id, groupId).filter {
            it.comments.isNotEmpty()
        }.map {
            it.comments.firstOrNull()
        }.observeOnMain()
    }
}
