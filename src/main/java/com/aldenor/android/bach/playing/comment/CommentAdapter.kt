package com.aldenor.android.bach.playing.comment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.info.CommentInfo
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.common.utils.TimeFormatter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.entities.UserBrief
import com.chad.library.adapter.base.b_2
import com.chad.library.adapter.base.c_2
import java.util.LinkedList
import kotlin.properties.Delegates

/**
 * RecyclerView adapter for the comment list: top-level comments with their replies
 * flattened beneath them, plus empty-state placeholder rows.
 */
class CommentAdapter(
        private val context: Context,
        val commentActionListener: CommentActionListener,
        originalComments: LinkedList<CommentInfo>
) : b_2<CommentInfo, c_2>(flattenComments(originalComments)) {
    companion object {
        /**
         * Flattens the hierarchical comment structure into a linear list for RecyclerView.
         *
         * This method:
         * - Keeps each top-level comment followed by its replies
         * - Sets `type` to 14 (reply row) for the replies
         * - Sets `belongTo` to link replies to their parent comment
         * - Filters out replies that have empty user IDs
         *
         * @param commentList The hierarchical list of comments with nested replies
         * @return A flat LinkedList of all comments suitable for RecyclerView display
         */
        fun flattenComments(commentList: LinkedList<CommentInfo>): LinkedList<CommentInfo> {
            val result = LinkedList<CommentInfo>()
            for (commentInfo in commentList) {
                result.add(commentInfo)
                // Replies with an empty user id are dropped and never reach the list.
                commentInfo.replyComments.filter { it.user.id.isNotEmpty() }.forEach { subComment ->
                    subComment.belongTo = commentInfo.id
                    // The type is rewritten to 14 on the reply objects themselves, so the nested
                    // comments inside the source list are also changed.
                    subComment.type = 14
                    result.add(subComment)
                }
            }
            return result
        }
    }

    private val likedTextColor = context.resources.getColor(R.color.color_set_c1)
    private val normalTextColor = context.resources.getColor(android.R.color.white)
    private val linkColor = context.resources.getColor(R.color.common_transparent_60)
    private val expandedCommentIds = HashSet<String>()
    private val expandText: CharSequence = context.getText(R.string.comment_content_expend_more)
    private val ellipsis = "... "
    private val maxLines = 3

    /** Comments whose send request is still in flight; any change refreshes the whole list. */
    var sendingComments: ArrayList<CommentInfo> by Delegates.observable(
            arrayListOf<CommentInfo>(), { _, _, _ -> notifyDataSetChanged() }
    )

    private var highlightCommentId: String = ""
    private var hasHighlighted: Boolean = false
    /** Background drawable captured in the onBind when [highlightCommentId] matches,
     *  so the highlight can be un-set after 3 seconds by restoring this reference. */
    private var originalBackground: Drawable? = null
    private var noCommentView: TextView? = null
    private var placeHolderView: View? = null

    init {
        // 12: top-level comment, 14: reply, 13: no comments, 15: local music
        this.a(12, R.layout.immersion_comment_list_main_item)
        this.a(14, R.layout.immersion_comment_list_sub_item)
        this.a(13, R.layout.immersion_comment_view_no_comment)
        this.a(15, R.layout.immersion_comment_view_no_comment)
    }

    override fun a(helper: c_2?, info: CommentInfo?) {
        if (helper == null) return
        when (helper.itemViewType) {
            // Top-level comment row
            12 -> {
                val commentInfo = info ?: return
                // Divider at 20 % alpha for all rows except the very first
                helper.a<View>(R.id.divider)?.let { divider ->
                    if (n.indexOf(commentInfo) == 0) {
                        divider.visibility = View.GONE
                    } else {
                        divider.alpha = 0.2f
                        divider.visibility = View.VISIBLE
                    }
                }
                bindCommentItem(commentInfo, helper,
                        ivUserId = R.id.ivUser,
                        tvNameId = R.id.tvName,
                        tvContentId = R.id.tvContent,
                        ivLikeId = R.id.ivLike,
                        tvCountLikeId = R.id.tvCountLike,
                        llLikeId = R.id.llLike,
                        tvTimeId = R.id.tvTime,
                        replyBtnId = R.id.replyCommentButton,
                        deleteBtnId = R.id.deleteCommentButton,
                        sendingProgressId = R.id.sendingProgress)
            }
            // Reply row
            14 -> {
                val commentInfo = info ?: return
                bindCommentItem(commentInfo, helper,
                        ivUserId = R.id.ivReplyUser,
                        tvNameId = R.id.tvReplyName,
                        tvContentId = R.id.tvReplyContent,
                        ivLikeId = R.id.ivReplyLike,
                        tvCountLikeId = R.id.tvReplyCount,
                        llLikeId = R.id.llReplyLike,
                        tvTimeId = R.id.tvReplyTime,
                        replyBtnId = R.id.subReplyCommentbutton,
                        deleteBtnId = R.id.subDeleteCommentbutton,
                        sendingProgressId = R.id.subSendingProgress)
            }
            // Placeholder rows (no comments / local music) share the no-comment layout
            13, 15 -> {
                // The placeholder views are stored in fields so setPlaceHolderVisible can reach
                // them later. Only the most recently bound placeholder row is kept.
                placeHolderView = helper.a(R.id.placeHolder)
                placeHolderView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppContextHolder.dp2px(100f))
                noCommentView = helper.a(R.id.tvNoComment)
                noCommentView?.apply {
                    text = if (helper.itemViewType == 13) {
                        this@CommentAdapter.context.getString(R.string.comment_no_comment_text)
                    } else {
                        // For the local-music row the placeholder view is made visible, because
                        // setPlaceHolderVisible inverts its argument.
                        setPlaceHolderVisible(false)
                        this@CommentAdapter.context.getString(R.string.comment_local_music)
                    }
                }
            }
        }
    }

    /**
     * Shared binding logic for main and sub comment items.
     */
    private fun bindCommentItem(
            info: CommentInfo,
            helper: c_2,
            ivUserId: Int, tvNameId: Int, tvContentId: Int,
            ivLikeId: Int, tvCountLikeId: Int, llLikeId: Int,
            tvTimeId: Int, replyBtnId: Int, deleteBtnId: Int, sendingProgressId: Int
    ) {
        val ivLike: ImageView = helper.a(ivLikeId)
        val tvCount: TextView = helper.a(tvCountLikeId)
        val llLike: View = helper.a(llLikeId)
        val sendingProgress: View = helper.a(sendingProgressId)
        val btnReply: View? = helper.a(replyBtnId)
        val tvContent: TextView? = helper.a(tvContentId)

        // Highlight target comment
        val shouldHighlight = info.id == highlightCommentId
        // hasHighlighted makes the highlight fire only on the first bind of the target comment.
        // Later scrolls back to it are not highlighted again.
        if (shouldHighlight && !hasHighlighted) {
            // The background is captured before the tint so that the delayed runnable can restore
            // it 3000 ms later.
            originalBackground = helper.itemView.background
            helper.itemView.setBackgroundColor(Color.parseColor("#0FFFFFFF"))
            MainThreadHandler.postDelayed(Runnable {
                // This restores the background on whichever row the view holder is showing after 3
                // seconds, which may no longer be the highlighted comment if the view was
                // recycled.
                helper.itemView.background = originalBackground
            }, 3000)
            hasHighlighted = true
        }

        helper.a<AsyncImageView>(ivUserId)?.apply {
            setUrl(info.user.urlAvatar.getImgUrl(this))
            setOnClickListener {
                commentActionListener.onUserClick(info.user)
            }
        }
        helper.a<TextView>(tvNameId)?.text = info.user.nickname
        helper.a<TextView>(tvTimeId)?.let {
            it.text = TimeFormatter.getTimeAgo(info.timeCreated, it.context.resources)
        }
        if(tvContent != null) {
            tvContent.text = info.content
            // The span's onClick reads the comment back from the view tag. It has to be the
            // comment bound most recently, because recycled views are re-tagged on every bind.
            tvContent.tag = info // store info for expand span click

            if (!expandedCommentIds.contains(info.id)) {
                // Line count is only known once the view is laid out, so the check runs in the
                // next pre-draw pass rather than at bind time.
                tvContent.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        val tv = tvContent
                        if (tv.lineCount > maxLines) {
                            ellipsizeText(tv)
                        } else {
                            // Content that fits in three lines is recorded as expanded, so later
                            // binds of the same id skip the pre-draw check.
                            expandedCommentIds.add(info.id)
                        }
                        tvContent.viewTreeObserver?.removeOnPreDrawListener(this)
                        // Returning false cancels this frame so the shortened text is drawn in the
                        // next pass instead of the full text flashing first. The listener is
                        // removed before returning, so this runs once per bind.
                        return false
                    }

                })
            }
        }

        updateLikeState(info, ivLike, tvCount)
        llLike.setOnClickListener { commentActionListener.onLikeClick(info, ivLike, tvCount) }
        // While a comment is still sending, liking is disabled and the reply and delete buttons
        // are hidden. Only the progress view stays visible.
        llLike.isEnabled = !isSending(info)

        // Reply button
        btnReply?.setOnClickListener { commentActionListener.onReplyClick(info) }
        btnReply?.setVisible(!isSending(info))

        // Delete button
        val deleteBtn = helper.a<View>(deleteBtnId)
        deleteBtn.setOnClickListener { commentActionListener.onDeleteClick(info) }
        deleteBtn.setVisible(isOwnComment(info) && !isSending(info))

        // Sending progress
        sendingProgress.setVisible(isSending(info))
    }
    /** Sets the like icon and count text based on whether the comment is
     *  currently being sent (grey icon) or already liked (red icon + accent text). */
    fun updateLikeState(item: CommentInfo, ivLike: ImageView, tvCount: TextView) {
        if (isSending(item)) {
            ivLike.setBackgroundResource(R.drawable.comment_like_grey)
        } else if (item.userDigged) {
            ivLike.setBackgroundResource(R.drawable.comment_like_red)
            tvCount.setTextColor(likedTextColor)
        } else {
            ivLike.setBackgroundResource(R.drawable.comment_like_white)
            tvCount.setTextColor(normalTextColor)
        }

        // A zero count shows empty text. Negative counts also end up empty, through formatCount.
        if (item.countDigged == 0) {
            tvCount.text = ""
        } else {
            tvCount.text = formatCount(item.countDigged)
        }
    }
    private fun formatCount(count: Int): String {
        val n = count.toFloat()
        if (n <= 0) return ""
        if (n < 1000) return count.toString()
        // Counts from 1000 to 999999 use "K" with one decimal, for example 1500 becomes "1.5 K".
        // Larger counts use "M", for example 2500000 becomes "2.5 M". Rounding can show "1000.0 K"
        // for 999950 and above.
        val unit = when {
            n in 1000f..999999f -> "K"
            // n >= 1_000_000
            else -> "M"
        }
        val value = when (unit) {
            "K" -> n / 1000f
            "M" -> n / 1_000_000f
            else -> n
        }
        // The format uses the default locale, so the decimal separator can be a comma.
        val formatted = String.format("%.1f", value)
        return "$formatted $unit"
    }
    /**
     * Comment belongs to the current user when:
     *  1. User is logged in ([AccountManager.isLoggedIn])
     *  2. Logged-in user's ID matches [CommentInfo.user.id].
     */
    private fun isOwnComment(info: CommentInfo): Boolean {
        // Comparing ids needs a logged-in user. Otherwise the result is always false.
        return AccountManager.isLoggedIn() && AccountManager.getCurrentUser().userId == info.user.id
    }

    /**
     * True while this comment is in [sendingComments].
     * Used to suppress actions
     */
    private fun isSending(info: CommentInfo): Boolean {
        // Membership uses CommentInfo equality.
        return sendingComments.contains(info)
    }

    override fun getItemCount(): Int {
        return n.size
    }
    /**
     * Replaces the current comment list with the flattened new data.
     * Falls back to an "empty placeholder" row when the source list is empty.
     */
    fun updateComments(data: LinkedList<CommentInfo>) {
        // With empty data the existing rows are replaced by a single placeholder row.
        if (data.isNotEmpty()) {
            b(flattenComments(data))
        } else {
            n.clear()
            addEmptyPlaceholder()
        }
    }

    private fun addEmptyPlaceholder() {
        // This guard prevents duplicate placeholder rows.
        if (n.isEmpty()) {
            n.add(CommentInfo().apply {
                type = 13
            })
        }
    }

    fun setPlaceHolderVisible(visible: Boolean) {
        // The argument is inverted: passing true hides the placeholder and passing false shows it.
        placeHolderView?.setVisible(visible.not())
    }

    /**
     * Replaces the current comment list with a single "local music" placeholder row.
     */
    fun showLocalMusicPlaceholder() {
        // The whole list is replaced by a single row of type 15, and then the full list is
        // refreshed.
        n.clear()
        n.add(CommentInfo().apply {
            type = 15
        })
        notifyDataSetChanged()
    }

    /**
     * Shortens comment text to [maxLines] lines and appends an "Expand" suffix.
     *
     * Technique:
     *  1. Before the text is actually displayed, inspects the `TextView.Layout` end position
     *     to find how many characters fit in [maxLines].
     *  2. Takes the visible prefix, appends "... " + the expand text, and applies a
     *     [ClickableSpan] on the expand text suffix only.
     *  3. User clicks the expand text -> span's [onClick] restores the full
     *     `info.content` and marks it as expanded.
     */
    private fun ellipsizeText(view: TextView) {
        val full = view.text.toString()
        // Reserve room for the suffix, keeping the cut inside the text.
        val cut = view.layout.getLineEnd(maxLines - 1) - (expandText.length + ellipsis.length)
        // The cut is clamped to the range 0 to the text length. A short third line or a long
        // suffix could otherwise produce an index outside the text and make the
        // SpannableStringBuilder constructor throw.
        val safeCut = (if (cut < full.length) cut else full.length).coerceAtLeast(0)
        val newText = SpannableStringBuilder(view.text, 0, safeCut)
                .append(ellipsis).append(expandText)
        applyExpandSpan(newText, expandText)
        view.movementMethod = LinkMovementMethod.getInstance()
        view.text = newText
    }

    /**
     * Applies a [ClickableSpan] to the last [sequence.length] characters of [into]
     *
     * On click, restores the full comment text and marks it as expanded
     * so the ellipsis is not re-applied on the next bind.
     */
    private fun applyExpandSpan(into: SpannableStringBuilder, sequence: CharSequence) {
        // The span covers exactly the trailing expand text, not the "... " before it.
        val startIndex = into.length - sequence.length
        into.setSpan(
                object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds?.color = linkColor
                        ds?.isUnderlineText = false
                    }

                    override fun onClick(view: View) {
                        // The full content and the expanded id come from the view tag, not from a
                        // captured comment, so the span works on whichever comment currently owns
                        // the recycled TextView.
                        val commentInfo = view.tag as? CommentInfo
                        if (commentInfo != null) {
                            // Marking the id as expanded stops the next bind from shortening the
                            // text again.
                            expandedCommentIds.add(commentInfo.id)
                            (view as? TextView)?.text = commentInfo.content
                        }
                    }
                },
                startIndex,
                into.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /** Sets the comment ID whose row is briefly highlighted when bound. */
    fun setHighlightCommentId(value: String) { highlightCommentId = value }

    /** Callbacks for user interactions on comment items. */
    interface CommentActionListener {
        /** Called when the reply button of a comment is tapped. */
        fun onReplyClick(info: CommentInfo)
        /** Called when the like area of a comment is tapped. */
        fun onLikeClick(info: CommentInfo, ivLike: ImageView, tvCount: TextView)
        fun onUserClick(user: UserBrief)
        fun onDeleteClick(info: CommentInfo)
    }
}
