/*
 * Drives the download controls of one track row held by a BaseViewHolder. Based on the status
 * DownloadManager keeps for the track's title, it shows a pending spinner, a circular progress bar
 * or an operation icon, and it recolours the row's text. Call setListener and setMoreEnabled
 * before bindTrack, because moreEnabled is read only while binding. All three controls share one
 * click handler, which re-reads the status at click time and forwards the bound track to the
 * listener as a delete, play or detail request.
 */
package com.aldenor.android.bach.mymusic.adapter.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.bach.mymusic.adapter.MyMusicDownloadAdapter
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.chad.library.adapter.base.BaseViewHolder
import com.mikhaellopez.circularprogressbar.CircularProgressBar

class TrackDownloadController(holder: BaseViewHolder) : View.OnClickListener {

    private val itemView = holder.itemView
    private val context = itemView.context
    /**
     * These colours are resolved once per controller, and bindTrack switches the title between
     * them.
     */
    private val highlightColor =
        context.resources.getColor(R.color.color_set_c1)
    private val defaultColor = context.resources.getColor(R.color.color_set_c2)

    private val downloadProgress = itemView.findViewById<CircularProgressBar>(R.id.ivDownloadProgress)!!
    private val pendingProgress = itemView.findViewById<ProgressBar>(R.id.ivPending)!!
    private val operationIcon = itemView.findViewById<ImageView>(R.id.ivDownloadOperationIcon)!!
    private val titleView = itemView.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvTrackName)!!
    private val artistView: TextView? = itemView.findViewById(com.aldenor.android.chopin.R.id.tvArtistsName)
    private val itemNumberView: TextView? = itemView.findViewById(R.id.tvDownloadItemNumber)

    /**
     * Stays null until the first bindTrack, and onClick ignores clicks until then.
     */
    private var track: Track? = null
    private var listener: MyMusicDownloadAdapter.DownloadListener? = null
    private var moreEnabled = true

    init {
        downloadProgress.setOnClickListener(this)
        operationIcon.setOnClickListener(this)
        pendingProgress.setOnClickListener(this)
    }

    fun setMoreEnabled(moreEnabled: Boolean) {
        this.moreEnabled = moreEnabled
    }

    fun setListener(listener: MyMusicDownloadAdapter.DownloadListener?) {
        this.listener = listener
    }

    fun bindTrack(track: Track, playedTrack: Track? = null) {
        this.track = track
        val media = DownloadManager.getOrCreateMedia(track.title, 1)
        val state = media.status
        // The controls are set first, then the colours below.
        updateState(state, media.progress)

        val itemColor = context.resources.getColor(R.color.color_set_c3)
        val errorColor = context.resources.getColor(R.color.color_set_c9)
        val progressItemNumberColor = context.resources.getColor(R.color.color_set_c13)
        val progressTitleColor = context.resources.getColor(R.color.color_set_c2)

        // States 1 to 3 use the progress colours and state 4 uses the error colour on every text
        // view. Any other state keeps whatever colours the reused row already had.
        if (state == 1 || state == 2 || state == 3) {
            itemNumberView?.setTextColor(progressItemNumberColor)
            titleView.setTextColor(progressTitleColor)
            artistView?.setTextColor(itemColor)
        } else if (state == 4) {
            itemNumberView?.setTextColor(errorColor)
            titleView.setTextColor(errorColor)
            artistView?.setTextColor(errorColor)
        }
        // This runs last, so the title colour always ends as highlight or default, whatever the
        // state branch set. The comparison uses Track's equals.
        if (track == playedTrack) {
            titleView.setTextColor(highlightColor)
        } else {
            titleView.setTextColor(defaultColor)
        }
    }

    private fun updateState(state: Int, progress: Int) {
        // Hiding all three first means each state shows at most one control, and a reused row
        // keeps no control from its last binding.
        downloadProgress.visibility = View.INVISIBLE
        pendingProgress.visibility = View.INVISIBLE
        operationIcon.visibility = View.INVISIBLE
        when (state) {
            3 -> {
                // With moreEnabled false, a state 3 row shows no control at all.
                if (moreEnabled) {
                    operationIcon.setOnClickListener(this)
                    operationIcon.visibility = View.VISIBLE
                    operationIcon.setImageResource(R.drawable.common_track_list_more)
                }
            }
            4 -> {
                operationIcon.setImageResource(R.drawable.my_music_download_detail_retry)
                operationIcon.setOnClickListener(this)
                operationIcon.visibility = View.VISIBLE
            }
            1 -> {
                pendingProgress.setOnClickListener(this)
                pendingProgress.visibility = View.VISIBLE
            }
            2 -> {
                // The icon's listener stays removed until a later state 3 with moreEnabled, or a
                // state 4, sets it again.
                operationIcon.setOnClickListener(null)
                downloadProgress.visibility = View.VISIBLE
                downloadProgress.setOnClickListener(this)
                // A negative progress shows the bar but keeps whatever value it last held.
                if (progress < 0) {
                    return
                }
                downloadProgress.progress = progress.toFloat()
                // For example, progress 100 fills the bar, then the call for state 3 hides it
                // again and shows the more icon if enabled.
                if (progress > 99) {
                    // a full progress bar is shown as finished
                    updateState(3, 100)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // This runs before the early returns, so ignored clicks are passed to it too.
        ClickInstrumentation.onClick(v)
        val track = track ?: return
        v ?: return

        val viewId = v.id
        // The status is fetched again here, so the icon's action follows the current download
        // state rather than the state at bind time.
        val status = DownloadManager.getOrCreateMedia(track.title, 1).status

        when (viewId) {
            R.id.ivDownloadProgress -> {
                listener?.onDelete(track)
            }
            R.id.ivPending -> {
                listener?.onDelete(track)
            }
            R.id.ivDownloadOperationIcon -> {
                // Only states 4 and 3 trigger an action from the icon. Any other status ignores
                // the click.
                if (status == 4) {
                    listener?.onPlay(track)
                } else if (status == 3) {
                    listener?.onDetail(track)
                }
            }
            else -> {
                return
            }
        }
    }
}
