/*
 * Shows the daily mix channel page by wiring a pull-to-refresh container to the presenter, which
 * does all of the data work through the view model. When the content view is created, the fragment
 * installs a stretching header whose pull fraction enlarges the cover and mask, and routes a pull
 * to the presenter's refresh. It then chooses between a full refresh and loading the stored page.
 * List clicks, long clicks, play-all and manage actions pass straight to the presenter, and the
 * presenter calls createRecommendListAdapter when loading ends.
 */
package com.aldenor.android.bach.feed.channel.dailymix

import android.content.Context
import android.os.Bundle
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.widget.refresh.LottieRefreshHeader
import com.aldenor.android.bach.feed.channel.ChannelTracksFragment
import com.aldenor.android.common.PageRegistry
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import java.util.Calendar

class DailyMixFragment : ChannelTracksFragment<DailyMixPresenter>(PageRegistry.personalizedPage) {

    private lateinit var mRefreshView: SmartRefreshLayout
    private var headerStretch: LottieRefreshHeader? = null

    override fun createPresenter(context: Context): DailyMixPresenter {
        return DailyMixPresenter(this)
    }

    /**
     * The stored page loads without a fresh refresh only when a refresh already ran in this
     * process and today's day of month equals the one the view model saved after its last
     * non-empty fetch. Otherwise the process is marked as refreshed. Example: saved day 14, today
     * 14 and flag set gives loadMore, while the first open in a process always takes the else
     * branch.
     */
    private fun refreshIfNewDay() {
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DAY_OF_MONTH)
        if (hasRefreshed && day == (presenter as DailyMixPresenter).getLastRefreshDay()) {
            (presenter as DailyMixPresenter).loadMore()
        } else {
            hasRefreshed = true
            mRefreshView.i()
        }
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)

        mRefreshView = contentView.findViewById(R.id.pageContainer)!!
        headerStretch = LottieRefreshHeader(
            context!!,
            mRefreshView,
            object : LottieRefreshHeader.PullListener {
                // A pull fraction of 0.6 scales the cover to 1.2 on both axes and stretches the
                // mask vertically to 1.6. The guard below skips all scaling once the fragment is
                // no longer added.
                override fun onPullChanged(pulling: Boolean, fraction: Float) {
                    if (isNotAdded) {
                        return
                    }
                    coverImage?.let {
                        it.scaleX = 1 + fraction / 3
                        it.scaleY = 1 + fraction / 3
                    }
                    maskView?.scaleY = 1 + fraction
                }
            }
        )

        headerStretch?.let { mRefreshView.setRefreshHeader(it) }
        mRefreshView.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                (presenter as DailyMixPresenter).refresh()
            }
        })

        mRefreshView.b(true)
        // Runs last, so whichever branch it takes finds the header and the refresh listener
        // already in place.
        refreshIfNewDay()
    }

    override fun onTrackClicked(position: Int) {
        (presenter as DailyMixPresenter).openPlayingPage(position)
    }

    override fun openManage() {
        (presenter as DailyMixPresenter).openRecommendSongManage()
    }

    override fun onPlayAll() {
        (presenter as DailyMixPresenter).playAllTracks()
    }

    override fun onTrackLongClicked(position: Int) {
        (presenter as DailyMixPresenter).showTrackMenu(position)
    }

    fun createRecommendListAdapter() {
        mRefreshView.g()
    }

    companion object {
        // Shared by all instances, so only the first page opened in a process auto refreshes
        private var hasRefreshed = false
    }
}
