/*
 * Feeds a RecyclerView with album rows kept in a private list and passes row clicks to an optional
 * AlbumListener. setItems replaces the list and appendItems extends it, and each then redraws
 * everything. The RecyclerView then calls onCreateViewHolder to inflate a row and onBindViewHolder
 * to fill it. Binding stores the album in the row's tag, and the inner holder's click handler
 * reads it back to find its position.
 */
package com.aldenor.android.bach.mymusic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.search.list.AlbumListPage.AlbumListener
import com.aldenor.android.db.AlbumEntity

class AlbumAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter's own list: the elements of the caller's list are added here, so later changes
     * to that list show only after another setItems or appendItems.
     */
    private val items = ArrayList<AlbumEntity>()
    private val inflater = LayoutInflater.from(context)
    private var listener: AlbumListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createAlbumViewHolder(parent, viewType)
    }

    fun createAlbumViewHolder(parent: ViewGroup, viewType: Int): AlbumAdapter.AlbumViewHolder {
        val view = inflater.inflate(R.layout.page_list_item_album, parent, false)
        return AlbumViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createAlbumViewHolder is the only source of holders.
        bindViewHolder(holder as AlbumViewHolder, position)
    }

    fun bindViewHolder(holder: AlbumAdapter.AlbumViewHolder, position: Int) {
        // A position outside the list leaves the holder unbound instead of throwing.
        if (position < 0 || position >= items.size) {
            return
        }

        val item = items.get(position)
        holder.bind(item)
        holder.itemView.tag = item
    }

    fun setItems(tracks: List<AlbumEntity>) {
        items.clear()
        items.addAll(tracks)
        notifyDataSetChanged()
    }

    fun bind(listener: AlbumListener) {
        this.listener = listener
    }

    fun appendItems(data: List<AlbumEntity>) {
        items.addAll(data)
        notifyDataSetChanged()
    }

    inner class AlbumViewHolder(view: View) : com.aldenor.android.bach.mymusic.adapter.holder.AlbumViewHolder(view) {
        override fun onClick(v: View) {
            val album = v.tag as AlbumEntity
            // indexOf returns the first equal album, so duplicates report the earliest position.
            // It returns -1 if the album is no longer listed.
            val index = items.indexOf(album)
            // With no listener set, the click is ignored.
            listener?.onAlbumClick(album, index)
        }
    }
}
