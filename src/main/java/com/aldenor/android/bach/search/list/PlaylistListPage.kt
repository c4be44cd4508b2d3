/*
 * Shows playlist search results through a PlaylistPageAdapter, forwarding refresh and load-more
 * callbacks as GroupType.Playlist to the PlaylistListener. updateList replaces or appends
 * playlists. Unlike the album and artist pages, it never reports an empty load-more batch as
 * empty.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.PlaylistPageAdapter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.PlaylistEntity
import com.scwang.smartrefresh.layout.a.j

class PlaylistListPage(private val listener: PlaylistListener, context: Context, container: ViewGroup) : BasePage<PlaylistEntity>(context, container, R.layout.page_playlist_list) {
    private val adapter5 = PlaylistPageAdapter(context)

    interface PlaylistListener {
        fun onLoadMore(groupType: GroupType)
        fun onPlaylistClick(playlist: PlaylistEntity, position: Int)
        fun onRefresh(groupType: GroupType)
    }

    override fun reset() {
        // The playlists are cleared before the busy state is shown.
        adapter5.setPlaylists( emptyList() )
        super.reset()
    }

    init {
        setAdapter(adapter5)
        // This page never calls onPlaylistClick itself; the adapter receives the listener.
        adapter5.setListener(listener)
    }

    override fun a_(refreshLayout: j) {
        super.a_(refreshLayout)
        listener.onLoadMore(GroupType.Playlist)
    }

    override fun a(refreshLayout: j) {
        super.a(refreshLayout)
        listener.onRefresh(GroupType.Playlist)
    }

    /**
     * A null list counts as empty and changes nothing. An empty load-more batch is not reported as
     * empty, so the existing items stay shown.
     */
    fun updateList(list: List<PlaylistEntity>?, error: ErrorCode, hasMore: Boolean, isLoadMore: Boolean) {
        val isEmpty = if (list != null) {
            if (!isLoadMore) {
                adapter5.setPlaylists(list)
            } else {
                adapter5.addPlaylists(list)
            }
            // Example: an empty list with isLoadMore false gives true, so with the Ok code
            // BasePage shows NO_RESULT. The same list with isLoadMore true gives false, and the
            // page shows HAS_CONTENT.
            list.isEmpty() && !isLoadMore
        } else { true }

        super.updateData(isEmpty, error, hasMore, isLoadMore)
    }
}
