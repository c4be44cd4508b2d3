/*
 * Shows a section heading in the discovery list.
 */
package com.aldenor.android.bach.feed.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.entities.TitleBlockInfo

class TitleBlockViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.discovery_list_block_title, parent, false)
) {

    private val titleView: TextView = itemView.findViewById(R.id.title)!!

    /**
     * Other info types leave the previous title in place.
     */
    fun bind(info: BaseInfo?) {
        if (info is TitleBlockInfo) {
            titleView.text = info.title
        }
    }

}
