/*
 * Holds the comment screen's state: track details, a paged comment list, pending replies and a
 * comment count, each in a holder field that callers observe. loadComments pages through the
 * repository with cursor and hasMore, and loadReplies pins one fetched comment at the top of the
 * list, which a later non-refresh load keeps at index 0. addComment is optimistic: it inserts a
 * placeholder comment and bumps the count, then rolls both back if the server call fails or
 * returns an empty id. deleteComment and diggComment forward to CommentRepository, and only
 * deleteComment changes local state.
 */
package com.aldenor.android.bach.playing.comment

import android.annotation.SuppressLint
import android.arch.lifecycle.j
import android.arch.lifecycle.ViewModel
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.comment.CommentManager
import com.aldenor.android.bach.common.comment.CommentManager.ReplyBean
import com.aldenor.android.bach.common.datalog.paramenum.HttpRequestResultEnum
import com.aldenor.android.bach.common.db.toTrackInfo
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.bach.common.repository.CommentRepository
import com.aldenor.android.bach.common.repository.TrackRepository
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.arch.RequestObserver
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.extensions.reduce
import com.aldenor.android.common.extensions.withValue
import com.aldenor.android.db.Track
import com.aldenor.android.entities.TrackInfo
import io.reactivex.disposables.a
import io.reactivex.functions.Action
import io.reactivex.functions.Predicate
import java.util.ArrayList
import java.util.LinkedList

class CommentViewModel : ViewModel() {
    val trackId = j<String>()
    val messageLiveData = j<String>()
    val trackInfoLiveData = j<TrackInfo>()
    val loadingLiveData = j<Boolean>()
    val errorLiveData = j<ErrorCode>()
    val commentsLiveData = j<LinkedList<CommentInfo>>().withValue(LinkedList())
    val replyCommentsLiveData = j<ArrayList<CommentInfo>>().withValue(arrayListOf())
    val addCommentResultLiveData = j<AddCommentResult>()
    val commentCountLiveData = j<Int?>().withValue(0)

    /**
     * Each response overwrites cursor and hasMore, and the next getComments call sends this
     * cursor, so pages are fetched in sequence.
     */
    private var cursor = ""
    var hasMore = true
    /**
     * Set only by loadReplies, and kept at index 0 whenever loadComments rebuilds the list.
     */
    private var topComment: CommentInfo? = null
    private val commentRepository = CommentRepository()
    private val disposables = a()
    private val trackRepository = TrackRepository()

    /**
     * A null track does nothing, and a null result or error code from the request is ignored
     * without touching trackInfoLiveData.
     */
    fun loadTrackInfo(track: Track?) {
        track?.let {
            trackRepository.fetchTrackDetail(it, "", "").addObserver(object : RequestObserver<Track>() {
                override fun onResult(track: Track?, message: ErrorCode) {
                    track?.let {
                        trackInfoLiveData.a(it.toTrackInfo())
                    }
                }
            })
        }
    }

    /**
     * With refresh false the paging state resets and the list is rebuilt from this page; with
     * refresh true the page is appended to what is already there.
     */
    fun loadComments(refresh: Boolean, trackId: String) {
        if (!refresh) {
            cursor = ""
            hasMore = true
        }
        // Held subscriptions are cleared only when a load is already flagged as running, before
        // the new request is added.
        if (loadingLiveData.value == true) {
            disposables.clear()
        }
        val subscribe = commentRepository.getComments(trackId, cursor)
            .doOnSubscribe { loadingLiveData.a(true) }
            .doFinally(Action { loadingLiveData.a(false) })
            .subscribe({
                cursor = it.cursor
                hasMore = it.hasMore

                // The server's count replaces any locally adjusted count on every page.
                commentCountLiveData.postValue(it.count)

                commentsLiveData.mutate {
                    if (!refresh) {
                        clear()
                        // Example: with topComment id c7 and a page of [c3, c7, c9], the copy of
                        // c7 is dropped from the page, and the list becomes [c7, c3, c9].
                        topComment?.let { pc ->
                            it.comments.removeAll {
                                it.id == pc.id
                            }
                            add(0, pc)
                        }
                    }
                    // Comments already present by contains are skipped, so overlapping pages add
                    // no duplicates.
                    it.comments.forEach { commentInfo ->
                        if (!this.contains(commentInfo)) {
                            this.add(commentInfo)
                        }
                    }
                }
            }, { loadingLiveData.a(false) }, {})
        disposables.a(subscribe)
    }

