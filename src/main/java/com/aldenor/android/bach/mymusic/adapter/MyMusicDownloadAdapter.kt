/*
 * Shows tracks in a numbered list, and each row's view keeps a TrackDownloadController in its tag
 * that is reused on later binds. Binding hands the controller the listener and the currently
 * playing track. setPlayingTrack therefore triggers a full redraw, while onDownloadStatusChanged
 * refreshes only the changed track's row.
 */
package com.aldenor.android.bach.mymusic.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.holder.TrackDownloadController
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.db.Media
import com.aldenor.android.db.Track
import com.bytedance.common.utility.DebugLogger
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MyMusicDownloadAdapter(private val context: Context) : BaseQuickAdapter<Track, BaseViewHolder>(R.layout.my_music_download_info_item) {
    private var listener: DownloadListener? = null
    private var playingTrack: Track? = null

    fun setListener(listener: DownloadListener) {
        this.listener = listener
    }

    override fun a(helper: BaseViewHolder, item: Track) {
        var controller: TrackDownloadController?
        if (helper.itemView.tag is TrackDownloadController) {
            controller = helper.itemView.tag as TrackDownloadController
        } else {
            controller = TrackDownloadController(helper)
        }
        helper.itemView.tag = controller
        controller.setListener(listener)

        // The row number is the adapter position plus one minus m(); for example, position 4 with
        // m() returning 1 shows "4".
        helper.a(R.id.tvDownloadItemNumber, (helper.adapterPosition + 1 - m()).toString())
        helper.a(com.aldenor.android.chopin.R.id.tvTrackName, item.name)
        helper.a(com.aldenor.android.chopin.R.id.tvArtistsName, item.getAllArtistName())
        var explicitView = helper.a<android.widget.TextView>(com.aldenor.android.chopin.R.id.tvExplicit)
        explicitView?.visibility = if (item.hidden) View.VISIBLE else View.GONE
        controller.bindTrack(item, playingTrack)
    }

    /**
     * Returns true when the track is not found in l() and false otherwise. The row is redrawn only
     * when the view that b() gives for it is visible, so a null view skips the refresh.
     */
    fun onDownloadStatusChanged(track: com.aldenor.android.db.Track, item: com.aldenor.android.db.Media): Boolean {
        DebugLogger.c("MyMusicDownloadAdapter", "downloadStatusChanged " + item + " " + item.status + " " + item.progress)
        val trackIndex = l().indexOf(track)
        if (trackIndex < 0) {
            return true
        }
        val downloadItemView = b(m() + trackIndex, R.id.rlDownloadInfoItem)
        if (downloadItemView?.getVisibility() == View.VISIBLE) {
            notifyItemChanged(m() + trackIndex)
        }
        return false
    }

    /**
     * Only a playing state keeps the track as the playing one; any other state clears it. Every
     * row is then rebound so the playing marker moves.
     */
    fun setPlayingTrack(trackInfo: Track, playState: PlayerController.PlaybackState) {
        if (playState == PlayerController.PlaybackState.PLAYBACK_STATE_PLAYING) {
            playingTrack = trackInfo
        } else {
            playingTrack = null
        }
        notifyDataSetChanged()
    }

    interface DownloadListener {
        fun onPlay(item: Track)
        fun onDelete(item: com.aldenor.android.db.Track)
        fun onDetail(item: Track)
    }
}
