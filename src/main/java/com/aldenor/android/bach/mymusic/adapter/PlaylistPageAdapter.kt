/*
 * Lists playlist entities using one layout and one holder type, with binding delegated to the
 * shared PlaylistViewHolder.bind. Each row's view tag holds its entity, which the holder's onClick
 * reads back and reports to the PlaylistListener together with the entity's index. setPlaylists
 * replaces the list and addPlaylists appends to it, and both redraw every row.
 */
package com.aldenor.android.bach.mymusic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.adapter.holder.PlaylistViewHolder
import com.aldenor.android.bach.search.list.PlaylistListPage
import com.aldenor.android.db.PlaylistEntity

class PlaylistPageAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    private val playlists = ArrayList<PlaylistEntity>()
    private var listener: PlaylistListPage.PlaylistListener? = null


    init {
        inflater = LayoutInflater.from(context)
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.page_list_item_playlist, parent, false)
        return PlaylistItemViewHolder(view)
    }

    public override fun getItemCount(): Int {
        return playlists.size
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PlaylistItemViewHolder) {
            val playlistHolder = holder

            val item = playlists[position]
            // PlaylistItemViewHolder.onClick casts this tag back to the entity.
            playlistHolder.itemView.tag = item
            playlistHolder.bind(item)
        }
    }

    fun setPlaylists(newPlaylists: List<PlaylistEntity>) {
        playlists.clear()
        playlists.addAll(newPlaylists)
        notifyDataSetChanged()
    }

    fun setListener(listener: PlaylistListPage.PlaylistListener) {
        this.listener = listener
    }

    fun addPlaylists(data: List<PlaylistEntity>) {
        playlists.addAll(data)
        notifyDataSetChanged()
    }

    inner class PlaylistItemViewHolder internal constructor(itemView: View) : PlaylistViewHolder(itemView) {

        /**
         * A null view is ignored, and without a listener the click has no effect.
         */
        override fun onClick(v: View?) {
            if (v == null) {
                return
            }
            val item = v.tag as PlaylistEntity
            if (listener != null) {
                // The index is looked up at click time with indexOf. It is the position of the
                // first equal entry, or -1 if the entity is no longer in the list.
                listener!!.onPlaylistClick(item, playlists.indexOf(item))
            }
        }
    }
}
