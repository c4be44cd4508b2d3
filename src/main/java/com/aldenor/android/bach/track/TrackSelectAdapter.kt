/*
 * Keeps a set of selected Track items and draws each row's selection mark, alpha values and
 * optional handle and download-status views. The three-argument a callback, registered in init
 * through a(this), toggles the track at the given position. It then notifies SelectionListener
 * with the set and whether its size matches n, and redraws only that row. selectAll and
 * removeTracks change the set in bulk, and getSelectedTracks returns the selection in l()'s order.
 */
package com.aldenor.android.bach.track

import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.holder.TrackDownloadController
import com.aldenor.android.bach.common.db.isLocalAvailable
import com.aldenor.android.db.Media
import com.aldenor.android.db.Track
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.a_2
import com.chad.library.adapter.base.c_2
import java.util.HashSet
import java.util.LinkedList

class TrackSelectAdapter : a_2<Track, c_2>(
    R.layout.playlist_manage_track_item, null), BaseQuickAdapter.a {
    private var showHandle = false
    private var showDownloadStatus = false
    private var selectionListener: SelectionListener? = null
    /**
     * Membership relies on Track's equals and hashCode, so equal tracks share one entry.
     */
    private val selectedTracks = HashSet<Track>()

    init {
        a(this)
    }

    fun setSelectionListener(selectionListener: SelectionListener?) {
        this.selectionListener = selectionListener
    }

    fun selectAll(selected: Boolean) {
        if (selected) {
            selectedTracks.addAll(l())
        } else {
            selectedTracks.clear()
        }
        notifyDataSetChanged()
    }

    fun getSelectedTracks(): List<Track> {
        val trackList: MutableList<Track> = LinkedList()
        // With equal sizes, l() is copied whole. Otherwise l() is walked in order and the loop
        // stops once it has found as many matches as the set holds; with 2 selected out of 50, it
        // stops at the second match.
        if (l().size != selectedTracks.size) {
            for (track in l()) {
                if (selectedTracks.contains(track)) {
                    trackList.add(track)
                    if (trackList.size == selectedTracks.size) {
                        break
                    }
                }
            }
        } else {
            trackList.addAll(l())
        }
        return trackList
    }

    private val isAllSelected: Boolean
        get() {
            return selectedTracks.size == n.size
        }

    override fun a(helper: c_2, item: Track) {
        // A TrackDownloadController stored in the row's itemView tag is reused when present;
        // otherwise one is created and stored, so each recycled row keeps one controller.
        var downloadController: TrackDownloadController? = null
        val tag: Any? = helper.itemView.tag
        if (tag is TrackDownloadController) {
            downloadController = tag
        }

        if (downloadController == null) {
            downloadController = TrackDownloadController(helper)
        }
        helper.itemView.tag = downloadController

        helper.b(R.id.ivHandle,showHandle)
        helper.b(R.id.downloadStatusView,showDownloadStatus)
        val tvExplict: View = helper.a(com.aldenor.android.chopin.R.id.tvExplicit)
        downloadController.bindTrack(item)
        downloadController.setMoreEnabled(showDownloadStatus)
        helper.a(com.aldenor.android.chopin.R.id.tvTrackName, item.name)
        helper.a(R.id.tvPersonName, item.getAllArtistName())
        tvExplict.visibility = if (item.hidden) View.VISIBLE else View.GONE

        if (selectedTracks.contains(item)) {
            helper.a(R.id.ivTrackSelected, R.drawable.item_selected)
        } else {
            helper.a(R.id.ivTrackSelected, R.drawable.item_unselected)
        }
        // Both branches pass a value, 0.3f when the track is not locally available and 1.0f
        // otherwise, so a recycled row never keeps the previous track's value.
        if (!item.isLocalAvailable()) {
            helper.a(com.aldenor.android.chopin.R.id.tvTrackName, 0.3f)
            helper.a(R.id.tvPersonName, 0.3f)
        }else{
            helper.a(com.aldenor.android.chopin.R.id.tvTrackName, 1.0f)
            helper.a(R.id.tvPersonName, 1.0f)
        }
    }

    override fun a(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
       // Positions outside l() are ignored, as is any position when l() is empty.
       if(l().isEmpty() || position >= l().size) {
           return
       }
        val t = l().get(position)
        if(selectedTracks.contains(t)){
           selectedTracks.remove(t)
        } else {
            selectedTracks.add(t)
        }
        selectionListener?.onSelectionChanged(selectedTracks,isAllSelected)
        notifyItemChanged(position)
    }

    /**
     * adapter 是否显示拖动handle
     */
    fun setShowHandle(showHandle: Boolean) {
        this.showHandle = showHandle
    }

    fun setShowDownloadStatus(showDownloadStatus: Boolean) {
        this.showDownloadStatus = showDownloadStatus
    }

    fun notifyTrackChanged(media: Media) {
        val size = l().size
        for (index in 0 until size) {
            // Only the first row whose title equals media.vid is refreshed.
            if (l()[index].title == media.vid) {
                notifyItemChanged(index)
                break
            }
        }
    }

    fun removeTracks(tracks: List<Track>) {
        val list = l()
        list.removeAll(tracks)
        selectedTracks.removeAll(tracks)
    }

    interface SelectionListener {
        fun onSelectionChanged(selectedTracks:Set<Track>,isAllSelected:Boolean)
    }
}
