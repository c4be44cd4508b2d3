/*
 * Shows artists in a RecyclerView list, starting with fifteen default-constructed ArtistEntity
 * items and registering the adapter with ImpressionLogManager. Each bound row stores its artist in
 * the item view's tag, and the holder's click handler reads that tag back to notify clickListener.
 * Margins give the first row a wider left edge and the last row a matching right edge.
 */
package com.aldenor.android.bach.playing.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.ImpressionLogManager
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.widget.BaseTrackAdapter
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.ArtistEntity

class RelatedArtistAdapter(context: Context, val clickListener: RelatedPageAdapter.RelatedPageListener?) : BaseTrackAdapter<ArtistEntity, RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var edgeMargin = AppContextHolder.dp2px(20f)
    private var itemMargin = AppContextHolder.dp2px(14f)
    init {
        val newData = ArrayList<ArtistEntity>()
        // 1..15 is inclusive, so fifteen empty entries are added.
        for (index in 1..15) {
            newData.add(ArtistEntity())
        }
        this.setItems(newData)
        ImpressionLogManager.bindAdapter(this)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val artistEntity = getItem(position) as ArtistEntity

        // onClick reads this tag, so it must be set before any click.
        holder.itemView.tag = artistEntity

        (holder as ArtistViewHolder).let {
            it.nameView.text = artistEntity.name
            it.cover.setUrl(artistEntity.coverUrl.getImgUrl(it.cover))
            holder.itemView.tag = artistEntity
            // For example, position 0 gets 20dp on the left and every later position gets 14dp.
            val margin = if (position > 0) itemMargin else edgeMargin
            applyMargins(margin, it.itemView, position == getDataList().size - 1)
        }
    }

    private fun applyMargins(leftMargin: Int, view: View, last: Boolean) {
        // Views without margin params keep their layout untouched.
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = view.layoutParams as ViewGroup.MarginLayoutParams
            p.leftMargin = leftMargin
            // Only the last row gets a 20dp right margin; the others are reset to 0 because a
            // recycled view may still carry the old value.
            if (last) {
                p.rightMargin = edgeMargin
            } else {
                p.rightMargin = 0
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.related_artist_list_item, parent, false)
        return ArtistViewHolder(view)
    }

    inner class ArtistViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        // Bind UI
        val cover: AsyncImageView = itemView.findViewById(R.id.artistCover)!!
        val nameView: TextView = itemView.findViewById(R.id.tvArtistsName)!!
        override fun onClick(v: View?) {
            // A view whose tag is not an ArtistEntity is ignored.
            val artist = v?.tag as? ArtistEntity
            artist?.let { clickListener?.onArtistClick(it) }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }
}
