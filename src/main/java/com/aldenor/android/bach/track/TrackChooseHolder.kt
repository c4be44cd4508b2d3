/*
 * Wires a destination-choosing list into a given view. It builds a TrackChooseAdapter from the
 * listener and the immersive flag, then attaches it to the RecyclerView found under
 * R.id.choose_content, together with a vertical LinearLayoutManager and a divider decoration.
 * Later data reaches the adapter through setTracks and setSelectedCount. All setup runs in init,
 * so the view must already contain that RecyclerView when the holder is constructed.
 */
package com.aldenor.android.bach.track

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.aldenor.android.bach.R
import com.aldenor.android.common.widget.DividerItemDecoration2
import com.aldenor.android.db.PlaylistEntity

class TrackChooseHolder(view: View, chooseListener: ChooseListener, isImmersive: Boolean?) {

    private var tracks: List<PlaylistEntity>? = null
    private var selectedCount: Int = 0

    /**
     * Receives the three kinds of row click that the adapter's holders forward.
     */
    interface ChooseListener {
        fun onCreateClick()
        fun onPlaylistClick(playlist: PlaylistEntity)
        fun onFavoriteClick()
    }

    val view: View
    private val recyclerView: RecyclerView
    val adapter: TrackChooseAdapter
    init {
        this.view = view
        adapter = TrackChooseAdapter(chooseListener, isImmersive!!)
        recyclerView = this.view.findViewById(R.id.choose_content)!!
        recyclerView.layoutManager = LinearLayoutManager(this.view.context, LinearLayoutManager.VERTICAL, false)
        val dividerDecoration = DividerItemDecoration2(this.view.context!!, object : DividerItemDecoration2.DividerFilter {
            override fun shouldDrawDivider(position: Int): Boolean {
                // Reads the adapter's count on every call, so the filter follows later changes to
                // the items.
                return position < adapter.getItemCount()
            }
        })
        // The divider drawable follows the same flag that chooses the adapter's layouts.
        if (isImmersive) {
            dividerDecoration.setDrawable(ContextCompat.getDrawable(this.view.context!!, R.drawable.immersion_divider))
        } else {
            dividerDecoration.setDrawable(ContextCompat.getDrawable(this.view.context!!, R.drawable.playlist_dialog_list_divider))
        }
        recyclerView.addItemDecoration(dividerDecoration)
        recyclerView.adapter = adapter
        tracks?.apply { adapter.setItems(this) }
        adapter.setSelectedCount(selectedCount)
    }

    fun setSelectedCount(count: Int) {
        adapter.setSelectedCount(count)
    }

    fun setTracks(data: List<PlaylistEntity>) {
        adapter.setItems(data)
    }
}
