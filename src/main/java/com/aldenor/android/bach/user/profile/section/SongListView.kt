/*
 * Shows playlists in a two-column grid on BasePage through a ProfileAdapter. Both the item spacing
 * and the span sizes are looked up per position from the adapter, so they follow whatever view
 * types and spans it reports. setData either shows the empty state or passes the wrapper to the
 * adapter and shows state 0. Refresh overrides report GroupType.All to the Listener, which the
 * adapter also receives.
 */
package com.aldenor.android.bach.user.profile.section

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.search.list.BasePage
import com.aldenor.android.bach.user.profile.adapter.ProfileAdapter
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.db.PlaylistEntity
import com.scwang.smartrefresh.layout.a.j

class SongListView(
        private val listener: Listener,
        context: Context,
        container: ViewGroup
) :
        BasePage<Any>(context, container, R.layout.page_song_list) {

    private val adapter = ProfileAdapter(context)

    init {
        val decoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
            ) {
                if (outRect == null || parent == null || view == null) {
                    return
                }
                // The offsets depend on the view type the adapter reports for this position, so
                // they must stay in step with ProfileAdapter's types.
                val viewPosition = parent.getChildAdapterPosition(view)
                val dataType = adapter.getItemViewType(viewPosition)
                val spacing = AppContextHolder.dp2px(10f)
                val margin = AppContextHolder.dp2px(20f)
                val dataItemBottomSpace = AppContextHolder.dp2px(50f)
                val groupHeaderItemTopSpace = AppContextHolder.dp2px(30f)
                val emptyItemBottomSpace = AppContextHolder.dp2px(20f)
                // Types 2 and 3 get a half margin on the right and type 4 a half margin on the
                // left. Two neighbouring cells therefore sit a full margin apart: with margin at
                // 60px, 30 plus 30 gives 60. Types outside 0 to 5 get no offsets.
                when (dataType) {
                    0 -> {
                        outRect.set(margin, spacing, margin, spacing)
                    }
                    1 -> {
                        // Type 1 differs from type 0 only in its larger 30dp top gap.
                        outRect.set(margin, groupHeaderItemTopSpace, margin, spacing)
                    }
                    2, 3 -> {
                        outRect.set(margin, 0, margin / 2, dataItemBottomSpace)
                    }
                    4 -> {
                        outRect.set(margin / 2, 0, margin, dataItemBottomSpace)
                    }
                    5 -> {
                        outRect.set(0, 0, margin, emptyItemBottomSpace)
                    }
                }
            }
        }
        // The listener is set on the adapter before it is attached, and pull refresh is turned off
        // for this page.
        adapter.setListener(listener)
        setAdapter(adapter)
        this.replaceDivider(decoration)
        setRefreshEnabled(false)
    }

    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager {
        // Each position takes as many of the two spans as adapter.getSpanSize returns, so a value
        // of 2 fills the whole row.
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return adapter.getSpanSize(position)
            }
        }
        return layoutManager
    }

    fun setData(data: MusicListDataWrapper?) {
        // Any non-empty list is enough to show content. For example, favorite cover URLs alone
        // with no playlists still go to the adapter.
        if (data == null || (data.collectedPlayList.isEmpty() && data.createdPlayList.isEmpty() &&
                        data.favoriteTrackCoverUrls.isEmpty())) {
            // state 1 is the empty page
            showState(1)
        } else {
            adapter.setProfileData(data)
            refreshView.h()
            // state 0 shows the list content
            showState(0)
        }
    }

    override fun createStateView(inflater: LayoutInflater, state: Int, container: ViewGroup): View {
        // The state-to-layout mapping is the same as AlbumListView's: 1 is empty, 2 and 4 are
        // error, 3 is loading.
        return when (state) {
            1 ->
                inflater.inflate(R.layout.user_homepage_vibe_empty, container, false)
            2, 4 ->
                inflater.inflate(R.layout.user_homepage_error, container, false)
            3 ->
                inflater.inflate(R.layout.user_homepage_loading, container, false)
            else -> super.createStateView(inflater, state, container)
        }
    }

    /**
     * super runs first, then the listener receives onGroupClick with GroupType.All.
     */
    override fun a(refreshLayout: j) {
        super.a(refreshLayout)
        listener.onGroupClick(GroupType.All)
    }

    /**
     * super runs first, then onGroupRefresh is sent for GroupType.All.
     */
    override fun a_(refreshLayout: j) {
        super.a_(refreshLayout)
        listener.onGroupRefresh(GroupType.All)
    }

    /**
     * onSongClick and onMoreClick are not called by this page; they are reached through
     * adapter.setListener.
     */
    interface Listener {
        fun onSongClick(playlist: PlaylistEntity, playlistPosition: Int)
        fun onGroupClick(type: GroupType)
        fun onMoreClick()
        fun onGroupRefresh(type: GroupType)
    }
}
