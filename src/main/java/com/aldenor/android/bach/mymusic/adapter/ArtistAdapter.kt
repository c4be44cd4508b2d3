/*
 * Does the same job for artists: a private list of ArtistEntity rows, replaced by setItems or
 * extended by appendItems with a full redraw each time. Rows are inflated and bound on demand.
 * Each row carries its artist in the view tag, so clicks go to an optional ArtistListener.
 */
package com.aldenor.android.bach.mymusic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.bach.R
import com.aldenor.android.bach.search.list.ArtistListPage.ArtistListener
import com.aldenor.android.db.ArtistEntity

class ArtistAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<ArtistEntity>()
    private val inflater = LayoutInflater.from(context)
    private var listener: ArtistListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createArtistViewHolder(parent, viewType)
    }

    fun createArtistViewHolder(parent: ViewGroup, viewType: Int): ArtistAdapter.ArtistViewHolder {
        val view = inflater.inflate(R.layout.page_list_item_artist, parent, false)
        return ArtistViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createArtistViewHolder is the only source of holders.
        bindViewHolder(holder as ArtistViewHolder, position)
    }

    fun bindViewHolder(holder: ArtistAdapter.ArtistViewHolder, position: Int) {
        // There is no range check here, so a position outside items throws
        // IndexOutOfBoundsException.
        val item = items.get(position)
        holder.bind(item)
        // The tag lets onClick recover the artist without storing a position in the holder.
        holder.itemView.tag = item
    }

    fun setListener(listener: ArtistListener) {
        this.listener = listener
    }

    fun setItems(tracks: List<ArtistEntity>) {
        items.clear()
        items.addAll(tracks)
        notifyDataSetChanged()
    }

    fun appendItems(data: List<ArtistEntity>) {
        items.addAll(data)
        // Redraws the whole list even though only new rows were added at the end.
        notifyDataSetChanged()
    }

    inner class ArtistViewHolder(view: View) : com.aldenor.android.bach.mymusic.adapter.holder.ArtistViewHolder(view) {
        override fun onClick(v: View) {
            val item = v.tag as ArtistEntity
            // indexOf gives the first equal artist's position, or -1 if it is gone. The click is
            // dropped when no listener is set.
            listener?.onArtistClick(item, items.indexOf(item))
        }
    }
}
