/*
 * Shows a horizontally paged list of artists and keeps each artist's collected flag and count in
 * step with stored artist data. setItems passes the list to the adapter and pager, then calls
 * observeCollectionChanges, which subscribes one shared observer to a LiveData per artist. The
 * observers are bound to the lifecycle owner that the action handler supplies. When an emitted
 * entity's collected value differs from the matching shown item, that item is patched and the
 * whole adapter is redrawn.
 */
package com.aldenor.android.bach.feed.viewholder

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.view.ViewGroup
import com.aldenor.android.bach.common.repository.ArtistRepository
import com.aldenor.android.bach.feed.action.FeedActionHandler
import com.aldenor.android.bach.feed.adapter.ArtistAdapter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.entities.ArtistInfo

class ArtistListViewHolder(
        private val parent: ViewGroup,
        private val onDiscoveryActionListener: FeedActionHandler
) : DiscoverySubListViewHolder<ArtistInfo>(parent) {

    private val adapter = ArtistAdapter(parent.context,
            onDiscoveryActionListener)
    private val collectionLiveData = arrayListOf<LiveData<ArtistEntity>>()
    private val collectionObserver = Observer<ArtistEntity> {
        if (it != null) {
            val changedItem = items.firstOrNull { item -> it.artistId == item.id }
            // A redraw happens only when the collected flag changes, so a count change with the
            // same flag is not shown; an unknown artistId gives a null item and nothing is
            // applied.
            if (changedItem?.isCollected != it.collected) {
                changedItem?.apply {
                    stats.countCollected = it.collectedCount
                    isCollected = it.collected
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
    private val repository = ArtistRepository()

    override fun getItemHeight() = AppContextHolder.dp2px(174f)

    override fun setItems(data: ArrayList<ArtistInfo>) {
        super.setItems(data)
        viewPager.adapter = adapter
        adapter.updateData(data)
        updateProgress()
        restorePosition()
        // Paging is turned on only when there are three or more artists.
        viewPager.setScrollingEnabled(data.size > 2)
        observeCollectionChanges()
    }

    // Keeps the shown collected state in sync with the stored artist data.
    private fun observeCollectionChanges() {
        // Subscriptions from the previous binding are removed first, so rebinding does not pile up
        // observers on old LiveData.
        collectionLiveData.forEach { it.removeObserver(collectionObserver) }
        collectionLiveData.clear()
        items.forEach {
            val itemLiveData = repository.getArtistLiveData(it.id)
            // Artists with no LiveData in the repository are not observed and keep their bound
            // state.
            if (itemLiveData != null) {
                collectionLiveData.add(itemLiveData)
            }
        }
        collectionLiveData.forEach {
            it.observe(onDiscoveryActionListener.getLifecycleOwner(), collectionObserver)
        }
    }

}
