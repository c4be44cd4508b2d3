/*
 * A comment list dialog that the hosting page subclasses. The page supplies the action listener,
 * the launch params and the abstract callbacks, and pushes data back through the public setters.
 * The first page loads once, on the first show. More pages are requested when the list is scrolled
 * to the bottom while load-more is enabled and no load is running. Each such request turns
 * load-more off until the page turns it back on with enableLoadMore or ends paging with
 * showLoginPrompt. A target comment id, if set, is scrolled to after a load once it appears, and
 * is then cleared.
 */
package com.aldenor.android.bach.playing.comment

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.bach.design.dialog.BaseDialog
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.entities.TrackInfo
import java.util.LinkedList

/**
 * The comment page's list: the track's comments and replies, their count, the input bar that opens the
 * composer, and the back (opened from RN) or close button. The page behind it answers through the abstract
 * members: loading a page, a comment's replies, the input and the buttons.
 */
abstract class CommentListDialog(context: Context, fromRN: Boolean, view: View) :
    BaseDialog(context, R.style.ImmersionBottomDialogStyle) {
    /** What the page was opened for: a comment's thread (parentId) in the track's comments. */
    class LaunchParams(val replyId: String, val trackId: String, val parentId: String, val contentId: String, val msgType: String)

    /**
     * Read only when the adapter is first created on show, so a subclass may set it in its own
     * constructor.
     */
    abstract val actionListener: CommentAdapter.CommentActionListener
    /**
     * Read only from the show listener, after the subclass is fully constructed.
     */
    abstract val launchParams: LaunchParams?
    abstract fun onLoadComments(loadMore: Boolean)
    abstract fun onBackClick()
    abstract fun onInputClick()
    abstract fun onCloseClick()
    abstract fun loadReplies(parentId: String, groupId: String)

    /** The comment the next one sent answers; null for a new thread. */
    var dialogParams: CommentInfo? = null
    /**
     * Lazy because actionListener is abstract: reading it in this constructor would see a subclass
     * field that is not set yet.
     */
    private val adapter by lazy { CommentAdapter(context, actionListener, LinkedList()) }
    private val list: RecyclerView
    private val input: TextView
    /**
     * Set by the page around its requests; while it is true, scrolling to the end requests
     * nothing.
     */
    private var loading = false
    /**
     * Starts false, so no further page is requested until the page calls enableLoadMore.
     */
    private var loadMoreEnabled = false
    /**
     * Empty means there is no comment to scroll to.
     */
    private var targetCommentId = ""
    /**
     * Guards the first load, because the show listener runs on every show.
     */
    private var shownOnce = false

    init {
        // The content must be set before findViewById can find anything, and the !! fail fast if
        // the layout lacks an id.
        setContentView(R.layout.dialog_comment_list)
        list = findViewById(R.id.rvComments)!!
        input = findViewById(R.id.tvCommentInput)!!
        list.layoutManager = LinearLayoutManager(context)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot move further down, for
                // example when the last item is fully in view.
                if (loadMoreEnabled && !loading && !recyclerView.canScrollVertically(1)) {
                    // Cleared before the request, so further scroll events in the same gesture do
                    // not ask again.
                    loadMoreEnabled = false
                    onLoadComments(true)
                }
            }
        })
        findViewById<View>(R.id.ivCommentBack)!!.apply {
            setVisible(fromRN)
            setOnClickListener { onBackClick() }
        }
        findViewById<View>(R.id.ivCommentClose)!!.apply {
            setVisible(!fromRN)
            setOnClickListener { onCloseClick() }
        }
        input.setOnClickListener {
            // A tap on the bar clears any reply target set earlier with setReplyTarget.
            dialogParams = null
            onInputClick()
        }
        // Cancelling goes through the same path as the close button.
        setOnCancelListener { onCloseClick() }
        // The first page loads once the dialog is on screen, after the page has handed its view model the track.
        setOnShowListener {
            if (!shownOnce) {
                shownOnce = true
                onLoadComments(false)
                // Replies load only when the launch names a parent comment, and the track id is
                // passed as the group id.
                launchParams?.let { if (it.parentId.isNotEmpty()) loadReplies(it.parentId, it.trackId) }
            }
        }
    }

    override fun show() {
        // The adapter is attached on first show, which is also when the lazy adapter and
        // actionListener are first read.
        if (list.adapter == null) list.adapter = adapter
        super.show()
    }

    fun setComments(comments: LinkedList<CommentInfo>) {
        adapter.updateComments(comments)
        // The whole list is redrawn after each update.
        adapter.notifyDataSetChanged()
    }

    fun setReplyComments(sending: ArrayList<CommentInfo>) {
        // Only sets the adapter's sending list; nothing is redrawn here.
        adapter.sendingComments = sending
    }

    /** The list scrolls to the comment the page was opened for, once it is in the list. */
    fun onCommentsLoaded() {
        if (targetCommentId.isEmpty()) return
        // A linear search over the loaded comments. If the comment is not there yet, the id is
        // kept and tried again on the next load.
        val position = adapter.data.indexOfFirst { it.id == targetCommentId }
        if (position >= 0) {
            list.scrollToPosition(position)
            targetCommentId = ""
        }
    }

    fun setTargetCommentId(commentId: String) {
        targetCommentId = commentId
        // The highlight applies at once, while the scroll waits for onCommentsLoaded.
        adapter.setHighlightCommentId(commentId)
    }

    fun onCommentAdded(commentId: String) {
        // An id that is not in the list gives -1, which is clamped to 0 and scrolls to the top.
        list.scrollToPosition(maxOf(0, adapter.data.indexOfFirst { it.id == commentId }))
    }

    fun setCommentCount(count: Int?) {
        // A null count shows as 0.
        findViewById<TextView>(R.id.tvCommentTitle)!!.text = context.getString(R.string.comment_count_title, count ?: 0)
    }

    fun setTrackInfo(info: TrackInfo) {
        findViewById<TextView>(R.id.tvCommentTrack)!!.text = info.name
    }

    fun setLoading(isLoading: Boolean) {
        loading = isLoading
    }

    fun enableLoadMore() {
        loadMoreEnabled = true
        // The login prompt stays hidden while more pages can load.
        findViewById<View>(R.id.tvCommentLoginPrompt)!!.setVisible(false)
    }

    /** No more pages: the footer asks a logged-out user to log in. */
    fun showLoginPrompt() {
        loadMoreEnabled = false
        // Shown only when the user is logged out at the moment of the call.
        findViewById<View>(R.id.tvCommentLoginPrompt)!!.setVisible(!AccountManager.isLoggedIn())
    }

    fun showLocalMusicPlaceholder() {
        adapter.showLocalMusicPlaceholder()
    }

    fun setReplyTarget(target: CommentInfo) {
        // The page sets the target here, while a tap on the input bar clears it.
        dialogParams = target
    }

    /** The composer's text as it is typed stands in the input bar. */
    fun setReplyHint(text: String) {
        input.text = text
    }

    fun setInputEnabled(enabled: Boolean) {
        input.isEnabled = enabled
    }

    fun updateDiggView(item: CommentInfo, likeView: ImageView, countView: TextView) {
        adapter.updateLikeState(item, likeView, countView)
    }

    /** The keyboard covers the input bar while the composer is open. */
    fun onKeyboardShown() {
        input.setVisible(false)
    }

    fun onKeyboardHidden() {
        input.setVisible(true)
    }
}
