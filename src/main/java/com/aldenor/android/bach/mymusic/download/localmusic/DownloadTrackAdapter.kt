/*
 * Binds each Track to a row of the download list layout, showing a position number, the name, the
 * artists and a more icon. The number and the name get a different colour when the track equals
 * the ImmersionPlayer's current track. The adapter registers itself for row taps and long presses,
 * and also for clicks on the icon. A tap sends the listener the whole data list and the position,
 * while an icon click or a long press sends only that one track.
 */
package com.aldenor.android.bach.mymusic.download.localmusic

import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.db.Track
import com.bytedance.common.utility.DebugLogger
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DownloadTrackAdapter(private val listener: TrackActionListener) : BaseQuickAdapter<Track, BaseViewHolder>(R.layout.my_music_download_info_item), View.OnClickListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {


    init {
        setOnItemClickListener(this)
        setOnItemLongClickListener(this)
    }

    override fun convert(helper: BaseViewHolder, item: Track) {
        // The number shown is the layout position minus m(), plus one; for example, layout
        // position 3 with m() returning 1 shows "3".
        helper.setText(R.id.tvDownloadItemNumber, (helper.getLayoutPosition() - m() + 1).toString())
        helper.setText(com.aldenor.android.chopin.R.id.tvTrackName, item.name)
        helper.setText(com.aldenor.android.chopin.R.id.tvArtistsName, item.getAllArtistName())
        helper.a(R.id.ivDownloadOperationIcon, R.drawable.common_track_list_more)
        helper.b(R.id.ivDownloadOperationIcon, true)
        helper.b(R.id.ivPending, false)
        helper.b(R.id.ivDownloadProgress, false)
        val tvExplicit = helper.getView(com.aldenor.android.chopin.R.id.tvExplicit) as TextView?
        val scrollingTrack = PlayerController.getCurrentTrack(EnginePlayerEnum.ImmersionPlayer)
        // The highlight is chosen only while the row is bound, so a change of current track shows
        // only after the row is bound again.
        if (scrollingTrack == item) {
            helper.b(R.id.tvDownloadItemNumber,  mContext.getResources().getColor(R.color.color_set_c1))
            helper.b(com.aldenor.android.chopin.R.id.tvTrackName,  mContext.getResources().getColor(R.color.color_set_c1))
        } else {
            helper.b(R.id.tvDownloadItemNumber, mContext.getResources().getColor(R.color.color_set_c13))
            helper.b(com.aldenor.android.chopin.R.id.tvTrackName, mContext.getResources().getColor(R.color.color_set_c2))
        }
        tvExplicit?.setVisibility(if (item.hidden) View.VISIBLE else View.GONE)
        // The Track is stored as the tag of both the row and the icon, so onClick can read it back
        // from whichever view was clicked.
        helper.setTag(R.id.rlDownloadInfoItem, item)
        helper.setTag(R.id.ivDownloadOperationIcon, item)
        helper.setOnClickListener(R.id.ivDownloadOperationIcon, this)
    }

    override fun onClick(v: View?) {
        // A null view, or a view whose tag is not a Track, does nothing.
        val item = v?.getTag()
        when {
            item is Track -> {
                listener.onTrackMoreClick(item)
            }
        }
    }

    interface TrackActionListener {
        fun onTrackMoreClick(track: Track)
        fun onTrackItemClick(tracks: List<Track>, position: Int)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        when {
            adapter is DownloadTrackAdapter -> {
                listener.onTrackItemClick(adapter.data, position)
            }
        }
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, i: Int): Boolean {
        DebugLogger.debug(BaseQuickAdapter.TAG, "position $i")
        when {
            adapter is DownloadTrackAdapter -> {
                val item = adapter.getItem(i)
                when {
                    item is Track -> {
                        listener.onTrackMoreClick(item)
                    }
                }
            }
        }
        // Returning true marks the long press as handled.
        return true
    }
}
