/*
 * Lists lyric lines as text rows and gives the row at selectedIndex its own layout and view
 * holder. getItemViewType compares each position against selectedIndex, so onCreateViewHolder
 * inflates the selected layout for that one row and the plain layout for every other row. A click
 * reads the position tag set in onBindViewHolder and moves selectedIndex there. It then rebinds
 * everything so the selected layout moves to the new row, and finally tells the listener.
 */
package com.aldenor.android.bach.share.lyricsvideo.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import java.util.ArrayList

/**
 * selectedIndex comes from the caller and is not checked against the list size; a value outside
 * the list means no row gets the selected layout.
 */
class LyricsListAdapter(private val context: Context, private val lyricsList: ArrayList<String>, private var selectedIndex: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private var listener: OnLyricSelectedListener? = null

    class LyricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lyricsView: CheckedTextView = itemView.findViewById<CheckedTextView>(R.id.ctvSentence)!!

        init {
            // Clears every compound drawable the layout sets, along with its padding, so plain
            // rows show text only.
            lyricsView.setCompoundDrawables(null, null, null, null)
            lyricsView.compoundDrawablePadding = 0
        }
    }

    class SelectedLyricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Not force-unwrapped like the text view, so a layout without this view yields null here;
         * onBindViewHolder never touches it.
         */
        val rhythmImage = itemView.findViewById<ImageView>(R.id.share_ivRhythm)
        val lyricsView: TextView = itemView.findViewById<TextView>(R.id.ctvSentence)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when {
            // Any view type other than unselected gets the selected layout.
            viewType != ITEM_TYPE_UNSELECTED -> {
                val view = LayoutInflater.from(context).inflate(R.layout.share_item_lyrics_selected, parent, false)
                SelectedLyricsViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.share_item_lyrics, parent, false)
                LyricsViewHolder(view)
            }
        }
        holder.itemView.setOnClickListener(this)
        return holder
    }

    fun setOnLyricSelectedListener(listener: OnLyricSelectedListener?) {
        this.listener = listener
    }

    override fun onClick(v: View?) {
        ClickInstrumentation.onClick(v)
        v?.let {
            val position = it.getTag(R.id.tag_position)
            if (position is Int) {
                selectedIndex = position
                // Rebinding asks getItemViewType again for each row, so the old row returns to the
                // plain layout and the clicked row takes the selected one, before the listener
                // hears of the change.
                notifyDataSetChanged()
                listener?.onLyricSelected(selectedIndex)
            }
        }
    }

    override fun getItemCount(): Int {
        return lyricsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LyricsViewHolder -> {
                holder.lyricsView.text = lyricsList[position]
            }
            is SelectedLyricsViewHolder -> {
                holder.lyricsView.text = lyricsList[position]
            }
        }
        // Refreshed on every bind because holders are reused at other positions, and onClick reads
        // this tag.
        holder.itemView.setTag(R.id.tag_position, position)
    }

    /**
     * With selectedIndex 3, position 3 gets type 1 and all other positions get 0.
     */
    override fun getItemViewType(position: Int) = when (position) {
        selectedIndex -> ITEM_TYPE_SELECTED
        else -> ITEM_TYPE_UNSELECTED
    }


    interface OnLyricSelectedListener {
        fun onLyricSelected(position: Int)
    }

    companion object {
        private const val ITEM_TYPE_UNSELECTED = 0
        private const val ITEM_TYPE_SELECTED = 1
    }
}
