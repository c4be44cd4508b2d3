/*
 * Renders a track's action menu in a RecyclerView: one header row with song and artist names,
 * followed by icon-and-label action rows. The track's download status is read once, at
 * construction. It is used both to dim the download row and to block download clicks with a toast.
 * Every action row's holder shares one click listener, which reads the bound MenuItem2 from the
 * row's tag. So onBindViewHolder must set that tag before a click can reach the
 * OnMenuItemClickListener.
 */
package com.aldenor.android.bach.track

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.device.DeviceDownloadPermission
import com.aldenor.android.bach.device.DownloadManager
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.db.Track

class MenuAdapter(private val actionListener: OnMenuItemClickListener, private val track: Track?) :
    BaseTrackAdapter<MenuAdapter.MenuEntry, RecyclerView.ViewHolder>() {

    /**
     * Handles clicks for every action row. The tag cast holds because only MenuItemViewHolder
     * roots get this listener, and they are tagged in onBindViewHolder.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener {
        val menuItem = it.tag as MenuItem2
        // Only the download entry is gated, and the checks run in order: network permission, then
        // downloaded, then in progress. So with network disallowed, the permission toast wins even
        // for a finished download.
        if (menuItem.label == R.string.common_track_menu_download) {
            if (!DeviceDownloadPermission.NetworkStatus.isNetworkAllowed()) {
                ToastUtil.showMessage(R.string.download_no_perms)
                return@OnClickListener
            }

            if (downloadStatus == 3) {
                ToastUtil.showMessage(R.string.download_status_downloaded)
                return@OnClickListener
            }
            if (downloadStatus == 1 || downloadStatus == 2) {
                ToastUtil.showMessage(R.string.download_status_downloading)
                return@OnClickListener
            }
            actionListener.onMenuItemSelected(menuItem)
            return@OnClickListener
        }
        (actionListener).onMenuItemSelected(menuItem)
    }

    // Download status: 1 and 2 mean in progress, 3 means downloaded
    private var downloadStatus: Int = 0
    /**
     * True when status is 1, 2 or 3. It only drives row dimming; clicks recheck downloadStatus
     * directly.
     */
    private var isDownloadActive: Boolean = false

    /**
     * Both fields are set only here, so a later change in download state is not reflected by this
     * adapter. With a null track they keep 0 and false, and download is treated as available.
     */
    init {
        track?.let {
            downloadStatus =
                DownloadManager.getOrCreateMedia(it.title, 1).status
            isDownloadActive = (downloadStatus == 3 || downloadStatus == 2
                    || downloadStatus == 1)
        }
    }

    /**
     * The header is type 0 and every other entry is type 1; onCreateViewHolder branches on these
     * same numbers.
     */
    override fun getItemViewType(position: Int) =
        if (getItem(position) is HeaderItem) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val rootView = LayoutInflater.from(parent.context).inflate(
                        R.layout.menu_header,
                        parent,
                        false
                )
                HeaderViewHolder(rootView)
            }

            else -> {
                val rootView = LayoutInflater.from(parent.context).inflate(
                        R.layout.menu_item,
                        parent,
                        false
                )
                MenuItemViewHolder(rootView)
            }
        }
    }

    /**
     * The header and action rows bind separately. The tag set on an action row's item view is what
     * the shared clickListener reads.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MenuItemViewHolder) {
            val item = (getItem(position) as MenuItem2)
            holder.icon.setImageResource(item.icon)
            holder.title.setText(item.label)
            holder.itemView.tag = item

            // Because && binds tighter than ||, every non-download row gets full opacity. The
            // download row gets it only when network is allowed and no download is active.
            // Example: a download row with network allowed and status 2 makes isDownloadActive
            // true, so it takes the 0.6 branch.
            if (DeviceDownloadPermission.NetworkStatus.isNetworkAllowed() && !isDownloadActive || item.label != R.string.common_track_menu_download) {
                holder.itemView.alpha = 1.0f
                holder.icon.alpha = 1.0f
            } else {
                holder.title.alpha = 0.6f
                holder.icon.alpha = 0.6f
            }
            return
        }

        if (holder is HeaderViewHolder) {
            val item = getItem(position) as HeaderItem
            holder.trackName.text = item.songName
            holder.artistName.text = item.author
        }
    }

    /**
     * Marker type for rows; getItemViewType tells the two kinds apart with an is-check on
     * HeaderItem.
     */
    interface MenuEntry

    /**
     * Compared by value. The fields are vars, and TrackMenuView fills them in place after creating
     * the instance.
     */
    class HeaderItem(var songName: String, var author: String) : MenuEntry {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HeaderItem) return false

            return this.songName == other.songName && this.author == other.author
        }

        override fun hashCode(): Int {
            var result = songName.hashCode()
            result = 31 * result + author.hashCode()
            return result
        }

        override fun toString(): String {
            return "HeadItem(songName=$songName, author=$author)"
        }
    }

    /**
     * icon and label are resource ids. equals and hashCode use both, so instances with the same
     * ids match the same when-branch in TrackMenuView.onMenuItemSelected.
     */
    class MenuItem2(val icon: Int, val label: Int) : MenuEntry {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MenuItem2) return false

            return this.icon == other.icon && this.label == other.label
        }

        override fun hashCode(): Int {
            var result = icon
            result = 31 * result + label
            return result
        }

        override fun toString(): String {
            return "MenuItem(icon=$icon, label=$label)"
        }
    }

    /**
     * Receives every action row click, except download clicks stopped by the checks in
     * clickListener.
     */
    interface OnMenuItemClickListener {
        fun onMenuItemSelected(menuItem: MenuItem2)
    }

    /**
     * Declared inner so it can reach the adapter's clickListener. The listener is attached once
     * per holder at creation, not on each bind.
     */
    inner class MenuItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.ivIcon)!!
        val title: TextView = mView.findViewById(com.aldenor.android.chopin.R.id.tvTitle)!!

        init {
            mView.setOnClickListener(clickListener)
        }
    }

    /**
     * No click listener is set, so tapping the header does nothing.
     */
    inner class HeaderViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val trackName: TextView = itemView.findViewById(com.aldenor.android.chopin.R.id.tvTrackName)!!
        val artistName: TextView = itemView.findViewById(com.aldenor.android.chopin.R.id.tvArtistName)!!
    }

}
