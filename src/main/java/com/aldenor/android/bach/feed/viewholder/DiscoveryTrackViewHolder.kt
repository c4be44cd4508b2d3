/*
 * Drives a horizontal pager of track videos through one adapter kept for the holder's life.
 * setItems swaps in new data, restores the saved page and queues a bounds check, and page changes
 * and onPause queue the same check. When visibility changes, the adapter either checks bounds at
 * once or releases every player.
 */
package com.aldenor.android.bach.feed.viewholder

import android.view.ViewGroup
import com.aldenor.android.bach.common.utils.MainThreadHandler
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.adapter.DiscoveryFeedAdapter
import com.aldenor.android.bach.feed.adapter.DiscoveryTrackVideoAdapter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.entities.TrackInfo

class DiscoveryTrackViewHolder(
    private val parent: ViewGroup,
    discoveryActionListener: FeedActionHandler) : DiscoverySubListViewHolder<TrackInfo>(parent), DiscoveryFeedAdapter.ScrollObserver {

    /**
     * Built once per holder, so setItems reattaches the same adapter and replaces its data rather
     * than creating a new one.
     */
    private val adapter: DiscoveryTrackVideoAdapter = DiscoveryTrackVideoAdapter(parent.context, discoveryActionListener)
    override fun setItems(items: ArrayList<TrackInfo>) {
        super.setItems(items)
        viewPager.adapter = adapter
        adapter.updateData(items)
        updateProgress()
        restorePosition()
        viewPager.setScrollingEnabled(items.size > 2)
        scheduleAutoScroll()
    }

    override fun getItemHeight(): Int {
        return AppContextHolder.dp2px(236f)
    }

    fun stopAutoScroll() {
        adapter.showAllCovers()
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        scheduleAutoScroll()
    }

    override fun onPause() {
        scheduleAutoScroll()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            adapter.checkVideoBounds()
        } else {
            adapter.releaseAllPlayers()
        }
    }

    /**
     * Posts adapter.checkVideoBounds to the main thread 300 ms later; each call adds another
     * runnable and earlier ones are not removed.
     */
    private fun scheduleAutoScroll() {
        MainThreadHandler.postDelayed({
            adapter.checkVideoBounds()
        }, 300)
    }
}
