/*
 * Shows the comments for one track in a CommentListDialog laid over an empty, transparent fragment
 * layout, and connects that dialog, a text-input dialog and CommentViewModel. onCreate registers
 * for EventBus. onViewCreated then builds the list dialog, attaches the keyboard watcher, shows
 * the dialog, binds every LiveData and subscribes to logins, in that order. User actions go to the
 * view model: sending, liking, deleting and loading more. Results come back through LiveData
 * observers that update the dialog and log events. PlayerEvent messages and login changes can also
 * switch the track or resend a comment that was held until login.
 */
package com.aldenor.android.bach.playing.comment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.account.ChangeType
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.comment.CommentManager
import com.aldenor.android.bach.common.datalog.datalogevents.PageViewEvent
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.bach.common.datalog.paramenum.HttpRequestResultEnum
import com.aldenor.android.bach.common.db.getAudioEventData
import com.aldenor.android.bach.common.event.PlayerEvent
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.bach.common.repository.AccountRepository
import com.aldenor.android.bach.common.utils.KeyboardWatcher
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.common.widget.CommonDialog
import com.aldenor.android.bach.playing.comment.event.CommentCountChangedEvent
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.user.profile.UserNavigator
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.extensions.observe
import com.aldenor.android.common.extensions.mutate
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.entities.UserBrief
import com.ss.android.messagebus.Subscriber
import com.ss.android.messagebus.ThreadMode
import java.util.UUID

/**
 * The list dialog is a lateinit field, so the keyboard callback, the observers and the actions all
 * need createCommentListDialog to have run first.
 */
