/*
 * Feeds a RecyclerView that lets the user pick where tracks go. Row 0 is a create-playlist entry,
 * row 1 is a favorites entry showing how many tracks are selected, and each later row is a
 * playlist from the base adapter's items, shifted by two. The view type picks one of three holder
 * classes and its layout, and isImmersive switches every row to its immersion layout. Each holder
 * forwards its click to the shared ChooseListener. Playlist rows find their entity through the
 * view tag that binding sets, so binding must happen before a click can be handled.
 */
package com.aldenor.android.bach.track

import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.track.TrackChooseHolder.ChooseListener
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.PlaylistEntity
import com.aldenor.android.entities.UrlInfo
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

class TrackChooseAdapter(
    private val actionListener: ChooseListener,
    private val isImmersive: Boolean
) :
        BaseTrackAdapter<PlaylistEntity, ViewHolder>() {

    /**
     * Number of tracks the favorites row reports; it changes only through setSelectedCount.
     */
    private var selectedCount = 0

    // Two fixed rows (create and favorite) come before the playlists
    override fun getItemCount(): Int {
        return super.getItemCount() + 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            TYPE_CREATE -> {
                val layoutId = if (isImmersive) {
                    R.layout.immersion_fragment_menu_choose_create
                } else {
                    R.layout.fragment_menu_choose_create
                }
                val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                CreateViewHolder(v)
            }
            TYPE_FAVORIATE -> {
                val layoutId = if (isImmersive) {
                    R.layout.immersion_fragment_menu_choose_favirate
                } else {
                    R.layout.fragment_menu_choose_favirate
                }
                val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                FavoriteViewHolder(v)
            }
            else -> {
                val layoutId = if (isImmersive) {
                    R.layout.immersion_playlist_list_item_content
                } else {
                    R.layout.playlist_list_item_content
                }
                val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                PlaylistViewHolder(v)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Positions 0 and 1 are their own view types, equal to TYPE_CREATE and TYPE_FAVORIATE; any
        // position from 2 on maps to TYPE_PLAYLIST, so position 7 gives 2.
        return position.takeIf { it < 2 } ?: TYPE_PLAYLIST
    }

    fun setSelectedCount(count: Int) {
        selectedCount = count
        // A full refresh rebinds every row, although only the favorites row reads selectedCount.
        notifyDataSetChanged()
    }

    /**
     * Create rows get no binding; their content comes wholly from the inflated layout.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is FavoriteViewHolder) {
            val unit = AppContextHolder.getContext().getString(R.string.songs)
            // With selectedCount 3 this shows 3, a space, then the songs string resource.
            holder.countView.text = "$selectedCount $unit"
        } else if (holder is PlaylistViewHolder) {
            // Subtracts the two fixed rows, so adapter position 2 is item 0 and position 5 is item
            // 3; the !! throws if getItem returns null for that index.
            val item = getItem(position - 2)!!
            val trackCount = item.countTracks
            holder.featureIconView.setVisible(item.featured)
            // Stored so onClick can recover this row's entity, and overwritten whenever the holder
            // is rebound to another position.
            holder.itemView.tag = item
            holder.coverView.setUrl(item.urlCover.getImgUrl())
            holder.titleView.text = item.title
            val unit = AppContextHolder.getContext().getString(R.string.songs)
            holder.countView.text = "$trackCount $unit"
        }
    }

    inner class CreateViewHolder(mView: View) : ViewHolder(mView), View.OnClickListener {
        init {
            mView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            actionListener.onCreateClick()
        }
    }

    inner class FavoriteViewHolder(mView: View) : ViewHolder(mView), View.OnClickListener {
        val countView: TextView = mView.findViewById(R.id.tvCount)!!
        init {
            mView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            actionListener.onFavoriteClick()
        }
    }

    inner class PlaylistViewHolder(mView: View) : ViewHolder(mView), View.OnClickListener {
        val coverView: AsyncImageView = mView.findViewById(R.id.ivImage)!!
        val titleView: TextView = mView.findViewById(com.aldenor.android.chopin.R.id.tvTitle)!!
        val countView: TextView = mView.findViewById(R.id.tvCount)!!
        val featureIconView: View = mView.findViewById(com.aldenor.android.chopin.R.id.featureIcon)!!

        init {
            mView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            ClickInstrumentation.onClick(v)
            // Depends on the tag set in onBindViewHolder; the cast throws if the tag is absent or
            // of another type.
            val item = v.tag as PlaylistEntity
            actionListener.onPlaylistClick(item)
        }
    }

    private companion object {
        const val TYPE_CREATE = 0
        const val TYPE_FAVORIATE = 1
        const val TYPE_PLAYLIST = 2
    }
}