    @SuppressLint("CheckResult")
    fun addComment(replyBean: ReplyBean, replyTo: CommentInfo?) {
        // "pending_id" stays until the server returns the id of the created comment
        val newCreatedComment =
            CommentManager.createCommentInfo("pending_id", replyBean, replyTo)

        // The placeholder appears in the list at once, placed by CommentManager relative to
        // replyTo.
        commentsLiveData.mutate {
            CommentManager.insertComment(this, newCreatedComment, replyTo)
        }
        // replyCommentsLiveData holds only comments still waiting for a server answer; every
        // outcome below removes the placeholder again.
        replyCommentsLiveData.mutate {
            add(newCreatedComment)
        }

        // Only top-level comments change the count, and each rollback below applies the same
        // replyTo == null test.
        if (replyTo == null) {
            commentCountLiveData.reduce {
                it?.plus(1)
            }
        }
        commentRepository.createComment(replyBean.groupId, replyBean.groupType, newCreatedComment)
            .subscribe({
                // The id is overwritten before the empty check, so the failure result carries the
                // server's value too.
                newCreatedComment.id = it.createdComment
                replyCommentsLiveData.mutate {
                    remove(newCreatedComment)
                }
                // An empty created id counts as a server failure; the comment is taken out of
                // commentsLiveData and the count is rolled back.
                if (it.createdComment.isEmpty()) {
                    commentsLiveData.mutate {
                        remove(newCreatedComment)
                    }
                    replyTo ?: commentCountLiveData.reduce {
                        it?.minus(1)
                    }
                    addCommentResultLiveData.a(
                        AddCommentResult(
                            logSession = replyBean.logSession,
                            createdComment = newCreatedComment,
                            isSuccess = false,
                            result = HttpRequestResultEnum.server_exception.name,
                            groupId = replyBean.groupId,
                            rootCommentId = replyBean.belongTo,
                            replyToId = replyBean.commentId,
                            replyToUser = replyBean.replyUserId,
                            commentOwner = replyBean.userId
                        )
                    )
                } else {
                    // On success the placeholder stays in commentsLiveData, now with its server
                    // id.
                    addCommentResultLiveData.a(
                        AddCommentResult(
                            logSession = replyBean.logSession,
                            createdComment = newCreatedComment,
                            isSuccess = true,
                            result = HttpRequestResultEnum.success.name,
                            groupId = replyBean.groupId,
                            rootCommentId = replyBean.belongTo,
                            replyToId = replyBean.commentId,
                            replyToUser = replyBean.replyUserId,
                            commentOwner = replyBean.userId
                        )
                    )
                }
            }, {
                // This branch reports no_network for any thrown error, unlike the server_exception
                // reported for an empty id.
                errorLiveData.a(ErrorCode.fromThrowable(it))
                replyCommentsLiveData.mutate {
                    remove(newCreatedComment)
                }
                replyTo ?: commentCountLiveData.reduce {
                    it?.minus(1)
                }
                // On a request error the optimistic comment is taken out again, as in the
                // empty-id case.
                commentsLiveData.mutate {
                    remove(newCreatedComment)
                }

                addCommentResultLiveData.a(
                    AddCommentResult(
                        logSession = replyBean.logSession,
                        createdComment = newCreatedComment,
                        isSuccess = false,
                        result = HttpRequestResultEnum.no_network.name,
                        groupId = replyBean.groupId,
                        rootCommentId = replyBean.belongTo,
                        replyToId = replyBean.commentId,
                        replyToUser = replyBean.replyUserId,
                        commentOwner = replyBean.userId
                    )
                )
            })
    }

    fun deleteComment(comment: CommentInfo) {
        // Type 12 comments are deleted by their own id and are counted in commentCountLiveData
        val groupId = if (comment.type == 12) comment.id else comment.belongTo
        val commentId = if (comment.type == 12) "" else comment.id
        commentRepository.deleteComment(groupId, commentId).subscribe({
            commentsLiveData.mutate {
                // Removal uses the deletedComment returned by the server, not the comment passed
                // in, and the list is left unchanged on failure.
                CommentManager.removeComment(this, it.deletedComment)
            }

            if (comment.type == 12) {
                commentCountLiveData.reduce {
                    it?.minus(1)
                }
            }
        }, {
            ToastUtil.showMessage(R.string.comment_delete_failed)
        })
    }


    /**
     * Both outcomes are ignored, so no local list or count reflects the like.
     */
    fun diggComment(commentId: String, replyId: String, groupId: String, type: String) {
        commentRepository.likeComment(commentId, replyId, groupId, type).subscribe({}, {})
    }

    /**
     * An empty parentId returns early without a request, so topComment stays as it was.
     */
    fun loadReplies(parentId: String, groupId: String) {
        if (parentId.isEmpty()) return
        commentRepository.getCommentDetail(parentId, groupId)
            .filter(Predicate<CommentInfo?> { true })
            .subscribe({
                // Storing the comment here lets later loadComments calls keep it pinned.
                topComment = it
                // Any existing copy with the same id is removed first, so the pinned comment
                // appears once, at index 0.
                commentsLiveData.mutate {
                    this.removeAll { c ->
                        c.id == topComment!!.id
                    }
                    this.add(0, topComment!!)
                }
            }, {})
    }


    /**
     * Built from the ReplyBean and the placeholder comment for every addComment outcome, so
     * observers of addCommentResultLiveData see success or failure with the same identifying
     * fields.
     */
    class AddCommentResult(
        val logSession: String,
        val createdComment: CommentInfo,
        val isSuccess: Boolean,
        result: String,
        val groupId: String,
        val rootCommentId: String,
        val replyToId: String,
        val replyToUser: String,
        val commentOwner: String
    )
}
