/*
 * Shows the combined search result in one list. An AllListAdapter takes an AllResult, and the
 * SongListener is handed to it for track, see-all and per-entity callbacks. Refresh is turned off
 * at construction, and each result is set as a whole rather than paged. BasePage's divider is
 * replaced by one drawn only before certain item types. getDataAdapter exposes the same adapter as
 * a PlaybackStateTarget.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.bach.search.adapter.AllListAdapter
import com.aldenor.android.bach.search.model.AllResult
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.db.AlbumEntity
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.db.Track
import com.aldenor.android.db.User
import com.aldenor.android.entities.FeedChannel
import com.scwang.smartrefresh.layout.a.j

class SongListPage(
        private val listener: SongListener,
        context: Context, container: ViewGroup
) : BasePage<AllResult>(context, container, R.layout.page_song_list) {
    private val adapter3 = AllListAdapter(context)

    interface SongListener {
        fun onLoadMore(groupType: GroupType)
        fun onRefresh(groupType: GroupType)
        fun onTrackPlay(position: Int, tracks: ArrayList<Track>)
        fun onTrackClick(position: Int, tracks: ArrayList<Track>)
        fun onSeeAll(groupType: GroupType)
        fun onUserClick(user: User, position: Int)
        fun onAlbumClick(album: AlbumEntity, position: Int)
        fun onArtistClick(artist: ArtistEntity, position: Int)
        fun onPlaylistClick(playlist: PlaylistEntity, position: Int)
        fun onChannelClick(channel: FeedChannel, position: Int)
    }

    init {
        // The filter asks the adapter for the type of the item after position. It draws a divider
        // only when that type is 8 through 12; any other type gets none.
        val decoration = DividerItemDecoration2(context, object :DividerItemDecoration2.DividerFilter{
            override fun shouldDrawDivider(position: Int): Boolean {
                return when(adapter3.getNextItemType(position)){
                    8 -> true
                    9 -> true
                    10 -> true
                    11 -> true
                    12 -> true
                    else -> false
                }
            }
        })
        // This uses the same drawable as BasePage's default divider, so only the placement rule
        // changes.
        decoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.album_list_divider))

        setAdapter(adapter3)
        // This removes BasePage's default divider and adds the filtered one to the already built
        // contentView.
        replaceDivider(decoration)
        // initViews enabled refresh; this turns it off for this page.
        setRefreshEnabled(false)
        adapter3.setListener(listener)
    }

    fun getDataAdapter(): PlaybackStateTarget {
        // The cast throws ClassCastException if AllListAdapter does not implement
        // PlaybackStateTarget.
        return adapter3 as PlaybackStateTarget
    }


    fun updateSongs(result: AllResult?, code: ErrorCode) {
        // The whole result replaces the adapter data, and notifyDataSetChanged redraws every row.
        // Emptiness comes from isEmpty2. A null result leaves the adapter as it is and counts as
        // empty.
        val isEmpty = if (result != null) {
            adapter3.setData(result)
            adapter3.notifyDataSetChanged()
            adapter3.isEmpty2()
        } else {
            true
        }
        // hasMore and isLoadMore are always false here, since each result arrives in one piece.
        super.updateData(isEmpty, code, false, false)
    }

    override fun reset() {
        // The adapter is released rather than given an empty list; then BasePage shows the busy
        // state.
        adapter3.release()
        super.reset()
    }

    override fun a_(refreshLayout: j) {
        super.a_(refreshLayout)
        // Load-more is forwarded as GroupType.All, the same group used for refresh below.
        listener.onLoadMore(GroupType.All)
    }

    override fun a(refreshLayout: j) {
        super.a(refreshLayout)
        listener.onRefresh(GroupType.All)
    }
}
