/*
 * Refresh header for the discovery feed. When a refresh finishes, it hides the spinner and icon
 * and shows a result message built from the count set by setHeaderOffset. On pull-down it shows
 * only the icon.
 */
package com.aldenor.android.bach.feed.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.widget.refresh.CommonRefreshHeader
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.constant.RefreshState

class DiscoveryRefreshHeader(private val context: Context, viewGroup: ViewGroup) : CommonRefreshHeader(context, viewGroup) {
    private var headerOffset = 0

    override fun a(refreshLayout: j, success: Boolean): Int {
        super.a(refreshLayout, success)
        loopView.visibility = View.INVISIBLE
        iconView.visibility = View.INVISIBLE
        messageView.visibility = View.VISIBLE
        messageView.text = context.getString(R.string.feed_list_head_result_text, headerOffset)
        // The count resets to 0 after each use, so setHeaderOffset must be called again before the
        // next finish or the message shows 0.
        headerOffset = 0
        return 500
    }

    override fun a(refreshLayout: j, oldState: RefreshState, newState: RefreshState) {
        super.a(refreshLayout, oldState, newState)
        if (newState == RefreshState.PullDownToRefresh) {
            loopView.visibility = View.INVISIBLE
            messageView.visibility = View.INVISIBLE
            iconView.visibility = View.VISIBLE
        }
    }

    fun setHeaderOffset(offset: Int) {
        this.headerOffset = offset
    }
}
