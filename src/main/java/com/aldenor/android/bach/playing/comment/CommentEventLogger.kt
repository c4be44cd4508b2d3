/*
 * Builds comment-screen analytics events and hands each to the GroupEventReporter with false as
 * the second argument. Every log method creates its event from the caller's arguments, with the
 * group type fixed to Track. It then copies from_group_id, from_group_type, scene, from_page and
 * request_id from one context object returned by getEventData. That context comes from the
 * SceneState on the comment detail page and from the CommentEventDataProvider everywhere else, so
 * the provider must answer getGroupId and getPlayEventData whenever a log method runs.
 */
package com.aldenor.android.bach.playing.comment

import com.aldenor.android.analyse.GroupEventReporter
import com.aldenor.android.analyse.group.StayPageEvent
import com.aldenor.android.bach.common.datalog.datalogevents.comment.CommentDelEvent
import com.aldenor.android.bach.common.datalog.datalogevents.comment.CommentDislikeEvent
import com.aldenor.android.bach.common.datalog.datalogevents.comment.CommentExposeEvent
import com.aldenor.android.bach.common.datalog.datalogevents.comment.CommentLikeEvent
import com.aldenor.android.bach.common.datalog.datalogevents.comment.CommentPostEvent
import com.aldenor.android.bach.common.datalog.datalogevents.comment.ReplyExposeEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.paramenum.CommentPositionEnum
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.SceneState

/**
 * 评论界面的埋点
 */
class CommentEventLogger(private val eventLog: GroupEventReporter, private val sceneState: SceneState, private val commentInfoProvider: CommentEventDataProvider) {

    /**
     * 获取评论区领域埋点的固有信息
     */
    private fun getEventData(): AudioEventData? {
        // Pages are matched by name. On the comment detail page the context is built fresh from
        // the scene state; on any other page the provider's data is used and may be null.
        val data = if (sceneState.page.name == PageRegistry.commentDetailPage.name) {
            getPlayEventData()
        } else {
            // 其它情况，重复用 commentInfoProvider 的埋点信息
            commentInfoProvider.getPlayEventData()
        }

        // from_page 为 trackReco 时，from_group_type 改为 none，from_group_id 置空
        if (data?.from_page == PageRegistry.trackRecoPage) {
            // Example: data whose from_page is the track recommendation page leaves with
            // from_group_type None and from_group_id "", while scene, group_id and request id are
            // unchanged.
            data?.from_group_type = GroupType.None
            data?.from_group_id = ""
        }
        return data
    }

    /**
     * 构造评论详情页的埋点信息
     */
    private fun getPlayEventData(): AudioEventData {
        // Only from_page, scene and group_id are set here. from_page falls back to Page.empty()
        // when the scene state has no previous scene.
        return AudioEventData().apply {
            // 从上一场景过来时的 page
            from_page = sceneState.prev?.page ?: Page.empty()
            scene = sceneState.scene
            group_id = commentInfoProvider.getGroupId()
        }
    }

    /**
     * 删除评论
     * [CommentDelEvent]
     */
    fun logDeleteComment(seletedCommentForDelete: CommentInfo) {
        // Unlike the other log methods, a delete is dropped entirely when getEventData returns
        // null. Its group id comes from the provider, not from an argument.
        getEventData()?.let {
            val commentDeleteEvent = CommentDelEvent.create(commentInfoProvider.getGroupId()
                    ?: return, GroupType.Track, seletedCommentForDelete)
            commentDeleteEvent.from_group_id = it.from_group_id
            commentDeleteEvent.from_group_type = it.from_group_type
            commentDeleteEvent.scene = it.scene
            commentDeleteEvent.from_page = it.from_page
            commentDeleteEvent.request_id = it.requestId
            eventLog.logData(commentDeleteEvent, false)
        }
    }

    /**
     * 评论曝光
     * [CommentExposeEvent]
     */
    fun logCommentExpose(groupId: String, commentId: String, replyId: String, commentInfo: CommentInfo) {
        // Context fields are copied only when getEventData returns data; otherwise the event is
        // still logged with whatever CommentExposeEvent.create filled in.
        val commentExposeEvent = CommentExposeEvent.create(groupId, GroupType.Track, commentId, replyId, commentInfo)
        val data = getEventData()
        if (data != null) {
            commentExposeEvent.from_group_id = data.from_group_id
            commentExposeEvent.from_group_type = data.from_group_type
            commentExposeEvent.scene = data.scene
            commentExposeEvent.from_page = data.from_page
            commentExposeEvent.request_id = data.requestId
        }
        eventLog.logData(commentExposeEvent, false)
    }

