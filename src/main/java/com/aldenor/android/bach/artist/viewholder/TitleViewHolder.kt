/*
 * Shows a plain section title: the view is looked up once when the holder is created, and bind
 * only sets the text from a TitleBlockInfo, with no click handling.
 */
package com.aldenor.android.bach.artist.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.entities.artist.TitleBlockInfo

public class TitleViewHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list_title, parent, false)) {

    private val titleView: TextView

    init {
        titleView = itemView.findViewById<View>(R.id.title) as TextView
    }

    public fun bind(data: TitleBlockInfo) {
        titleView.setText(data.title)
    }
}
