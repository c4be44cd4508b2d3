/*
 * Shows a list of tracks in a BasePage with refresh and load-more turned off, and passes every
 * selection setting on to one TrackAdapter, which holds both the rows and the picked tracks. A
 * caller sets it up with setItemListener, setSelectedTrackIds, setGroupType and
 * setSelectionChecker, then fills it through showTracks or showLoadError. updateTrackSelection
 * copies a selection change made elsewhere onto the matching rows.
 */
package com.aldenor.android.bach.collection.add

import android.content.Context
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.search.list.BasePage
import com.aldenor.android.common.ErrorCode
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.TrackClickListener
import com.aldenor.android.db.Track

class AddSongPage(
    context: Context,
    container: ViewGroup,
) : BasePage<Track>(context, container, R.layout.page_album_list) {
    /**
     * TrackAdapter asks this while binding a row that is neither locked nor already picked;
     * returning true draws the row as selected and sets the track's selected flag.
     */
    interface SelectionChecker {
        fun canSelectTrack(track: Track, groupType: GroupType): Boolean
    }

    private val trackAdapter = TrackAdapter(context)

    init {
        setAdapter(trackAdapter)
        setRefreshEnabled(false)
        setLoadMoreEnabled(false)
    }

    /**
     * Returns the adapter's own list, not a copy, so it changes as rows are tapped or rebound.
     */
    val selectedTracks: ArrayList<Track> get() = trackAdapter.getSelectedTracks()

    fun setItemListener(listener: TrackClickListener<Track>) {
        trackAdapter.setItemListener(listener)
    }

    fun setSelectedTrackIds(trackIds: ArrayList<String>) {
        trackAdapter.addSelectedTrackIds(trackIds)
    }

    fun setGroupType(pageType: GroupType) {
        trackAdapter.setGroupType(pageType)
    }

    fun showTracks(data: List<Track>) {
        trackAdapter.setTracks(data)
        // The empty flag comes from data and is paired with ErrorCode.getOk(); showLoadError makes
        // the same call with the flag forced to true and the failing code.
        super.updateData(data.isEmpty(), ErrorCode.getOk(), false, false)
    }

    fun showLoadError(errorCode: ErrorCode) {
        super.updateData(true, errorCode, false, false)
    }

    fun updateTrackSelection(track: Track) {
        trackAdapter.getTracks().filter { it == track }.forEach {
            it.selected = track.selected
            if (!it.selected) {
                it.copyright = ""
            }
        }
        trackAdapter.notifyDataSetChanged()
    }

    override fun reset() {
        // Empties the adapter before the base reset, so no rows from the previous load stay bound.
        trackAdapter.setTracks(listOf())
        super.reset()
    }

    fun setSelectionChecker(listener: SelectionChecker) {
        trackAdapter.setSelectionChecker(listener)
    }
}
