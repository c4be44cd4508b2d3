/*
 * Binds a section title row with a "more" text link. The link gets a click listener only when an
 * artistId is given, and the block's typeTag decides which listener method that click calls.
 */
package com.aldenor.android.bach.artist.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.artist.ArtistBlockType
import com.aldenor.android.bach.artist.adapter.ArtistActionListener
import com.aldenor.android.entities.artist.LongTitleBlockInfo
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation

public class LongTitleViewHolder(parent: ViewGroup, val listener: ArtistActionListener)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.artist_list_long_title, parent, false)) {

    private val titleView: TextView
    private val moreTextView: TextView

    init {
        titleView = itemView.findViewById<View>(R.id.title) as TextView
        moreTextView = itemView.findViewById<View>(R.id.moreText) as TextView
    }

    public fun bind(data: LongTitleBlockInfo, artistId: String) {
        titleView.setText(data.title)
        moreTextView.setText(data.moreText)

        // With an empty artistId no listener is set here, so the view keeps any listener from an
        // earlier bind, or none.
        if (artistId.length > 0) {
            moreTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    ClickInstrumentation.onClick(v)
                    // typeTag is compared with the ordinal of ArtistBlockType.TRACK. A match calls
                    // onArtistClick, and any other tag calls onTrackStart, both with the artistId.
                    if (data.typeTag == ArtistBlockType.TRACK.ordinal) {
                        listener.onArtistClick(artistId)
                    } else {
                        listener.onTrackStart(artistId)
                    }
                }
            })
        }
    }
}
