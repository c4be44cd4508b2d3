/*
 * Caches the lyric row's CheckedTextView, found once at creation. An item layout without that id
 * throws right away.
 */
package com.aldenor.android.bach.share.fragment

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckedTextView
import com.aldenor.android.bach.R

class LyricsSentenceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val checkedTextView: CheckedTextView = itemView.findViewById<CheckedTextView>(R.id.ctvSentence)!!
}