class TrackCommentFragment : BaseFragment2(PageRegistry.playingCommentPage) {
    lateinit var commentListDialog: CommentListDialog
    /**
     * Set from the arguments and again from each player track change; when true, input is disabled
     * and the list shows a local-music placeholder instead of loading.
     */
    private var isLocalMusic = false
    private var isPendingSubmit = false
    private var keyboardWatcher: KeyboardWatcher? = null
    /**
     * Holds the dispose call for the login subscription so onDestroyView can end it together with
     * the view.
     */
    private var loginSubscriptionDisposer: (() -> Unit)? = null
    private val localMusicArgKey = "is_local_music"
    val commentViewModel: CommentViewModel by lazy {
        ViewModelProviders.of(this).get(CommentViewModel::class.java)
    }
    /**
     * Built on first use; the group id falls back to an empty string while the view model has no
     * track id.
     */
    val commentEventLogger: CommentEventLogger by lazy {
        CommentEventLogger(getPageTracker(), sceneState, object : CommentEventLogger.CommentEventDataProvider {
            override fun getPlayEventData(): AudioEventData? {
                return buildCurrentAudioEventData()
            }

            override fun getGroupId(): String {
                return commentViewModel.trackId.value ?: ""
            }
        })
    }
    /**
     * Made once per fragment instance and passed into every reply bean; add-comment results whose
     * logSession differs are ignored, so results from other requests are not handled here.
     */
    private val requestId = UUID.randomUUID().toString()
    /**
     * True only when the "origin" argument is present and not empty.
     */
    val fromRN: Boolean by lazy {
        (arguments?.getString("origin") ?: "").isNotEmpty()
    }
    private val userRepository = AccountRepository()
    private var fromSingle = false
    private var startTime: Long = 0
    // The first trackId emission only clears this flag; later emissions reload the comments.
    var shouldRefresh = true
    /**
     * Created lazily with context!!, so it must first be touched while the fragment is attached;
     * it sends text to sendComment and hint changes to updateReplyHint.
     */
    val createCommentDialog: CreateTrackCommentDialog by lazy {
        CreateTrackCommentDialog(context!!, { sendComment(it) }, { updateReplyHint(it) })
    }
    /**
     * A comment written while logged out; retryPendingComment submits it after the next login.
     */
    private var pendingRequest: CommentManager.ReplyBean? = null
    /**
     * When the keyboard hides, the input dialog is reset and dismissed along with the list
     * dialog's own handling.
     */
    private val keyboardCallback = object : KeyboardWatcher.KeyboardCallback {
        override fun onKeyboardShown(height: Int) {
            commentListDialog.onKeyboardShown()
        }

        override fun onKeyboardHidden() {
            commentListDialog.onKeyboardHidden()
            createCommentDialog.resetAndDismiss()
        }
    }
    val actionListener: CommentAdapter.CommentActionListener = object : CommentAdapter.CommentActionListener {
        override fun onReplyClick(targetItem: CommentInfo) {
            commentListDialog.setReplyTarget(targetItem)
            createCommentDialog.show()
            createCommentDialog.setPlaceholder(targetItem.user.nickname)
        }

        // Logged-out users are sent to login and nothing changes. Otherwise the request is sent
        // and the item is changed locally right away. The bean is built before userDigged is
        // flipped. Example: countDigged 5 with userDigged false becomes 6 with true, and a second
        // tap gives 5 again.
        override fun onLikeClick(targetItem: CommentInfo, likeView: ImageView, countView: TextView) {
            if (!AccountManager.isLoggedIn()) {
                navigate(R.id.action_to_login)
                return
            }
            val diggBean = CommentManager.createTrackBean(targetItem, commentViewModel.trackId.value ?: "")
            commentViewModel.diggComment(diggBean.commentId, diggBean.replyId, diggBean.trackId, diggBean.action)
            targetItem.userDigged = !targetItem.userDigged
            if (targetItem.userDigged) {
                commentEventLogger.logDigg(diggBean.trackId, diggBean.commentId, diggBean.replyId, targetItem)
                targetItem.countDigged = targetItem.countDigged + 1
            } else {
                commentEventLogger.logCancelDigg(diggBean.trackId, diggBean.commentId, diggBean.replyId, targetItem)
                targetItem.countDigged = targetItem.countDigged - 1
            }
            commentListDialog.updateDiggView(targetItem, likeView, countView)
        }

        // Closes both dialogs after starting navigation so they do not stay over the profile page.
        override fun onUserClick(user: UserBrief) {
            openUserProfile(user)
            if (commentListDialog.isShowing) {
                commentListDialog.dismiss()
            }
            if (createCommentDialog.isShowing) {
                createCommentDialog.dismiss()
            }
        }

        // The comment is deleted and logged only after the user confirms the dialog.
        override fun onDeleteClick(targetItem: CommentInfo) {
            showDeleteConfirm { onCommentUpdated(targetItem) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy; this is what delivers onPlayerEvent.
        EventBus.register(this)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_empty
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before setupKeyboardHelper and observeViewModel, since both reach
        // commentListDialog.
        createCommentListDialog(view)
        setupKeyboardHelper()
        if (!commentListDialog.isShowing) {
            commentListDialog.show()
        }
        observeViewModel()
        // Only LOGIN changes pass the filter, so logouts and other changes never resend a pending
        // comment.
        val loginSubscription = AccountManager.getUserChangeObservable()
            .filter { it.changeType == ChangeType.LOGIN }
            .subscribe { retryPendingComment() }
        loginSubscriptionDisposer = { loginSubscription.dispose() }
    }

    /**
     * The send is delayed by 300 ms after login; pendingRequest is cleared only when the delayed
     * block runs.
     */
    private fun retryPendingComment() {
        val replyBean = pendingRequest
        if (replyBean != null) {
            MainThreadHandler.postDelayed({
                commentViewModel.addComment(replyBean, replyBean.replyTo)
                pendingRequest = null
            }, 300L)
        }
    }

    override fun isTransparentBackground(): Boolean {
        return true
    }

    override fun onStart() {
        super.onStart()
        recordStartTime()
    }

    /**
     * Clears the input and reports the stay time measured from the last onStart before logging the
     * hide event.
     */
    override fun onPageHide(id: Long) {
        createCommentDialog.resetAndDismiss()
        reportPageDuration()
        getPageTracker().logData(PageViewEvent(PageViewEvent.Stage.hide))
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
    }

    /**
     * Ends the login subscription with the view, so a login after that no longer retries.
     */
    override fun onDestroyView() {
        loginSubscriptionDisposer?.invoke()
        loginSubscriptionDisposer = null
        super.onDestroyView()
    }

    private fun setupKeyboardHelper() {
        // Uses context!!, so this must run while attached.
        keyboardWatcher = KeyboardWatcher(view, context!!)
        keyboardWatcher?.addCallback(keyboardCallback)
    }

    private fun createCommentListDialog(view: View) {
        commentListDialog = object : CommentListDialog(context!!, fromRN, view) {
            override val actionListener: CommentAdapter.CommentActionListener = this@TrackCommentFragment.actionListener
            // Each missing argument becomes an empty string.
            override val launchParams: CommentListDialog.LaunchParams? = CommentListDialog.LaunchParams(
                arguments?.getString("replyId") ?: "",
                arguments?.getString("track_id") ?: "",
                arguments?.getString("parentId") ?: "",
                arguments?.getString("contentId") ?: "",
                arguments?.getString("msg_type") ?: ""
            )

            // Both the first load and paging go through handleSendState, which also decides
            // whether input is enabled.
            override fun onLoadComments(loadMore: Boolean) {
                handleSendState(loadMore)
            }

            override fun onBackClick() {
                postBackPress()
            }

            override fun onInputClick() {
                createCommentDialog.show()
            }

            override fun onCloseClick() {
                postBackPress()
            }

            override fun loadReplies(parentId: String, groupId: String) {
                commentViewModel.loadReplies(parentId, groupId)
            }
        }
        // Dismissing the list dialog releases the keyboard watcher and detaches the callback.
        commentListDialog.setOnDismissListener {
            keyboardWatcher?.release()
            keyboardWatcher?.removeCallback(keyboardCallback)
        }
    }

    /**
     * The track id is put into the view model before observing. LiveData hands its current value
     * to a new observer, so the first callback only clears shouldRefresh; later changes reload
     * page one.
     */
    private fun observeViewModel() {
        val trackId = arguments?.getString("track_id") ?: ""
        arguments?.getString("comment_id")?.let {
            commentListDialog.setTargetCommentId(it)
        }
        isLocalMusic = arguments?.getBoolean(localMusicArgKey) ?: false
        fromSingle = arguments?.getBoolean("from_single") ?: false
        commentViewModel.trackId.value = trackId
        // Switching the scene to the comment detail page also makes onPlayerEvent ignore later
        // track changes.
        if (fromRN) {
            sceneState.page = PageRegistry.commentDetailPage
            val track = Track()
            track.trackId = trackId
            commentViewModel.loadTrackInfo(track)
        }
        shouldRefresh = true
        commentViewModel.trackId.observe(viewLifecycleOwner, Observer<String> {
            if (shouldRefresh) {
                shouldRefresh = false
            } else {
                handleSendState(false)
            }
        })
        // A null loading value counts as not loading; when there is nothing more to page, the
        // dialog shows the login prompt instead of load-more.
        commentViewModel.loadingLiveData.observe(viewLifecycleOwner, Observer<Boolean> { loading ->
            commentListDialog.setLoading(loading ?: false)
            if (commentViewModel.hasMore) {
                commentListDialog.enableLoadMore()
            } else {
                commentListDialog.showLoginPrompt()
            }
        })
        commentViewModel.commentsLiveData.observe(viewLifecycleOwner) { list ->
            commentListDialog.setComments(list)
            if (list.size > 0) {
                commentListDialog.onCommentsLoaded()
            }
        }
        // The new count is broadcast for the current track, with null sent as 0, before the dialog
        // is updated.
        commentViewModel.commentCountLiveData.observe(viewLifecycleOwner) { count ->
            val currentTrackId = commentViewModel.trackId.value
            if (currentTrackId != null) {
                EventBus.post(CommentCountChangedEvent(currentTrackId, count ?: 0))
            }
            commentListDialog.setCommentCount(count)
        }
        commentViewModel.addCommentResultLiveData.observe(viewLifecycleOwner, Observer<CommentViewModel.AddCommentResult> { result ->
            if (result != null) {
                // Drops results made for another requestId.
                if (result.logSession != requestId) {
                    return@Observer
                }
                val commentId: String
                val status: String
                // On failure the comment id is empty and the status is server_exception;
                // createdComment is still read for the logged content.
                if (result.isSuccess) {
                    commentId = result.createdComment.id
                    status = HttpRequestResultEnum.success.name
                    commentListDialog.onCommentAdded(commentId)
                } else {
                    commentId = ""
                    status = HttpRequestResultEnum.server_exception.name
                }
                commentEventLogger.logCommentPublish(status, commentId, result.groupId, result.rootCommentId, result.replyToId, result.replyToUser, result.createdComment.content, result.commentOwner)
            }
        })
        commentViewModel.trackInfoLiveData.observe(viewLifecycleOwner, Observer<TrackInfo> { info ->
            info?.let { commentListDialog.setTrackInfo(it) }
        })
        commentViewModel.replyCommentsLiveData.observe(viewLifecycleOwner, Observer<ArrayList<CommentInfo>> { list ->
            commentListDialog.setReplyComments(list ?: ArrayList())
        })
        // Network errors show a fixed toast. The two notice codes open a dialog, but only while a
        // context exists. Any other code shows its own message, or the generic add-failed text
        // when there is none.
        commentViewModel.errorLiveData.observe(viewLifecycleOwner, Observer<ErrorCode> { code ->
            when (code?.code) {
                ErrorCode.getNetworkError().code -> ToastUtil.showMessage(R.string.common_network_unstable)
                ErrorCode.NOTICE_ERROR.code, ErrorCode.NOTICE_ERROR_ALT.code -> {
                    val ctx = context ?: return@Observer
                    CommonDialog.show(ctx, code?.message)
                }
                else -> ToastUtil.showMessage(code?.message ?: getString(R.string.comment_added_fail))
            }
        })
    }

    /**
     * Hint changes are applied only while the list dialog is visible.
     */
    private fun updateReplyHint(replyHint: String) {
        if (commentListDialog.isShowing) {
            commentListDialog.setReplyHint(replyHint)
        }
    }

    /**
     * Keeps both dialogs' input state the same.
     */
    private fun setInputEnabled(enabled: Boolean) {
        commentListDialog.setInputEnabled(enabled)
        createCommentDialog.setInputEnabled(enabled)
    }

    @Subscriber(mode = ThreadMode.UI)
    fun onPlayerEvent(event: PlayerEvent) {
        // Skipped when detached or on the comment detail page, so a detail view stays on its
        // track.
        if (isAdded && sceneState.page.name != PageRegistry.commentDetailPage.name) {
            updateCommentOnTrackChanged(event.track)
        }
    }

    /**
     * A restricted track clears the list and returns without changing trackId. Otherwise trackId
     * is written only when it differs, and that write fires the observer that reloads. Example:
     * current "a" and event "b" means a reload; "a" again means none. A null track gives "".
     */
    private fun updateCommentOnTrackChanged(track: Track?) {
        isLocalMusic = track?.isRestricted() ?: false
        val trackId = track?.trackId ?: ""
        setScene(trackId, GroupType.Track)
        if (isLocalMusic) {
            commentViewModel.commentsLiveData.mutate { clear() }
            return
        }
        val currentTrackId = commentViewModel.trackId.value
        if ((currentTrackId ?: "") != trackId) {
            commentViewModel.trackId.value = trackId
        }
    }

    fun onCommentUpdated(comment: CommentInfo) {
        commentViewModel.deleteComment(comment)
        commentEventLogger.logDeleteComment(comment)
    }

    /**
     * An empty track id or local music turns input off and skips loading. Otherwise the scene is
     * set and input turned on, then comments are loaded. A load-more request with hasMore false
     * shows the login prompt instead.
     */
    private fun handleSendState(loadMore: Boolean) {
        isPendingSubmit = loadMore
        val trackId = commentViewModel.trackId.value ?: ""
        if (trackId.isEmpty()) {
            setInputEnabled(false)
        } else if (isLocalMusic) {
            setInputEnabled(false)
            commentListDialog.showLocalMusicPlaceholder()
        } else {
            setScene(trackId, GroupType.Track)
            setInputEnabled(true)
            if (loadMore && !commentViewModel.hasMore) {
                commentListDialog.showLoginPrompt()
            } else {
                commentViewModel.loadComments(loadMore, trackId)
            }
        }
    }

    /**
     * Nothing happens when trackId is null or empty; empty text only shows a toast. A logged-out
     * user's bean is kept in pendingRequest, login is opened, and the publish is logged with the
     * login status.
     */
    private fun sendComment(comment: String) {
        val trackId = commentViewModel.trackId.value
        if (trackId != null && trackId.isNotEmpty()) {
            if (comment.isEmpty()) {
                ToastUtil.showMessage(R.string.comment_content_is_empty)
                return
            }
            val replyBean = CommentManager.createReplyBean(requestId, trackId, "0", comment, commentListDialog.dialogParams)
            if (AccountManager.isLoggedIn()) {
                commentViewModel.addComment(replyBean, commentListDialog.dialogParams)
                return
            }
            pendingRequest = replyBean
            navigate(R.id.action_to_login)
            commentEventLogger.logCommentPublish(HttpRequestResultEnum.login.name, "", replyBean.groupId, replyBean.belongTo, replyBean.commentId, replyBean.replyUserId, replyBean.text, replyBean.userId)
        }
    }

    /**
     * Uses context!!, so it must only be called while attached.
     */
    fun showDeleteConfirm(callback: (DialogInterface) -> Unit) {
        val message = getString(R.string.comment_message_delete_comment)
        CommonDialog.show(context!!, message, onConfirm = callback)
    }

    /**
     * Builds a User from the brief, caches it under its id in the repository, and logs the click
     * before navigating.
     */
    fun openUserProfile(brief: UserBrief) {
        val user = User()
        user.userId = brief.id
        user.nickname = brief.nickname
        user.uniqueName = brief.uniqueName
        user.avatarUrl = brief.urlAvatar
        userRepository.cacheUser(user.userId, user)
        getPageTracker().logGroupClick(user.userId, GroupType.User)
        UserNavigator.navigateToUser(user.userId, this)
    }

    /**
     * Picks the single or immersion player from fromSingle. Play data is returned only when that
     * player's current track is the one whose comments are shown, otherwise null.
     */
    private fun buildCurrentAudioEventData(): AudioEventData? {
        val enginePlayerEnum = if (fromSingle) EnginePlayerEnum.SinglePlayer else EnginePlayerEnum.ImmersionPlayer
        val currentTrack = PlayerController.getCurrentTrack(enginePlayerEnum)
        return if (currentTrack != null && currentTrack.trackId == commentViewModel.trackId.value) {
            currentTrack.getAudioEventData()
        } else {
            null
        }
    }

    /**
     * Set on each onStart; reportPageDuration later logs the stay time from this value.
     */
    private fun recordStartTime() {
        startTime = System.currentTimeMillis()
    }

    private fun reportPageDuration() {
        commentEventLogger.logStayTime(startTime)
    }
}
