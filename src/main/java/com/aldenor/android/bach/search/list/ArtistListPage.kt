/*
 * Shows artist search results: an ArtistAdapter receives the ArtistListener, and the refresh and
 * load-more callbacks report GroupType.Artist. updateList feeds each result back into the adapter
 * and into BasePage's state handling.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.ArtistAdapter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.ArtistEntity
import com.scwang.smartrefresh.layout.a.j

class ArtistListPage(private val listener: ArtistListener, context: Context, container: ViewGroup) : BasePage<ArtistEntity>(context, container, R.layout.page_artist_list) {
    private val adapter4 = ArtistAdapter(context)

    interface ArtistListener {
        fun onLoadMore(groupType: GroupType)
        fun onArtistClick(artist: ArtistEntity, position: Int)
        fun onRefresh(groupType: GroupType)
    }

    override fun reset() {
        // Unlike the album page, BasePage shows the busy state first and the items are cleared
        // afterwards.
        super.reset()
        adapter4.setItems(emptyList())
    }

    init {
        // contentView is ready because BasePage's constructor finished initViews before this block
        // runs.
        setAdapter(adapter4)
        adapter4.setListener(listener)
    }

    override fun a(refreshLayout: j) {
        super.a(refreshLayout)
        listener.onRefresh(GroupType.Artist)
    }

    override fun a_(refreshLayout: j) {
        super.a_(refreshLayout)
        listener.onLoadMore(GroupType.Artist)
    }

    fun updateList(list: List<ArtistEntity>?, error: ErrorCode, hasMore: Boolean, isLoadMore: Boolean) {
        // Example: emptyList() with isLoadMore true appends nothing but still sets isEmpty to
        // true. A null list skips the adapter and also yields true.
        val isEmpty = if (list != null) {
            if (!isLoadMore) {
                adapter4.setItems(list)
            } else {
                adapter4.appendItems(list)
            }
            list.isEmpty()
        } else {
            true
        }

        super.updateData(isEmpty, error, hasMore, isLoadMore)
    }

}
