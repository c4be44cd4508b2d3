/*
 * Feeds a list of TrackInfo items into the inherited pager of a sub-list row. Each setItems call
 * stores the items, builds a fresh DiscoveryTrackAdapter and attaches it, then refreshes progress
 * and restores the saved page.
 */
package com.aldenor.android.bach.feed.viewholder

import android.view.ViewGroup
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.adapter.DiscoveryTrackAdapter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.entities.TrackInfo

class DiscoveryTrackListViewHolder protected constructor(private val parent: ViewGroup, private val actionListener: FeedActionHandler): DiscoverySubListViewHolder<TrackInfo>(parent) {
    private lateinit var adapter: DiscoveryTrackAdapter

    /**
     * A new adapter is made on each call with the given items and the holder's actionListener.
     */
    override fun setItems(items: ArrayList<TrackInfo>) {
        super.setItems(items)
        adapter = DiscoveryTrackAdapter(parent.context, items , actionListener)
        viewPager?.adapter = adapter
        updateProgress()
        restorePosition()
        // Swiping is on only for three or more items, so with two or fewer the pager stays still.
        viewPager.setScrollingEnabled(items.size > 2)
    }

    override fun getItemHeight(): Int {
        return AppContextHolder.dp2px(236f)
    }
}
