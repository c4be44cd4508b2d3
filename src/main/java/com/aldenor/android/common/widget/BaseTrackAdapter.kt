/*
 * Subclasses bind rows from getItem. The list methods keep the items and RecyclerView's
 * notifications in step, with inserts and removals animating single rows.
 */
package com.aldenor.android.common.widget

import android.support.v7.widget.RecyclerView

/**
 * A list adapter holding its items; setItems replaces them all and redraws.
 */
abstract class BaseTrackAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<T>()

    open fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Gives null for a position outside the list instead of throwing.
     */
    fun getItem(position: Int): T? = items.getOrNull(position)

    /**
     * Returns the live list itself, so changes made through it send no notifications.
     */
    fun getDataList(): ArrayList<T> = items

    fun insertItem(position: Int, item: T) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    fun removeItem(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = items.size
}
