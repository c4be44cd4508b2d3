/*
 * Builds a track's options menu by owning the RecyclerView and its MenuAdapter and keeping one
 * fixed MenuItem2 per action. The entry list is rebuilt whenever a visibility flag changes. Clicks
 * come back through onMenuItemSelected, which matches the entry and forwards it to the optional
 * TrackMenuActionListener. The list order is always the header, then play-next, then the enabled
 * optional entries: add-to-playlist, download and delete.
 */
package com.aldenor.android.bach.track

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.db.Track

class TrackMenuView(view: View, private val track: Track?) : MenuAdapter.OnMenuItemClickListener {

    val rootView: View = view

    private val recyclerView: RecyclerView = rootView.findViewById(R.id.menu_content)!!

    /**
     * The adapter gets this view as its click listener and the track for its download-status
     * lookup.
     */
    private val menuAdapter = MenuAdapter(this, track)

    private val nextPlayItem =
        MenuAdapter.MenuItem2(R.drawable.common_track_menu_next_play, R.string.common_track_menu_add_to_next)
    private val addToPlaylistItem =
        MenuAdapter.MenuItem2(R.drawable.playlist_add_to, R.string.common_track_menu_add_to_play_list)
    private val downloadItem = MenuAdapter.MenuItem2(R.drawable.download_icon, R.string.common_track_menu_download)
    private val deleteItem = MenuAdapter.MenuItem2(R.drawable.manage_delete_icon, R.string.delete)

    /**
     * Filled in place during init rather than replaced, so the instance placed in menuItems keeps
     * the track's names.
     */
    private var headerItem = MenuAdapter.HeaderItem("", "")

    /**
     * Reused buffer: refreshMenuItems clears and refills it before handing it to the adapter.
     */
    private val menuItems = arrayListOf<MenuAdapter.MenuEntry>()

    /**
     * Each setter rebuilds the whole list at once, so setting several flags costs one rebuild per
     * flag.
     */
    var showDelete = false
        set(value) {
            field = value
            refreshMenuItems()
        }

    var showAddToPlaylist = false
        set(value) {
            field = value
            refreshMenuItems()
        }

    private var downloadShown = false

    /**
     * Backed by downloadShown so init can change the value without triggering a rebuild.
     */
    var showDownload: Boolean
        get() = downloadShown
        set(value) {
            downloadShown = value
            refreshMenuItems()
        }

    /**
     * While null, menu clicks are dropped.
     */
    var listener: TrackMenuActionListener? = null

    init {
        recyclerView.layoutManager = LinearLayoutManager(rootView.context, LinearLayoutManager.VERTICAL, false)
        val decoration = DividerItemDecoration2(rootView.context, object : DividerItemDecoration2.DividerFilter {
            // Allows a divider at every position below the adapter's item count.
            override fun shouldDrawDivider(position: Int) = position < menuAdapter.itemCount
        })
        decoration.setDrawable(ContextCompat.getDrawable(rootView.context, R.drawable.album_list_divider))
        recyclerView.addItemDecoration(decoration)
        recyclerView.adapter = menuAdapter

        // If the track has no artists, author stays empty; a null track leaves both header fields
        // empty.
        track?.let { track ->
            headerItem.author = if (track.artists.isNotEmpty()) track.artists[0].name else ""
            headerItem.songName = track.name
        }
        refreshMenuItems()

        // Enabled without rebuilding the list; it shows up on the next refresh
        downloadShown = true
    }

    override fun onMenuItemSelected(menuItem: MenuAdapter.MenuItem2) {
        // Matching uses MenuItem2.equals, so an entry with the same icon and label ids triggers
        // the same action.
        when (menuItem) {
            nextPlayItem -> listener?.onPlayNext()
            addToPlaylistItem -> listener?.onAddToPlaylist()
            downloadItem -> listener?.onDownload()
            deleteItem -> listener?.onDelete()
        }
    }

    /**
     * Example: showAddToPlaylist false, downloadShown true and showDelete true give header, play
     * next, download, delete.
     */
    private fun refreshMenuItems() {
        menuItems.clear()
        menuItems.add(headerItem)
        menuItems.add(nextPlayItem)
        if (showAddToPlaylist)
            menuItems.add(addToPlaylistItem)
        if (downloadShown)
            menuItems.add(downloadItem)
        if (showDelete)
            menuItems.add(deleteItem)
        menuAdapter.setItems(menuItems)
    }

    interface TrackMenuActionListener {
        fun onPlayNext()
        fun onAddToPlaylist()
        fun onDownload()
        fun onDelete()
    }
}
