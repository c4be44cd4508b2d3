package com.aldenor.android.bach.collection

import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.db.Track
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

/**
 * Play-all bar over a track list: play all, download and manage actions, plus a track count.
 */
class PlayAllHeader(private val rootView: View) : View.OnClickListener {

    interface PlayAllListener {

        fun onPlayAll(tracks: List<Track>)

        fun onManage(tracks: List<Track>)

        fun onDownload(tracks: List<Track>)
    }

    private var listener: PlayAllListener? = null

    private var tracks: List<Track>? = null

    private val playAllView: View = rootView.findViewById(R.id.ivPlayAll)!!

    private val playAllPrefixView: View = rootView.findViewById(R.id.tvPlayAllPrefix)!!

    private val downloadView: View = rootView.findViewById(com.aldenor.android.chopin.R.id.ivDownload)!!

    private val managerView: View = rootView.findViewById(com.aldenor.android.chopin.R.id.ivManager)!!

    private val countView: TextView = rootView.findViewById(com.aldenor.android.chopin.R.id.tvPlayAllCount)!!

    private val dividerView: View = rootView.findViewById(R.id.divider)!!

    init {
        // Hidden until setDividerVisible; that shows it or makes it INVISIBLE, keeping its space,
        // unlike this GONE.
        dividerView.visibility = View.GONE
        playAllPrefixView.setOnClickListener(this)
        playAllView.setOnClickListener(this)
        downloadView.setOnClickListener(this)
        managerView.setOnClickListener(this)
        updateDownloadAlpha()
    }

    fun setDividerVisible(visible: Boolean) {
        dividerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setTracks(tracks: List<Track>, count: Int) {
        // The count passed in is shown, not the list size; e.g. 12 shows " (12)".
        countView.text = " ($count)"
        this.tracks = tracks
    }

    override fun onClick(v: View) {
        ClickInstrumentation.onClick(v)
        // Before setTracks, actions receive an empty list instead of null.
        var tracks = this.tracks ?: emptyList<Track>()
        when {
            v == playAllPrefixView || v == playAllView -> listener?.onPlayAll(tracks)
            v == downloadView -> {
                // The permission is checked at click time, so a stale alpha never lets a blocked
                // download through.
                when (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
                    true -> listener?.onDownload(tracks)
                    else -> {
                        ToastUtil.showMessage(DeviceDownloadPermission.NetworkStatus.getNetworkMessage())
                    }
                }
            }
            v == managerView -> listener?.onManage(tracks)
        }
    }

    fun setRootVisible(visible: Boolean) {
        rootView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setManagerVisible(visible: Boolean) {
        managerView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setListener(listener: PlayAllListener) {
        this.listener = listener
    }

    /**
     * Only a visual hint: 0.6 alpha when downloads are blocked. Rerun after network changes, as
     * the adapter does on each bind.
     */
    fun updateDownloadAlpha() {
        if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
            downloadView.alpha = 1.0f
        } else {
            downloadView.alpha = 0.6f
        }
    }

}