    /**
     * 回复的曝光
     * [ReplyExposeEvent]
     */
    fun logReplyExpose(groupId: String, commentId: String, replyId: String, commentInfo: CommentInfo) {
        // Same flow as logCommentExpose, except that a ReplyExposeEvent is built from the same
        // four arguments.
        val replyExposeEvent = ReplyExposeEvent.create(groupId, GroupType.Track, commentId, replyId, commentInfo)

        val data = getEventData()
        if (data != null) {
            replyExposeEvent.from_group_id = data.from_group_id
            replyExposeEvent.from_group_type = data.from_group_type
            replyExposeEvent.scene = data.scene
            replyExposeEvent.from_page = data.from_page
            replyExposeEvent.request_id = data.requestId
        }
        eventLog.logData(replyExposeEvent, false)
    }

    /**
     * 评论发布
     * [CommentPostEvent]
     */
    fun logCommentPublish(result: String, createdComment: String, groupId: String, rootCommentId: String, replyToId: String, replyToUser: String, replyContent: String, commentOwner: String) {
        // The position is always CommentPositionEnum.detail, whichever page getEventData resolves.
        // The result string travels with the reply target, content and owner.
        val commentUpdEvent = CommentPostEvent.create(groupId, GroupType.Track, createdComment, rootCommentId, replyToId, replyToUser, replyContent, commentOwner, result, CommentPositionEnum.detail)
        val data = getEventData()
        if (data != null) {
            commentUpdEvent.from_group_id = data.from_group_id
            commentUpdEvent.from_group_type = data.from_group_type
            commentUpdEvent.scene = data.scene
            commentUpdEvent.from_page = data.from_page
            commentUpdEvent.request_id = data.requestId
        }
        eventLog.logData(commentUpdEvent, false)
    }

    /** A comment liked ([CommentLikeEvent]) with the page's context, as the other events carry it. */
    fun logDigg(groupId: String, commentId: String, replyId: String, commentInfo: CommentInfo) {
        val event = CommentLikeEvent.create(groupId, GroupType.Track, commentId, replyId, commentInfo)
        // A like is logged even when no context is available; it then lacks the five copied
        // fields.
        getEventData()?.let {
            event.from_group_id = it.from_group_id
            event.from_group_type = it.from_group_type
            event.scene = it.scene
            event.from_page = it.from_page
            event.request_id = it.requestId
        }
        eventLog.logData(event, false)
    }

    /** A like taken back ([CommentDislikeEvent]). */
    fun logCancelDigg(groupId: String, commentId: String, replyId: String, commentInfo: CommentInfo) {
        val event = CommentDislikeEvent.create(groupId, GroupType.Track, commentId, replyId, commentInfo)
        getEventData()?.let {
            event.from_group_id = it.from_group_id
            event.from_group_type = it.from_group_type
            event.scene = it.scene
            event.from_page = it.from_page
            event.request_id = it.requestId
        }
        eventLog.logData(event, false)
    }

    /**
     * 离开页面时的停留时长
     * [StayPageEvent]
     */
    fun logStayTime(startTime: Long) {
        val stayPageEvent = StayPageEvent().apply {
            // This is elapsed wall-clock time, so startTime must come from
            // System.currentTimeMillis(). For example, startTime 10_000 and a current time of
            // 25_000 give a stay_time of 15_000 ms.
            stay_time = System.currentTimeMillis() - startTime
        }
        val data = getEventData()
        if (data != null) {
            stayPageEvent.from_group_id = data.from_group_id
            stayPageEvent.from_group_type = data.from_group_type
            stayPageEvent.scene = data.scene
            stayPageEvent.from_page = data.from_page
            stayPageEvent.request_id = data.requestId
        }
        eventLog.logData(stayPageEvent, false)
    }

    /**
     * Supplies the group id, and also the event context for pages other than the comment detail
     * page. getPlayEventData may return null.
     */
    interface CommentEventDataProvider {
        fun getGroupId(): String
        fun getPlayEventData(): AudioEventData?
    }
}
