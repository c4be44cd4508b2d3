/*
 * Provides a BasePage of track search results backed by one SearchResultAdapter that holds both
 * tracks and artists. showTracks and showArtists fill the adapter, then pass emptiness and error
 * state to BasePage.updateData. The play-state methods delegate to the adapter. Pull-to-refresh
 * and load-more are forwarded to the listener for GroupType.Track.
 */
package com.aldenor.android.bach.search.list

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.PlaybackStateTarget
import com.aldenor.android.bach.search.adapter.SearchResultAdapter
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.db.ArtistEntity
import com.aldenor.android.db.Track
import com.scwang.smartrefresh.layout.api.RefreshLayout

class TrackResultsView(
    private val listener: TrackResultsListener,
    context: Context,
    viewGroup: ViewGroup,
    isSearch: Boolean = false
) : BasePage<Track>(context, viewGroup, R.layout.page_song_list) {
    /**
     * onTracksChanged and onArtistClick have empty default bodies, so implementers may omit them.
     * The listener is handed to the adapter in init.
     */
    interface TrackResultsListener {
        fun onRefresh(type: GroupType)
        fun onLoadMore(type: GroupType)
        fun onMoreTracksLoaded(trackList: java.util.ArrayList<Track>)
        fun onTracksChanged(trackList: java.util.ArrayList<Track>) {}
        fun onTracksLoaded(trackList: java.util.ArrayList<Track>)
        fun onTrackClick(trackIndex: Int, trackList: java.util.ArrayList<Track>)
        fun onTrackPlay(trackIndex: Int, trackList: java.util.ArrayList<Track>)
        fun onArtistClick(
            artistInfo: ArtistEntity,
            artistIndex: Int
        ) {
            // empty impl
        }
    }

    private val resultAdapter = SearchResultAdapter(context, isSearch)

    init {
        // The run block sets the adapter first, then installs this decoration through BasePage's
        // replaceDivider.
        DividerItemDecoration2(context).apply {
            setDrawable(ContextCompat.getDrawable(context, R.drawable.album_list_divider))
        }.run {
            setAdapter(resultAdapter)
            replaceDivider(this)
        }
        resultAdapter.setListener(listener)
    }

    /**
     * A null list reports empty without touching the adapter. Items replace the tracks when
     * isSuccess is false and are appended when it is true. Emptiness comes from the adapter's
     * whole list, so appending zero tracks to 20 shown reports not empty.
     */
    fun showTracks(items: List<Track>?, error: ErrorCode, isFirst: Boolean, isSuccess: Boolean) {
        val isEmpty = if (items == null) true else {
            if (!isSuccess) {
                resultAdapter.setTracks(items)
            } else {
                resultAdapter.appendTracks(items)
            }
            resultAdapter.notifyDataSetChanged()
            resultAdapter.isTracksEmpty()
        }
        super.updateData(isEmpty, error, isFirst, isSuccess)
    }

    /**
     * Always reports OK, with isFirst and isSuccess both false; emptiness depends only on the
     * given artist list.
     */
    fun showArtists(items: List<ArtistEntity>) {
        resultAdapter.setArtists(items)
        resultAdapter.notifyDataSetChanged()
        super.updateData(items.isEmpty(), ErrorCode.getOk(), false, false)
    }

    /**
     * Both adapter lists are emptied before the base page resets.
     */
    override fun reset() {
        resultAdapter.setArtists(listOf())
        resultAdapter.setTracks(listOf())
        super.reset()
    }

    /**
     * Answered by the adapter's isTrackShown.
     */
    fun isTrackSelected(trackId: String): Boolean {
        return resultAdapter.isTrackShown(trackId)
    }

    /**
     * A null id makes the adapter refresh its play state; otherwise the adapter shows that track
     * as playing.
     */
    fun filterTracks(trackId: String?) {
        if (trackId == null) {
            resultAdapter.refreshPlayState()
        } else {
            resultAdapter.showPlaying(trackId)
        }
    }

    fun hasSelectedTracks(): Boolean {
        return resultAdapter.hasPlayingTrack()
    }

    fun clearSelection() {
        resultAdapter.refreshPlayState()
    }

    /**
     * Exposes the adapter so play-state updates can reach it directly.
     */
    fun getTrackAdapter(): PlaybackStateTarget = resultAdapter

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // As on the other pages, a refresh searches again (the listener's onLoadMore) and a
        // load-more appends the next page (its onRefresh).
        listener.onLoadMore(GroupType.Track)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        super.onLoadMore(refreshLayout)
        listener.onRefresh(GroupType.Track)
    }
}
