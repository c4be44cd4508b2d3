/*
 * Shows album search results in a list page built on BasePage, with an AlbumAdapter bound to the
 * caller's AlbumListener. The page's a and a_ callbacks forward to onRefresh and onLoadMore with
 * GroupType.Album. The caller answers by passing the fetched batch to updateList, which fills the
 * adapter and lets BasePage pick the state view.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.AlbumAdapter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.AlbumEntity
import com.scwang.smartrefresh.layout.a.j

class AlbumListPage(private val listener: AlbumListener, context: Context, container: ViewGroup) : BasePage<AlbumEntity>(context, container, R.layout.page_album_list) {
    private val adapter2 = AlbumAdapter(context)

    init {
        // BasePage's constructor has already inflated the layout and built contentView, so the
        // list exists when the adapter is attached here.
        setAdapter(adapter2)
        adapter2.bind(listener)
    }

    interface AlbumListener {
        fun onLoadMore(groupType: GroupType)
        fun onAlbumClick(album: AlbumEntity, position: Int)
        fun onRefresh(groupType: GroupType)
    }

    override fun reset() {
        // The items are cleared before BasePage switches back to the busy state.
        adapter2.setItems(emptyList())
        super.reset()
    }

    override fun a_(refreshLayout: j) {
        super.a_(refreshLayout)
        listener.onLoadMore(GroupType.Album)
    }

    override fun a(refreshLayout: j) {
        super.a(refreshLayout)
        listener.onRefresh(GroupType.Album)
    }

    fun updateList(list: List<AlbumEntity>?, code: ErrorCode, hasMore: Boolean, isLoadMore: Boolean) {
        // A null list leaves the adapter untouched and counts as empty. Otherwise emptiness
        // reflects only this batch, so an empty appended batch is reported as empty too.
        val isEmpty = if (list != null) {
            if (!isLoadMore) {
                adapter2.setItems(list)
            } else {
                adapter2.appendItems(list)
            }
            list.isEmpty()
        } else {
            true
        }
        super.updateData(isEmpty, code, hasMore, isLoadMore)
    }


}
