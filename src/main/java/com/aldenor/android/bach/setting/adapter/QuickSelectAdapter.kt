/*
 * Shows one letter row per item and acts as the list's own touch listener. Every touch on it is
 * intercepted and the row under the finger is looked up. That row's letter and header position go
 * to showLetter, and the raw action goes to setLetterVisibility.
 */
package com.aldenor.android.bach.setting.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.common.locale.LocaleItem

/**
 * The letter index beside the region list. Touching or sliding over it reports the letter under
 * the finger with its header's position in the region list (the header's code), and each touch
 * action (MotionEvent action; 1 = up) to setLetterVisibility.
 */
class QuickSelectAdapter(private val context: Context, private val listener: Listener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerView.OnItemTouchListener {

    interface Listener {
        fun showLetter(position: Int, value: String)
        fun setLetterVisibility(state: Int)
    }

    var list: List<LocaleItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_quick_select, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = list[position].locale.country
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Once intercept returns true, the event is not also passed to onTouchEvent, so it is
        // handled here. Returning true also keeps the list from scrolling under the finger.
        onTouchEvent(rv, e)
        return true
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // A finger above, below or between rows finds no child, so no letter is sent for that
        // event.
        val position = rv.findChildViewUnder(e.x, e.y)?.let { rv.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        if (position != RecyclerView.NO_POSITION) {
            listener.showLetter(list[position].code, list[position].locale.country)
        }
        // This is sent for every event, with or without a row, so an up (1) or a cancel outside
        // the rows still reaches the listener.
        listener.setLetterVisibility(e.actionMasked)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
