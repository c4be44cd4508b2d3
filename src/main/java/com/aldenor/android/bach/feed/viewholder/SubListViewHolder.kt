/*
 * Shows a paged row of mixed suggestion items built by DiscoveryOperatorSuggestionAdapter. A new
 * adapter is created on every setItems call, and the stored currentId is passed to it at that
 * moment.
 */
package com.aldenor.android.bach.feed.viewholder

import android.view.ViewGroup
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.adapter.DiscoveryOperatorSuggestionAdapter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.BaseInfo

class SubListViewHolder(
    private val parent: ViewGroup,
    private val onDiscoveryActionListener: FeedActionHandler
) : DiscoverySubListViewHolder<BaseInfo>(parent) {
    /**
     * setCurrentId must be called before setItems to take effect, because the id is read only when
     * the adapter is built.
     */
    private var currentId = ""
    private lateinit var adapter: DiscoveryOperatorSuggestionAdapter

    override fun getItemHeight() = AppContextHolder.dp2px(174f)

    override fun setItems(data: ArrayList<BaseInfo>) {
        super.setItems(data)
        adapter = DiscoveryOperatorSuggestionAdapter(parent.context, currentId, data, onDiscoveryActionListener)
        viewPager.adapter = adapter
        updateProgress()
        restorePosition()
        // Paging is turned on with two or more items.
        viewPager.setScrollingEnabled(data.size > 1)
    }

    fun setCurrentId(id: String) {
        this.currentId = id
    }
}
